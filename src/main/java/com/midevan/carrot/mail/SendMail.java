/*
 * Wraps JavaMail to send one HTML message at a time to a single TO recipient, with optional BCC
 * addresses and an optional file attachment. Callers call init first, then the setters, then
 * sendMail, which opens a session, builds a multipart MIME message and hands it to Transport.
 * Host, protocol, character set, auth flag and the session properties live in static fields, so
 * the latest init from any instance applies to all of them; recipient, body and credentials belong
 * to each instance.
 */
package com.midevan.carrot.mail;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMail {
    /**
     * Static, so every instance shares these, and each init call overwrites them.
     */
    protected static String host;
    protected static String protocol;
    protected static String characterSet;
    protected static String isAuth;
    protected static Properties mailProps;
    protected String toMail;
    protected String fromMail;
    protected String toName;
    protected String fromName;
    protected String subject;
    protected String message;
    protected String user;
    protected String pass;
    protected String fileName;
    protected String addrBcc;
    /**
     * Holds the array last built by getAddress.
     */
    protected InternetAddress bcc[];

    /**
     * This overload leaves user and pass unchanged, so when authentication is on they must come
     * from setUser and setPass.
     */
    public void init(String host, String protocol, String characterSet, String isAuth) {
        SendMail.host = host;
        SendMail.protocol = protocol;
        SendMail.characterSet = characterSet;
        SendMail.isAuth = isAuth;

        // System.getProperties returns the JVM's own property set, so the entries put here are
        // visible to all code in the process.
        mailProps = System.getProperties();
        mailProps.put("protocol", protocol);
        mailProps.put("mail.smtp.host", host);
        mailProps.put("mail.smtp.auth", isAuth);
    }

    public void init(String host, String protocol, String characterSet, String isAuth, String userId, String password) {
        SendMail.host = host;
        SendMail.protocol = protocol;
        SendMail.characterSet = characterSet;
        SendMail.isAuth = isAuth;
        user = userId;
        pass = password;

        mailProps = System.getProperties();
        mailProps.put("protocol", protocol);
        mailProps.put("mail.smtp.host", host);
        mailProps.put("mail.smtp.auth", isAuth);
    }

    public void sendMail() throws IOException {
        Session session = null;
        UserAuthentication auth = null;
        // When the auth flag parses as true, the session gets a UserAuthentication built from the
        // stored user and password; otherwise the default session is used with no authenticator.
        if (StringUtil.parseBoolean(isAuth)) {
            auth = new UserAuthentication(user, pass);
            session = Session.getInstance(mailProps, auth);
        } else {
            session = Session.getDefaultInstance(mailProps, null);
        }

        try {
            MimeMessage msg = new MimeMessage(session);
            // Display names are encoded in the configured character set, so names outside ASCII
            // survive in the headers.
            msg.setFrom(new InternetAddress(fromMail, fromName, characterSet));
            InternetAddress address[] = new InternetAddress[1];
            address[0] = new InternetAddress(toMail, toName, characterSet);
            msg.setRecipients(Message.RecipientType.TO, address);
            // BCC is set only when getAddress returns an array; a null addrBcc or any malformed
            // BCC address leaves the message with no BCC.
            InternetAddress bccAddress[] = getAddress(addrBcc);
            if (bccAddress != null)
                msg.setRecipients(Message.RecipientType.BCC, bccAddress);
            msg.setSubject(subject, characterSet);

            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setContent(message, new StringBuffer("text/html;charset=").append(characterSet).toString());

            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp);

            msg.setContent(mp);
            msg.setSentDate(new Date());

            // The attachment goes into the same Multipart already set as content, so it is still
            // sent; if the file part cannot be built, the error is only logged and the mail goes
            // out without it.
            if (StringUtil.isNotNull(fileName)) {
                try {
                    File attach = new File(fileName);
                    MimeBodyPart mbp2 = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(attach);
                    mbp2.setDataHandler(new DataHandler(fds));
                    mbp2.setFileName(fds.getName());
                    mp.addBodyPart(mbp2);
                } catch (Exception e) {
                    LogUtil.error(e);
                }
            }

            Transport.send(msg);

        } catch (Exception e) {
            // Any failure while building or sending is logged, then rethrown as an IOException
            // with the original as its cause.
            LogUtil.error(e);
            throw new IOException(e);
        }
    }

    public InternetAddress[] getAddress(String address) {
        try {
            Vector v = new Vector();
            if (address != null) {
                // Addresses are split on semicolons, so two addresses joined by one semicolon give
                // two entries; an empty string gives an empty array rather than null.
                StringTokenizer tokenizer = new StringTokenizer(address, ";");
                while (tokenizer.hasMoreElements()) {
                    InternetAddress add = new InternetAddress(tokenizer.nextToken());
                    v.addElement(add);
                }
                bcc = new InternetAddress[v.size()];
                for (int i = 0; i < bcc.length; i++)
                    bcc[i] = (InternetAddress) v.elementAt(i);

                return bcc;
            }
            return null;
        } catch (AddressException e) {
            // A single malformed address drops the whole list: the error is logged and null is
            // returned.
            LogUtil.error(e);
        }
        return null;
    }

    public void setAddrBcc(String in) {
        addrBcc = in;
    }

    public void setToMail(String in) {
        toMail = in;
    }

    public void setFromMail(String in) {
        fromMail = in;
    }

    public void setToName(String in) {
        toName = in;
    }

    public void setFromName(String in) {
        fromName = in;
    }

    public void setSubject(String in) {
        subject = in;
    }

    public void setMessage(String in) {
        message = in;
    }

    public void setUser(String in) {
        user = in;
    }

    public void setPass(String in) {
        pass = in;
    }

    public void setFileName(String in) {
        fileName = in;
    }

}
