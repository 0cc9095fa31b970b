package com.zentetec.servlet.tools.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TagDescTest {

    @Test
    public void driverFindsTheTag() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            TagDesc.main(new String[] {"<A HREF=\"foo\">bar</A>", "<A", "</A>"});
        } finally {
            System.setOut(out);
        }
        assertEquals("[A:0,13,21 {href=foo}]", buf.toString().trim());
    }
}
