package com.lorlatro.money.util;

import java.util.Hashtable;

/**
 * A TagDesc contains information about a single tag in an HTML document.
 *
 */
class TagDesc
{
    /**
     * Parser modes for buildParamHash: reading an attribute name or its value.
     */
    private static final int  NAME = 0;
    private static final int VALUE = 1;

    public TagDesc() { }

    public String name;
    /**
     * tagStart is the index of '<' and tagEnd that of the closing '>'. tagClose is the index just
     * past the close tag, -1 without one, or equal to tagEnd for comments.
     */
    public int tagStart;
    public int tagEnd;
    public int tagClose;
    public Hashtable params = null;
    public String innerText = null;
    public TagDesc next;
    public CallbackDesc callback;
    
    /**
     * Split off a single tag from some text.
     *
     * @param startTag Tag start like "<name"
     * @param closeTag Tag close like "</name>"
     * @param text Text to find tag lurking in.
     * @param start First relevant character in text.
     * @return True if the tag was found, false otherwise.
     */
    public boolean findTag(String startTag,
                           String closeTag,
                           String text,
                           int start)
        throws MalformedHTMLException
    {
        // Matching is case-sensitive; name is the start tag without its '<'.
        name = startTag.substring(1);
        int len = startTag.length();

        while (true) 
        {
            // Search for possible tag start.
            if ((tagStart = text.indexOf(startTag, start)) == -1)
                return false;

            // Found one.  Look ahead to make sure it's not something 
            // like <Alinksomething, which would probably be the A tag, not AHREF
            int epos = tagStart + len;

            // Only a space or '>' may follow the name, so "<A\nHREF" is passed over just like
            // "<ABBR".
            if (text.charAt(epos) == ' ' || text.charAt(epos) == '>') 
            {
                break;
            }

            start = tagStart + 1;
        }

        // found tag...  if it's a comment, handle specially
        if (startTag.equals("<!--")) 
        {
            // Because of the check above, a comment is found only when "<!--" is followed by a
            // space or '>'. tagEnd lands on the '>' of "-->", innerText is the text between the
            // markers, and params stays null.
            if ((tagEnd = text.indexOf("-->", tagStart)) == -1)
                throw new MalformedHTMLException("Comment tag not closed");

            innerText = text.substring(tagStart + 4, tagEnd);
            tagEnd += 2;
            tagClose = tagEnd;
            return true;
        }


        if ((tagEnd = findTagEnd(text, tagStart)) == -1)
        {
            throw new MalformedHTMLException("Tag " + startTag
                                             + " has no ending '>'");
        }
        
        // The span starts one character past the name, skipping the separating space, and stops
        // before '>'. For '<A HREF="foo">bar</A>' with "<A": tagStart 0, tagEnd 13, span 3..13
        // gives {href=foo}.
        params = buildParamHash(text, tagStart + startTag.length() + 1, 
                                tagEnd);
    
        if (closeTag != null) 
        {
          // The first close tag after tagEnd is used, with no nesting count. In the example above,
          // innerText is "bar" and tagClose is 21.
          if ((tagClose = text.indexOf(closeTag, tagEnd)) == -1)
          {
            throw new MalformedHTMLException("Tag " + startTag
                                             + " has no matching close");
          }
          innerText = text.substring(tagEnd + 1, tagClose);
          tagClose += closeTag.length();
        }
        else
        {
          tagClose = -1;
        }
        return true;


    }
    
    /**
     * Find the position of the '>' that ends the tag starting at
     * tagStart.  When HtmlWalker.worryAboutNesting is set, nested
     * '<' and '>' characters are counted.
     */
    public int findTagEnd(String text, int tagStart)
      throws MalformedHTMLException
    {  
      int tagEnd;
      // Without nesting, the first '>' is taken and -1 means none. With nesting, a missing '>'
      // throws here, and '<A HREF="<x>">' ends at the last '>', not the one after x.
      if (HtmlWalker.worryAboutNesting) 
      {
        //walk through text counting open and close tags
        //keep walking until '>' brings count to 0
        int pos = tagStart + 1;
        int count = 1;
        char tmp;

        while (count > 0 && (pos < text.length()))
        {
          tmp = text.charAt(pos);
          if (tmp == '<') {
            count++;
          } else if (tmp == '>') {
            count--;
          }
          pos++;
        }

        if (count == 0) {
          tagEnd = pos - 1;
        } else { //no closing '>' found
          throw new MalformedHTMLException("Tag has no >");
        }
        
      }
      else
      {         
        tagEnd = text.indexOf('>', tagStart);
      }
     return tagEnd;
    }

    /**
     * Break apart a tag into its named parameters.
     * 
     * Scripting code embedded in a value between '<' and '>' is kept
     * as part of the value, including any double quotes inside it.
     *
     * @param text Text to parse.
     * @param start The first text within the relevant span.
     * @param end The end of the relevant span.
     * @return A Hashtable containig the parameters.
     */
    public Hashtable buildParamHash(String text, int start, int end)
    {
        // Names are lowercased, values are kept as written, and a repeated name keeps its last
        // value. Spaces around '=' split the attribute: "HREF = x" gives href="", an entry with an
        // empty name, and x="".
        Hashtable params = new Hashtable();
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();
        boolean quoted = false;              
        boolean ssi      = false; 
        int mode = NAME;

        for (int i = start; i < end; i++) 
        {
            switch (text.charAt(i)) 
            {
                case ' ':
                    // Spaces are special
                    if (mode == VALUE)
                    {
                        if (quoted)
                        {
                            value.append(' ');
                        }
                        else
                        {
                            mode = NAME;
                            quoted = false;

                            params.put(name.toString().toLowerCase(), 
                                       value.toString());

                            name.setLength(0);
                            value.setLength(0);
                        }
                    }
                    // A space after a name with no '=' ends a valueless attribute.
                    else if (name.length() > 0)
                    {
                        params.put(name.toString().toLowerCase(), "");
                        name.setLength(0);
                    }
                  
                    break;

                case '=':
                    // Inside a value, '=' is a literal character.
                    if (mode == VALUE)
                    {
                        value.append(text.charAt(i));
                    }
                    else
                    {
                        mode = VALUE;
                        value.setLength(0);
                        quoted = false;
                    }
                    break;

                case '\"':
                    // Only meaningful inside a value: inside embedded
                    // script it is literal, otherwise it opens or closes
                    // a quoted value.
                    if (mode == VALUE)
                    {
                        // Between '<' and '>' a quote is literal, so HREF="<% f("a") %>" keeps its
                        // inner quotes. After a quoted value closes, the next space meets an empty
                        // name and is ignored.
                        if (ssi)
                        {
                          value = value.append('\"');
                        }
                        else if (quoted) 
                        {
                          mode = NAME;
                          quoted = false;

                          params.put(name.toString().toLowerCase(),
                                     value.toString());

                          name.setLength(0);
                          value.setLength(0);
                        }
                        else
                        {
                          quoted = true;
                        }
                    }

                    
                    // Otherwise, we must still be in a name.
                    break;

                // '<' and '>' mark embedded script inside a value,
                // in which double quotes are kept literally.
                case '<':
                        // '<' and '>' go into the value buffer in every mode; in name mode, that
                        // text is cleared by the next '='.
                        value = value.append('<');
                        ssi = true;
                      break;

                case '>':
                        value = value.append('>');
                        ssi = false;
                      break;

                default:
                    // A normal character; append to the name or
                    // value being constructed.
                  
                    if (mode == NAME)
                    {
                        name.append(text.charAt(i));
                    }
                    else if (mode == VALUE)
                    {
                        value.append(text.charAt(i));
                    }

                    break;

            }
        }

        // Note tags with no trailing '=' sign, like SELECTED.
        //  They go to value "", and are marked as appearing.
        if (!name.toString().equals(""))
        {
            // A trailing name gets the value gathered so far: "SELECTED" gives "", "NAME=x" gives
            // "x", and an unclosed quote keeps what followed it.
            params.put(name.toString().toLowerCase(), value.toString());
        }

        return params;
    }
    

    /**
     * Return a string version of the tag's contents, for debugging.
     */
    public String toString()
    {
        // params prints as null for comments or when no tag was parsed.
        return "[" + name + ":" + tagStart + "," + tagEnd + "," 
            + tagClose + " " + params + "]";
    }

    /**
     * A simple function to test findTag().
     * Takes the text, the start tag and the close tag ("-" for none)
     * as arguments and prints the tag found to stdout.
     *
     * Example: java TagDesc '<A HREF="foo">bar</A>' '<A' '</A>'
     */
    public static void main(String[] argv)
        throws Exception
    {
        // argv holds the text, the start tag and the close tag, with "-" meaning none. The found
        // flag is not printed, so a miss shows the default fields.
        TagDesc tag = new TagDesc();

        tag.findTag(argv[1], (argv[2].equals("-") ? null : argv[2]), 
                    argv[0], 0);
        System.out.println(tag);
    }
}
