package com.lorlatro.money.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Finds tags for every public handleXxx method by reflection and calls them in document order.
 * Text between tags goes to handleDefault.
 */
public class HtmlWalker {

  public static final String SCLASS = "java.lang.String";
  private String userName = null;
  private String password = null;
  private Hashtable tagHandlers = new Hashtable();

  /**
   * Static, so the setter changes it for every walker.
   */
  public static boolean worryAboutNesting = false;

  public HtmlWalker() {
  	buildMap(true);
  }

  public HtmlWalker( boolean tryLowerCase) {
  	buildMap(tryLowerCase);
  }

  // Builds a list of handlers to call.
  // Figure it out from the list of methods defined in the HtmlWalker object.
  private void buildMap( boolean tryLowerCase) {
    Class myClass = this.getClass();
    try {
      Method[] ms = myClass.getMethods();
      for (int i = 0; i < ms.length; i++) {
        // getMethods includes inherited public methods, so subclass handlers are picked up.
        String name = ms[i].getName().toUpperCase();
        int pos;

        if (name.startsWith("HANDLE")) {
          if (name.equals("HANDLECOMMENT")) {
            // Registered under "HANDLECOMMENT" with tag "!--", and never lowercased.
            tagHandlers.put(name, new CallbackDesc(this, "!--", ms[i]));
          }
          else {
            // Example: handleSlashForm gives "SLASHFORM", then "/FORM". BANG and DASH likewise
            // become ! and -.
            name = name.substring(6); // trim off the "HANDLE"
            // three possible problems: exclamation, dash and slash
            while ((pos = name.indexOf("BANG")) != -1)
              name = name.substring(0,pos) + '!' + name.substring(pos + 4);
            while ((pos = name.indexOf("DASH")) != -1)
              name = name.substring(0,pos) + '-' + name.substring(pos + 4);
            while ((pos = name.indexOf("SLASH")) != -1)
              name = name.substring(0,pos) + '/' + name.substring(pos + 5);
            tagHandlers.put(name, new CallbackDesc(this, name, ms[i]));
            // A second descriptor searches the lowercase spelling separately.
            if( tryLowerCase) { // try a lowercase version, too
            	String name2 = name.toLowerCase();
            	tagHandlers.put( name2, new CallbackDesc(this, name2, ms[i]));
            }
          }
        }
      }
    } catch (Exception e) {
      // Handlers registered before the failure stay in the map.
      System.err.println("Could not determine list of handlers");
    }
  }

  // Clears out the cache.
  public static final boolean cachingOn = false; // Are we caching the queries? (currently totally off)
  /**
   * Static and shared by all walkers.
   */
  public static Hashtable cache = new Hashtable();
  public static void emptyCache() {
    cache.clear();
  }

  public String getPassword() { return(password); }
  public String getUserName() { return(userName);}

  public boolean getWorryAboutNesting() { return worryAboutNesting; }

  public void handleDefault(String s) {}

  public void setPassword(String n) { this.password = n; }
  public void setUserName(String n) { this.userName= n; }
  public void setWorryAboutNesting(boolean b) { worryAboutNesting = b;}

  // Given an input stream, we read it all and walk the text.
  public void walk(InputStream in) throws IOException, MalformedHTMLException, InvocationTargetException, IllegalAccessException {
    StringBuffer theText = new StringBuffer();
    byte []b = new byte[4096];
    int count;
    // Each chunk is decoded separately with the platform default charset.
    while ((count = in.read(b)) > 0)
      theText.append(new String(b, 0, count));
    in.close();
    walk(theText.toString());
  }

  public void walk(String theText) throws MalformedHTMLException, InvocationTargetException, IllegalAccessException {
    TagDesc tags = null;
    int lastClose = 0;
    Enumeration e = tagHandlers.keys();
    // Figure out a list of the tags we need to handle
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      CallbackDesc cb = (CallbackDesc) tagHandlers.get(key);
      // Each handler merges its matches into one list sorted by start.
      tags = cb.getTagList(theText, tags);
    }

    // Now that we know the list of handlers, we attempt to call them.
    // The list is sorted by tagStart; if tagStart < lastClose
    // it is within a previous tag (ie, <TITLE><BLAH><INNERTAG>
    // and so we just skip it.
    while( tags != null) {
      // A tag starting before lastClose lies in text already consumed by an earlier handler.
      if( tags.tagStart >= lastClose) {
	      handleDefault( theText.substring(lastClose, tags.tagStart));
	      try {
	        lastClose = tags.callback.invoke(tags);
	      } catch (InvocationTargetException e1) {
	        // lastClose stays unchanged, so this tag's text is passed to handleDefault with the
	        // next gap.
	        e1.getTargetException().printStackTrace();
	      }
      }
      tags = tags.next;
    }
    // Flushes text after the last consumed tag; with no tags, this is the whole input.
    handleDefault(theText.substring(lastClose));
  }

  // Walks a template file, after checking that it may be accessed.
  public void walk(String filename, boolean fromWeb)
    throws FileNotFoundException, MalformedHTMLException, IOException, InvocationTargetException, IllegalAccessException
  {

    // Lets make sure the requested template isn't an evil one...
    if ( ! IOUtils.validateTemplateFile(filename) ) {
        // Only names accepted by IOUtils.validateTemplateFile are read.
        throw new IOException("You are not allowed to access file: "+filename);
    }

    String tmp = IOUtils.getTemplate(filename);

    walk (tmp);
  }

  public void walk(URL u)
      throws FileNotFoundException, MalformedHTMLException, IOException,
          InvocationTargetException, IllegalAccessException
  {

      String tmp = IOUtils.getTemplate(u.toString());
      walk (tmp);

  }
}
