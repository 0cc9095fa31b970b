/*
 * Checks JdbcUtils SELECT building with and without WHERE and ORDER BY. It runs TagDesc's tag
 * finder both through its command-line main and directly, with HtmlWalker's static nesting switch
 * on. It also checks IOUtils query parsing.
 */
package com.lorlatro.money.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LibraryTest {

    @Test
    public void createSelectStr() {
        // Empty WHERE and ORDER BY clauses are left out entirely instead of producing bare
        // keywords.
        assertEquals("SELECT a, b FROM t", JdbcUtils.createSelectStr("a, b", "t", ""));
        assertEquals("SELECT a FROM t WHERE x = 1", JdbcUtils.createSelectStr("a", "t", "x = 1", ""));
        assertEquals("SELECT a FROM t WHERE x = 1 ORDER BY a DESC", JdbcUtils.createSelectStr("a", "t", "x = 1", "a DESC"));
        assertEquals("SELECT a FROM t ORDER BY a", JdbcUtils.createSelectStr("a", "t", "", "a"));
    }

    @Test
    public void tagDescDriverFindsTheTag() throws Exception {
        // main prints its result, so stdout is swapped for a buffer and restored in finally even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            TagDesc.main(new String[] {"<A HREF=\"foo\">bar</A>", "<A", "</A>"});
        } finally {
            System.setOut(out);
        }
        // 0 is where "<A" starts, 13 is the '>' closing the opening tag, and 21 is just past
        // "</A>"; the attribute name HREF comes back lowercased.
        assertEquals("[A:0,13,21 {href=foo}]", buf.toString().trim());
    }

    @Test
    public void tagEndsAndAttributesWhenNestingCounts() throws Exception {
        // The switch is static and shared, so it is reset in finally to keep other tests
        // unaffected.
        HtmlWalker.worryAboutNesting = true;
        TagDesc t = new TagDesc();
        try {
            t.findTag("<OPTION", "</OPTION>", "<OPTION SELECTED VALUE=\"x\">y</OPTION>", 0);
        } finally {
            HtmlWalker.worryAboutNesting = false;
        }
        // The opening tag `<OPTION SELECTED VALUE="x">` is 27 characters long, so its '>' sits at
        // index 26; the valueless SELECTED is stored as "".
        assertEquals(26, t.tagEnd);
        assertEquals("x", t.params.get("value"));
        assertEquals("", t.params.get("selected"));
        assertEquals("y", t.innerText);
        assertEquals("", IOUtils.queryStrToHash("a=1&flag", new java.util.Hashtable()).get("flag"));
    }
}
