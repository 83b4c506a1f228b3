/*
 * Builds HTML mail bodies from templates and sends one message per recipient through SendMail. A
 * template is read either from a file under the web app home or over HTTP from the configured mail
 * server. It is then passed to send, which loads the SMTP settings from CommonProperty, fills
 * $SUBJECT$, $CONTENT$ and $SERVER_URL$ once, and fills the caller's values plus $NAME$ again for
 * each recipient. The template directory is read lazily into a static field shared by every
 * instance.
 */
package com.midevan.carrot.mail;

import com.midevan.carrot.property.CommonProperty;
import com.midevan.carrot.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MailManager {
    /**
     * Shared by every MailManager and open to direct assignment; once it is non-null, it is not
     * read from the properties again.
     */
    public static String templatePath;

    public void sendFileTemplate(String fileName, String subject, String message, MailDTO from, MailDTO to, HashMap values) throws IOException {
        MailDTO[] dto = new MailDTO[1];
        dto[0] = to;
        sendFileTemplate(fileName, subject, message, from, dto, values);
    }

    public void sendFileTemplate(String fileName, String subject, String message, MailDTO from, MailDTO to[], HashMap values) throws IOException {
        StringBuffer msg = null;
        String sepStr = File.separator;
        // Joins the web app home, the configured template directory and the file name with
        // File.separator; the file text is trimmed before the placeholders are filled.
        String fullPath = new StringBuffer(String.valueOf(CommonProperty.getWebAppHome())).append(sepStr).append(getMailTemplatePath().replaceAll("/", sepStr)).append(sepStr).append(fileName).toString();
        msg = FileUtil.read(fullPath);
        send(msg.toString().trim(), subject, message, from, to, values);
    }

    public void sendUrlTemplate(String fileName, String subject, String message, MailDTO from, MailDTO to, HashMap values) throws IOException {
        MailDTO[] dto = new MailDTO[1];
        dto[0] = to;
        sendUrlTemplate(fileName, subject, message, from, dto, values);
    }

    public void sendUrlTemplate(String fileName, String subject, String message, MailDTO from, MailDTO to[], HashMap values) throws IOException {
        StringBuffer msg = new StringBuffer();
        String urlStr = CommonProperty.getProperty("mail.server.url");
        String port = CommonProperty.getProperty("mail.server.port");
        String portStr = "";
        // The port is left out when it is missing, empty or the literal text "null", so the URL is
        // the server followed by the template path and file; with port 8080, ":8080" is inserted
        // right after the server.
        if (port != null && !port.equals("") && !port.equals("null"))
            portStr = new StringBuffer(":").append(port).toString();
        String strFullUrl = new StringBuffer("http://").append(urlStr).append(portStr).append("/").append(getMailTemplatePath()).append("/").append(fileName).toString();
        URL url = new URL(strFullUrl);
        InputStream inputStream = url.openStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // readLine strips line terminators, so the template lines are joined with no line breaks
        // between them.
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            msg.append(line);
        reader.close();

        send(msg.toString().trim(), subject, message, from, to, values);
    }

    public void send(String template, String subject, String message, MailDTO from, MailDTO to[], HashMap values) throws IOException {
        SendMail sm = new SendMail();
        String host = CommonProperty.getProperty("mail.host");
        String protocol = CommonProperty.getProperty("mail.protocol");
        String characterSet = CommonProperty.getProperty("mail.characterSet");
        String isAuth = CommonProperty.getProperty("mail.isAuth");
        String user = CommonProperty.getProperty("mail.user");
        String password = CommonProperty.getProperty("mail.password");
        sm.init(host, protocol, characterSet, isAuth, user, password);
        sm.setFromName(from.getName());
        sm.setFromMail(from.getAddress());
        sm.setSubject(subject);
        // The common placeholders are filled first, so any $KEY$ text that the subject or content
        // brings in is also filled by the per-recipient pass with the caller's values.
        HashMap msgMap = new HashMap();
        msgMap.put("SUBJECT", subject);
        msgMap.put("CONTENT", message);
        msgMap.put("SERVER_URL", CommonProperty.getProperty("mail.server.url"));
        String strMsg = replaceMessage(template, msgMap);
        // A null map is replaced so that NAME can still be added; a map passed in by the caller
        // has its NAME entry overwritten on each pass and afterwards holds the last recipient's
        // name.
        if (values == null)
            values = new HashMap();
        // Each recipient gets its own message and sendMail call; a null array sends nothing, and
        // an IOException for one recipient ends the loop, so no later recipient is mailed.
        for (int i = 0; to != null && i < to.length; i++) {
            sm.setToName(to[i].getName());
            sm.setToMail(to[i].getAddress());
            values.put("NAME", to[i].getName());
            sm.setMessage(replaceMessage(strMsg, values));
            sm.sendMail();
        }
    }

    /**
     * Sends the message text unchanged, with no template or placeholder filling, using the same
     * SMTP settings as the templated send.
     */
    public void send(String subject, String message, MailDTO from, MailDTO to[]) throws IOException {
        SendMail sm = new SendMail();
        String host = CommonProperty.getProperty("mail.host");
        String protocol = CommonProperty.getProperty("mail.protocol");
        String characterSet = CommonProperty.getProperty("mail.characterSet");
        String isAuth = CommonProperty.getProperty("mail.isAuth");
        String user = CommonProperty.getProperty("mail.user");
        String password = CommonProperty.getProperty("mail.password");
        sm.init(host, protocol, characterSet, isAuth, user, password);
        sm.setFromName(from.getName());
        sm.setFromMail(from.getAddress());
        sm.setSubject(subject);
        for (int i = 0; to != null && i < to.length; i++) {
            sm.setToName(to[i].getName());
            sm.setToMail(to[i].getAddress());
            sm.setMessage(message);
            sm.sendMail();
        }

    }

    // Replaces each $KEY$ placeholder with its non-null value from the map
    public String replaceMessage(String msg, HashMap map) {
        // Every value must be a String, since each one is cast; String.replace swaps all
        // occurrences literally, so "Dear $NAME$" with NAME mapped to "Customer" gives "Dear
        // Customer", and placeholders with no key or a null value stay as written.
        String result = msg;
        Set set = map.keySet();
        String key;
        String value;
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            key = (String) iter.next();
            value = (String) map.get(key);
            if (value != null)
                result = result.replace(new StringBuffer("$").append(key).append("$").toString(), value);
        }
        return result;
    }

    private String getMailTemplatePath() {
        // The property is read only on first use and then cached.
        if (templatePath == null)
            templatePath = CommonProperty.getProperty("mail.template.path");
        return templatePath;
    }
}
