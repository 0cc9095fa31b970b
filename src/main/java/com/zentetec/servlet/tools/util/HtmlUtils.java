package com.zentetec.servlet.tools.util;

public class HtmlUtils {

    /** Request text as it may stand in HTML text or in a double-quoted attribute. */
    public static String escapeHtml(String s) {
        if (s == null) return s;
        // Null comes back as null. Each character is replaced at most once, so text that is
        // already escaped is escaped again: "&amp;" becomes "&amp;amp;".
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
