package com.zentetec.servlet.tools.util;

import java.util.Hashtable;

/**
 * Handler class for when tags are found in html
 *
 * Finds the closing tag and puts params in a Hashtable
 * Includes class attributes that hold all the data about the found tag
 */
class TagDesc {
    /**
     * Parser states: NAME collects an attribute name, and VALUE collects its value after '='.
     */
    private static final int NAME = 0, VALUE = 1;
    public String name;
    // current position in text passed in for these objects
    public int tagStart, tagEnd;          // position of end of open tag
    public int tagClose;                 // position of end of close tag
    public Hashtable params = null; // params of the open tag
    public String innerText = null;
    public TagDesc next;
    public CallbackDesc callback;

    // Build a hash table of parameters of the tag, an empty table means tag
    // specified no parameters
    // Strip any ""
    public Hashtable buildParamHash(String text, int start, int end) {
        Hashtable params = new Hashtable();
        StringBuffer name = new StringBuffer(),
                value = new StringBuffer();
        boolean quoted = false;
        boolean ssi = false;

        int mode = NAME;
        // An unquoted space ends a value. A bare name followed by a space is stored with "". Names
        // are lowercased and values keep their case.
        for(int i=start;i<end;i++) {
            switch (text.charAt(i)) {
                case ' ':
                    if (mode==VALUE) {
                        if (quoted)
                            value.append(' ');
                        else {
                            mode = NAME;
                            quoted=false;
                            params.put(name.toString().toLowerCase(),value.toString());
                            name.setLength(0);
                            value.setLength(0);
                        }
                    } else if (name.length() > 0) {
                        params.put(name.toString().toLowerCase(), "");
                        name.setLength(0);
                    }
                    break;
                // Quotes are dropped and toggle quoting. Between '<' and '>' they are kept as text
                // instead.
                case '"':
                    if (mode==VALUE) {
                        if (ssi)
                            value = value.append('"');
                        else {
                            if (quoted) {
                                mode=NAME;
                                quoted=false;
                                params.put(name.toString().toLowerCase(),value.toString());
                                name.setLength(0);
                                value.setLength(0);
                            } else
                                quoted = true;
                        }
                    }
                    break;
                // '<' marks a nested tag inside a value. Until its '>', quotes no longer end the
                // value.
                case '<':
                    value = value.append('<');
                    ssi = true;
                    break;
                // A second '=' inside a value is literal, e.g. a=x=y stores "x=y".
                case '=':
                    if (mode==VALUE)
                        value = value.append(text.charAt(i));
                    else {
                        mode = VALUE;
                        value.setLength(0);
                        quoted=false;
                    }
                    break;
                case '>':
                    value = value.append('>');
                    ssi = false;
                    break;
                default:
                    if (mode==NAME)
                        name.append(text.charAt(i));
                    else if (mode==VALUE)
                        value.append(text.charAt(i));
                    break;
            }
        }

        // close off tag, most probably no '"' on last param and no ' ' after name
        if (!name.toString().equals(""))
            params.put(name.toString().toLowerCase(),value.toString());
        return params;
    }

    // Finds first found tag in text passed in
    //   tagStart - start of text sought
    //   tagEnd - position of end of open tag
    //   tagClose - position of end of close tag
    // return true if tag found
    //
    // Params are stored in params
    //
    public boolean findTag(String startTag, String closeTag,
                           String text, int start) throws MalformedHTMLException {
        // For example, "<!--" gives name "!--".
        name = startTag.substring(1); // remove <
        int len = startTag.length();
        for (;;) {
            // Requires a space or '>' right after the match, so "<a" skips "<abbr". A match ending
            // exactly at the end of text makes charAt throw StringIndexOutOfBoundsException.
            if ((tagStart = text.indexOf(startTag,start))==-1)
                return false;
            else {
                int epos = tagStart + len;
                if ((text.charAt(epos)==' ')||(text.charAt(epos)=='>'))
                    break;
                else {
                    start = tagStart + 1;
                }
            }
        }

        if (startTag.equals("<!--")) {
            // Comments take no params. innerText lies between "<!--" and "-->", and adding 2
            // leaves tagEnd on the final '>'.
            if ((tagEnd = text.indexOf("-->", tagStart))==-1)
                throw new MalformedHTMLException("Comment tag not closed");
            this.innerText = text.substring(tagStart+4, tagEnd);
            tagEnd += 2;
            tagClose = tagEnd;
        } else {
            if ((tagEnd = findTagEnd(text, tagStart))==-1)
                throw new MalformedHTMLException("Tag " + startTag +
                                                 " has no ending '>'");
            // Parsing starts one character past the tag name. For "<a>" the start is past tagEnd,
            // so the table is empty.
            this.params = buildParamHash(text, tagStart+startTag.length()+1,tagEnd);

            // Without a close tag, tagClose is -1 and innerText keeps any value from an earlier
            // call.
            if (closeTag!=null) {
                // find matching close tag
                if ((tagClose = text.indexOf(closeTag,tagEnd))==-1)
                    throw new MalformedHTMLException("Tag " + startTag +
                                                     " has no matching close");
                else {
                    // build inner text
                    this.innerText = text.substring(tagEnd+1,tagClose);
                    // tagClose points just past the close tag, e.g. "</a>" at 10 gives 14.
                    tagClose = tagClose + closeTag.length();
                }
            } else
                tagClose = -1;
        }
        return true;
    }

    public int findTagEnd(String text, int tagStart) throws MalformedHTMLException {
        int tagEnd;
        // Counts '<' against '>' so a tag holding nested tags ends at the '>' that balances its
        // own '<'. The other branch returns -1 when there is no '>', which findTag reports.
        if (HtmlWalker.worryAboutNesting) {
            // have to deal with nested tags
            int pos = tagStart + 1;
            int count = 1;
            while(count>0 && pos<text.length()) {
                char tmp = text.charAt(pos);
                if (tmp=='<')
                    count++;
                else
                if (tmp=='>')
                    count--;
                pos++;
            }
            if (count!=0)
                throw new MalformedHTMLException("Tag has no >");
            else
                tagEnd = pos - 1;
        } else {
            // find next '>'
            tagEnd = text.indexOf('>',tagStart);
        }
        return tagEnd;
    }

	public String toString() {
        return "[" + name + ":" + tagStart + "," + tagEnd + "," + tagClose + " " + params + "]";
    }

    // Test driver
    public static void main(String[] argv) throws Exception {
        TagDesc t = new TagDesc();
        // Arguments: text, start tag, and close tag, or "-" for none.
        t.findTag(argv[1], argv[2].equals("-") ? null : argv[2], argv[0], 0);
        System.out.println(t);
    }
}
