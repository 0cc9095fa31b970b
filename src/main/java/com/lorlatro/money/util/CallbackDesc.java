package com.lorlatro.money.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// This is just a description of a tag along with its appropriate callback.
class CallbackDesc {
  /**
   * Handler kinds, chosen in the constructor from the callback's parameter list.
   */
  public static final int NOARGS = 0;
  public static final int HASHONLY = 1;
  public static final int HASCLOSE = 2;
  public static final int TAGTEXT = 3;
  public static final int BOTH = 4;

  public String name;
  public Method callback;
  public int signature;

  public String startTag;
  public String closeTag;

  private HtmlWalker walker;

  public CallbackDesc(HtmlWalker walker, String name, Method m) {
    this.walker = walker;
    this.name = name;
    this.callback = m;
    startTag = "<" + name;

    Class []types = m.getParameterTypes();
    switch (types.length) {
      case 0: // The basic tag (<HR/>, for example)
        signature = NOARGS;
        closeTag = null;
        break;
      case 1: // The tag with hashtable or tag text, no closing tag
        // A single String parameter gets the tag's inner text; any other single parameter type
        // gets the attribute table.
        signature = (types[0].getName().equals(HtmlWalker.SCLASS)) ? TAGTEXT : HASHONLY;
        closeTag = null;
        break;
      case 2: // The tag with hashtable, closing tag
        // Only two-parameter handlers get a closing tag, so only they span an element.
        closeTag = "</" + name + ">";
        signature = BOTH;
        break;
      default:
    }
  }

  // A tag has just been found - invoke its callback.
  public int invoke(TagDesc tag)
      throws InvocationTargetException, IllegalAccessException
  {
      Object []args;
      Boolean res = null;
      switch (signature) {
        case NOARGS:
          callback.invoke(walker, null);
          break;
        case HASHONLY:
          args = new Object[1];
          args[0] = tag.params;
          callback.invoke(walker, args);
          break;
        case TAGTEXT:
          args = new Object[1];
          args[0] = tag.innerText;
          res = (Boolean)callback.invoke(walker, args);
          break;
        case BOTH:
          args = new Object[2];
          args[0] = tag.params;
          args[1] = tag.innerText;
          res = (Boolean)callback.invoke(walker, args);
          break;
      }
      // Gives the walker its resume offset. A true result consumes everything through the closing
      // tag. Null or false resumes just past the start tag, so the inner text is still walked.
      return (res != null && res != Boolean.FALSE) ? tag.tagClose : tag.tagEnd + 1;
    }

  // Gets the list of tags of the kind we're looking for.
  public TagDesc getTagList(String theText, TagDesc tagList)
    throws MalformedHTMLException, InvocationTargetException, IllegalAccessException
  {
    // Each hit moves the search start to that tag's end, so the loop ends when findTag reports no
    // further match.
    int tagEnd = 0;
    boolean found = false;
    do {
      TagDesc nextTag = new TagDesc();
      try {
        found = nextTag.findTag(startTag, closeTag, theText, tagEnd);
      } catch (Exception e) {
        System.err.println(e);
        e.printStackTrace(System.err);
        // The message shows at most 10 characters from the last search position.
        throw new MalformedHTMLException(
            "Error finding tag " + startTag + " near <" + theText.substring(tagEnd, Math.min(tagEnd+10, theText.length())));
      }
      if (found) {
        nextTag.callback = this;
        tagEnd = nextTag.tagEnd;

        // All handlers add to one list, kept in ascending tagStart order, which walk relies on.
        if (tagList == null) { // first one of the bunch
          tagList = nextTag;
          nextTag.next = null;
          continue;
        }
        if (tagList.tagStart > nextTag.tagStart) { // before the first one of these
          nextTag.next = tagList;
          tagList = nextTag;
          continue;
        }

        // the next tag is not necessarily well-behaved (it could be inside another tag,
        // so we're going to have to traverse the whole list, unfortunately
        TagDesc prev = tagList;
        TagDesc t;
        for (t = prev.next; t != null; t = prev.next) {
          // A strict comparison, so a tag with the same start as an existing one goes after it.
          if (t.tagStart > nextTag.tagStart) { // insert before a particular tag
            nextTag.next = t;
            prev.next = nextTag;
            break;
          }
          prev = t;
        }
        // t is null only when no later-starting tag was found.
        if (t == null) { // insert at the end
          nextTag.next = null;
          prev.next = nextTag;
        }
      }
    } while (found);
    return tagList;
  }
}
