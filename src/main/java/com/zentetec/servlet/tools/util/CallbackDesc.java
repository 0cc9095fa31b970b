package com.zentetec.servlet.tools.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *  Describes an HTML tag that has an associated callback.
 *
 *
 *  @see HtmlWalker
 */

class CallbackDesc
{
	// Callback signatures
	public static final int NOARGS = 0;
	public static final int HASHONLY = 1;
	public static final int HASCLOSE = 2;
	public static final int TAGTEXT = 3;
	public static final int BOTH = 4;

	public String name;			// symbolic name of tag
	public Method callback;			// callback method
	public int signature;			// what kind of method signature this has
	public String startTag; 		// string to be used to find opening tag
	public String closeTag; 		// string to be used to find closing tag
	private HtmlWalker walker;		// the HTML walker that is driving this

	/**
	 *  Creates a new CallbackDesc object.
	 *
	 *  @param w		The HTML walker that executes this action
	 *  @param name		The name of the tag 
	 *  @param m		The method to use as a callback.
	 */

	public CallbackDesc(HtmlWalker w, String name, Method m)
	{
		walker = w;
		this.name = name;
		callback = m;

		// Set up the start and end tags for this callback
		startTag = "<" + name;

		// The number of parameters decides both how the tag is matched and how invoke() calls the
		// method, so this switch and invoke() must stay in step.
		Class[] types = m.getParameterTypes();

		// Deduce the type of signature from the length of the param list
		switch(types.length) {
			// Three or more parameters match no case, so signature keeps its default 0 (NOARGS)
			// and closeTag stays null.
			case 0:
				signature = NOARGS;
				closeTag = null;
				break;

			case 1:
				// A single parameter of the HtmlWalker.SCLASS type is taken as tag text; any other
				// single parameter receives the tag's attribute table.
				if (types[0].getName().equals(HtmlWalker.SCLASS)) {
					signature = TAGTEXT;
					closeTag = null;
				}
				else {
					closeTag = null;
					signature = HASHONLY;
				}
				break;

			case 2:
				// Only two-parameter callbacks get a closing tag, so only BOTH tags span a body.
				closeTag = "</" + name + ">";
				signature = BOTH;
				break;
		}
	}

	/**
	 *  Finds all occurances of a tag in the document.
	 *
	 *  @param theText	the document to search
	 *  @param tagList	the list that occurances should be accumulated in
	 *  @return 		the tag list passed in augmented to include this list
	 *		 		of tags found
	 *  @throws 		MalformedHTMLException
	 *  @throws			InvocationTargetException
	 *  @throws			IllegalAccessException
	 */

	public TagDesc getTagList(String theText, TagDesc tagList)
		throws MalformedHTMLException, InvocationTargetException, IllegalAccessException
	{
		int  tagEnd = 0;
		boolean found = false;

		// Each search resumes at the end of the previous match, and the loop ends on the first
		// search that finds nothing.
		do {
			TagDesc nextTag = new TagDesc();
		
			try {
				found = nextTag.findTag(startTag, closeTag, theText, tagEnd);
			}
			catch (Exception e) {
				System.err.println(e);
				e.printStackTrace(System.err);
				// Any failure inside findTag is reported as MalformedHTMLException, quoting the
				// text from where the search stood.
				throw new MalformedHTMLException("Error finding tag " + startTag + " near <" + theText.substring(tagEnd, tagEnd+10));
			}
		
			// if the tag is found, insert it into the list so that the list is
			// in order of tag position
			if (found) {
				nextTag.callback = this;
				tagEnd = nextTag.tagEnd;
				if (tagList == null) {   	// this occurance of the tag goes at the head of the list
					tagList = nextTag;
					tagList.next = null;
				}
				else if (tagList.tagStart > nextTag.tagStart) { // goes at beginning of list
					nextTag.next = tagList;
					tagList = nextTag;
				}
				else {					// search for a spot in the list
					TagDesc t;
					TagDesc prev = tagList;
					for (t=prev.next; t != null; t = prev.next) {
						// The comparison is strict, so a tag with the same start as one already
						// listed goes after it.
						if (t.tagStart > nextTag.tagStart) {
							nextTag.next = t;
							prev.next = nextTag;
							break;
						}
						prev = t;
					}
					if (t==null) {
						nextTag.next = null;
						prev.next = nextTag;	// and then join list the current list
					}
				}
			}
		} while (found);
		return tagList;
	}

	/**
	 *  Launches this callback to process the found tag.
	 *
	 *  @param tag		the TagDesc of the tag to be processed by the callback
	 *  @return  int	the int offset into the document of the position to begin
	 *					searching for the next tag to process
	 *
	 *
	 *  <br><b>Note: This method should probably be rewritten so that it is neater</b>
	 *  <br><br>
	 *
	 *  @throws			InvocationTargetException
	 *  @throws			IllegalAccessException
	 */

	public int invoke(TagDesc tag)
		throws InvocationTargetException, IllegalAccessException
	{
		Object[] args;
		Boolean res = null;

		// Call the callback with the appropriate parameters
		switch (signature) {

			// no parameters
			case NOARGS:
				// Reflection accepts null as the argument array of a no-argument method.
				callback.invoke(walker, null);
				break;

			// tag parameters passed in hashtable
			case HASHONLY:
				args = new Object[1];
				args[0] = tag.params;
				callback.invoke(walker, args);
				break;

			// just tag text, no parameters
			case TAGTEXT:
				args = new Object[1];
				args[0] = tag.innerText;
				// TAGTEXT and BOTH callbacks must return Boolean or nothing, since any other
				// result fails this cast.
				res = (Boolean)callback.invoke(walker, args);
				break;

			// both tag parameters and tag text, signifying a two-part tag
			case BOTH:
				args = new Object[2];
				args[0] = tag.params;
				args[1] = tag.innerText;
				res = (Boolean)callback.invoke(walker, args);
				break;

		 }

		// The return value tells whether to ignore the body of the open/close
		// tag and start parsing immediately following the close tag
		int lastClose;

		// Only a TAGTEXT or BOTH callback can give a non-null result here. NOARGS and HASHONLY
		// callbacks always resume one past tagEnd.
		if ((res != null) && (res != Boolean.FALSE)) {
			lastClose = tag.tagClose;
		}
		else {
			lastClose = tag.tagEnd + 1;
		}
		return lastClose;
	}
}
