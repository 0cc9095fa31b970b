package com.lorlatro.money.calculators;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 Utilities for connecting to URLs.

 */

public class ConnectUtils {


    /**
     Get specified file from specified machine.
     Method: GET
     Fields: none
     */
    public static byte[] getURL(String fullURL)
            throws IOException, MalformedURLException {
        // Get the page
        URL theURL = new URL(fullURL);

        // The cast assumes an http or https URL; any other scheme throws ClassCastException.
        HttpURLConnection con =
                (HttpURLConnection) theURL.openConnection();

        // This call sends the request. For error statuses, getInputStream below throws
        // IOException.
        int responseCode = con.getResponseCode();
        String responseMsg = con.getResponseMessage();
        System.out.println("Response = " + responseCode + " " + responseMsg);
        // getContentLength is -1 when the header is absent.
        int len = con.getContentLength();
        System.out.println("Content-Length: " + len);
        // Contact the web site and get the content
        InputStream input =	con.getInputStream();

        byte[] pagebuf = getURLFile(input);
        input.close();

        con = null;

        // This throws when fewer bytes arrived than Content-Length announced. With an unknown
        // length (-1) it never fires.
        if (pagebuf.length < len) throw new IOException();

        return pagebuf;
    }

    /**
     * Reads until end of stream and leaves the stream open for the caller to close. Every chunk
     * reallocates the buffer and copies all earlier bytes. An empty stream yields a zero-length
     * array.
     */
    static byte[] getURLFile(InputStream stream)
            throws IOException
    {
        // Create the destination buffer
        byte[] buffer = new byte[0];

        // Create the temp buffer
        final int READSIZE = 1024*4;
        byte[] chunk = new byte[READSIZE];
        int count;
        while(true) {
            // Read the next chunk of data
            count = stream.read(chunk);

            // If we got some data
            if (count >= 0) {
                // Create a new buffer large enough for the data we have
                // so far plus what we just read
                byte[] grown = new byte[buffer.length + count];
                // Copy into it the data we already have
                System.arraycopy(buffer, 0, grown, 0, buffer.length);
                // Copy into it the data we just read in
                System.arraycopy(chunk, 0, grown, buffer.length, count);
                // Now replace the original buffer, which is too small,
                // with a new version that is the right size
                buffer = grown;
            } else {
                // The end of the file is reached
                break;
            }
        }
        return buffer;
    }
}
