/*
 * Tests TagDesc parsing through its main driver and through findTag, and checks that template
 * walking keeps form inputs; System.out and the static nesting flag are restored in finally
 * blocks.
 */
package com.zentetec.servlet.tools.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TagDescTest {

    @Test
    public void driverFindsTheTag() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures the printed output so it can be compared.
        System.setOut(new PrintStream(buf));
        try {
            TagDesc.main(new String[] {"<A HREF=\"foo\">bar</A>", "<A", "</A>"});
        } finally {
            System.setOut(out);
        }
        // 0 is the tag start, 13 is the index of the opening tag's '>', and 21 is one past </A>;
        // HREF comes back lowercased.
        assertEquals("[A:0,13,21 {href=foo}]", buf.toString().trim());
    }

    @Test
    public void tagEndsWhenNestingCounts() throws Exception {
        HtmlWalker.worryAboutNesting = true;
        TagDesc t = new TagDesc();
        try {
            t.findTag("<OPTION", "</OPTION>", "<OPTION SELECTED VALUE=\"x\">y</OPTION>", 0);
        } finally {
            HtmlWalker.worryAboutNesting = false;
        }
        // 26 is the index of the '>' that closes the opening OPTION tag.
        assertEquals(26, t.tagEnd);
        assertEquals("x", t.params.get("value"));
        assertEquals("y", t.innerText);
    }

    @Test
    public void inputsOfOtherTypesAreKept() {
        String page = IOUtils.walkStringTemplate(new java.util.Hashtable(),
            "<form action=\"x\"><input name=\"a\"><input type=\"password\" name=\"p\"></form>", "");
        // Passing the page as the message shows it when the test fails.
        assertTrue(page, page.contains("name=\"a\"") && page.contains("type=\"password\""));
    }
}
