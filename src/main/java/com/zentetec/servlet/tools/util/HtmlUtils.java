package com.zentetec.servlet.tools.util;

import java.util.Base64;

public class HtmlUtils {

    /** The Base64 encoding of a string, as an HTTP Basic Authorization header wants it. */
    public static String uuencode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }
}
