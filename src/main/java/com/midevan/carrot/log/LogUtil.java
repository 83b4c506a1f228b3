/*
 * Static logging helper that writes every entry through one log4j Logger named after this class.
 * Plain overloads pass the text through. Object overloads prefix the caller's simple class name
 * and a colon. Throwable overloads write two error entries: the exception message first, then the
 * stack trace text built by toTrace.
 */
package com.midevan.carrot.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class LogUtil {
    protected static Logger logger;

    static {
        logger = Logger.getLogger(LogUtil.class.getName());
    }

    private LogUtil() {
    }

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void warn(String msg) {
        logger.warn(msg);
    }

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }

    public static void fatal(String msg) {
        logger.fatal(msg);
    }

    public static void debug(Object o, String msg) {
        // A null object gives the prefix "null", because getClassName returns null and
        // String.valueOf turns that into text; for an instance of com.x.Order the entry reads
        // "Order:msg".
        logger.debug(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).toString());
    }

    public static void warn(Object o, String msg) {
        logger.warn(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).toString());
    }

    public static void info(Object o, String msg) {
        logger.info(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).toString());
    }

    public static void error(Object o, String msg) {
        logger.error(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).toString());
    }

    public static void fatal(Object o, String msg) {
        logger.fatal(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).toString());
    }

    public static void error(Throwable t) {
        // Two separate entries keep the short message apart from the long trace; a null Throwable
        // throws NullPointerException at getMessage.
        logger.error(t.getMessage());
        logger.error(toTrace(t));
    }

    public static void error(String msg, Throwable t) {
        // The prefix repeats on both entries, so "save failed" with a message of "disk full" gives
        // "save failed:disk full" followed by "save failed:" and then the trace.
        logger.error(new StringBuffer(String.valueOf(msg)).append(":").append(t.getMessage()).toString());
        logger.error(new StringBuffer(String.valueOf(msg)).append(":").append(toTrace(t)).toString());
    }

    public static void error(Object o, Throwable t) {
        logger.error(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(t.getMessage()).toString());
        logger.error(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(toTrace(t)).toString());
    }

    public static void error(Object o, String msg, Throwable t) {
        logger.error(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).append(":").append(t.getMessage()).toString());
        logger.error(new StringBuffer(String.valueOf(getClassName(o))).append(":").append(msg).append(":").append(toTrace(t)).toString());
    }

    // Simple class name of the object, or null when there is no object
    private static String getClassName(Object obj) {
        // Cuts at the last dot, so com.x.Order becomes Order and com.x.Outer$Inner becomes
        // Outer$Inner; a class in the default package has no dot and is kept whole.
        String className = null;
        if (obj != null) {
            String clsName = obj.getClass().getName();
            int idx = clsName.lastIndexOf(".");
            if (idx == -1)
                className = clsName;
            else
                className = clsName.substring(idx + 1);
        }
        return className;
    }

    private static String toTrace(Throwable t) {
        // Collects as one string what printStackTrace prints, including any cause chain.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
