/*
 * Runs a caller-defined handler for each HTML tag found in a text, using the public handleXxx
 * methods of the runtime class, usually a subclass. The constructor builds a map from tag name to
 * CallbackDesc by reflection. A walk overload reads the whole document from a stream, a checked
 * file or a checked URL, then calls walk(String). walk(String) lets each CallbackDesc add its tags
 * to one TagDesc chain and visits it in order, passing the text between handled tags to
 * handleDefault.
 */
package com.zentetec.servlet.tools.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

public class HtmlWalker {
    public static final String SCLASS = "java.lang.String";

    private String userName = null;
    private String password = null;
    /**
     * Maps a tag name (upper case, plus a lower-case copy when enabled) to its CallbackDesc;
     * filled once, in the constructor.
     */
    private Hashtable tagHandlers = new Hashtable();
    /**
     * Static, so setWorryAboutNesting on any instance changes the value seen by every instance.
     */
    public static boolean worryAboutNesting = false;

    /**
     * Registers lower-case keys too, so both "/A" and "/a" are found.
     */
    public HtmlWalker() {
        buildMap(true);
    }

    public HtmlWalker(boolean tryLowerCase) {
        buildMap(tryLowerCase);
    }

    // Registers every public handleXxx method as a tag callback; BANG, DASH, HASH and SLASH
    // in the method name stand for '!', '-', '#' and '/' in the tag name.
    private void buildMap(boolean tryLowerCase) {
        Class myClass = this.getClass();

        try {
            // getMethods returns only public methods, inherited ones included, so a handler must
            // be public to be registered.
            Method[] ms = myClass.getMethods();

            for (int i = 0; i < ms.length; i++) {
                String name = ms[i].getName().toUpperCase();

                if (name.startsWith("HANDLE")) {
                    // The comment handler is stored under the key "HANDLECOMMENT" with tag "!--"
                    // and skips the name rewriting below.
                    if (name.equals("HANDLECOMMENT")) {
                        tagHandlers.put(name, new CallbackDesc(this, "!--", ms[i]));

                        continue;
                    }

                    // Example: handleSLASHtd becomes "HANDLESLASHTD", then "SLASHTD" here, then
                    // "/TD" after the loops, plus "/td" when lower case is on.
                    name = name.substring(6);

                    int pos;

                    while ((pos = name.indexOf("BANG")) != -1) {
                        name = name.substring(0, pos) + '!' + name.substring(pos + 4);
                    }

                    while ((pos = name.indexOf("DASH")) != -1) {
                        name = name.substring(0, pos) + '-' + name.substring(pos + 4);
                    }

                    while ((pos = name.indexOf("HASH")) != -1) {
                        name = name.substring(0, pos) + '#' + name.substring(pos + 4);
                    }

                    while ((pos = name.indexOf("SLASH")) != -1) {
                        name = name.substring(0, pos) + '/' + name.substring(pos + 5);
                    }

                    tagHandlers.put(name, new CallbackDesc(this, name, ms[i]));

                    if (tryLowerCase) {
                        String name2 = name.toLowerCase();

                        tagHandlers.put(name2, new CallbackDesc(this, name2, ms[i]));
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only logged, so the map may be partly filled.
            System.err.println("Could not determine list of handlers");
        }
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public boolean getWorryAboutNesting() {
        return worryAboutNesting;
    }

    public void handleDefault(String text) {
        ;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWorryAboutNesting(boolean worry) {
        worryAboutNesting = worry;
    }

    public void walk(InputStream in)
              throws IOException, MalformedHTMLException, InvocationTargetException, IllegalAccessException {
        StringBuffer theText = new StringBuffer();
        int count;
        byte[]       buffer = new byte[4096];

        // Reads until read returns 0 or -1; bytes are decoded with the platform default charset.
        while ((count = in.read(buffer)) > 0) {
            theText.append(new String(buffer, 0, count));
        }

        in.close();
        walk(theText.toString());
    }

    public void walk(String theText)
              throws MalformedHTMLException, InvocationTargetException, IllegalAccessException {
        TagDesc tags      = null;
        int     lastClose = 0;
        Enumeration e = tagHandlers.keys();
        Object       key;

        while (e.hasMoreElements()) {
            key = e.nextElement();

            CallbackDesc cb = (CallbackDesc) tagHandlers.get(key);

            // Each callback receives the chain built so far and returns the new head, so all
            // handlers share one list.
            tags = cb.getTagList(theText, tags);
        }

        while (tags != null) {
            // A tag that starts inside text a handler already used is skipped. Example: if a
            // handler returned 120, a tag starting at 100 is dropped.
            if (tags.tagStart < lastClose) {
                tags = tags.next;
            }
            else {
                handleDefault(theText.substring(lastClose, tags.tagStart));

                try {
                    // The handler returns the offset where its tag ends, and the next text span
                    // starts there.
                    lastClose = tags.callback.invoke(tags);
                }
                catch (InvocationTargetException e1) {
                    // On a handler exception lastClose keeps its old value, so the next
                    // handleDefault span also covers the failed tag's text.
                    e1.getTargetException().printStackTrace();
                }

                tags = tags.next;
            }
        }

        // Passes the trailing text, or the whole text when no tag was handled.
        handleDefault(theText.substring(lastClose));
    }

    /**
     * The boolean only sets this overload apart from walk(String).
     */
    public void walk(String filename, boolean unused)
              throws FileNotFoundException, MalformedHTMLException, IOException, InvocationTargetException,
                     IllegalAccessException {
        if (!IOUtils.validateTemplateFile(filename)) {
            throw new IOException("You are not allowed to access file: " + filename);
        }

        walk(new FileInputStream(filename));
    }

    public void walk(URL url)
              throws FileNotFoundException, MalformedHTMLException, IOException, InvocationTargetException,
                     IllegalAccessException {
        if (!IOUtils.validateTemplateFile(url.toString())) {
            throw new IOException("You are not allowed to load file from: " + url.toString());
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // This static setter changes redirect handling for every HttpURLConnection in the JVM, not
        // just this connection.
        HttpURLConnection.setFollowRedirects(true);

        // Basic authentication is sent only when both the user name and the password are set.
        if ((userName != null) && (password != null)) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes()));
        }

        InputStream tin = connection.getInputStream();

        int    count;
        byte[] tdata = new byte[4096];
        StringBuffer sb = new StringBuffer();

        while ((count = tin.read(tdata)) != -1) {
            sb.append(new String(tdata, 0, count));
        }

        walk(sb.toString());
    }
}
