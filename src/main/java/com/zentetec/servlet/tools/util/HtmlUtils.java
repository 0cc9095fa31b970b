package com.zentetec.servlet.tools.util;

import java.util.Base64;

public class HtmlUtils {

    /** The Base64 encoding of a string, as an HTTP Basic Authorization header wants it. */
    public static String uuencode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** Request text as it may stand in HTML text or in a double-quoted attribute. */
    public static String escapeHtml(String s) {
        if (s == null) return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
