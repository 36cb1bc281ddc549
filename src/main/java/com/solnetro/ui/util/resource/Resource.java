/*
 * Looks up classpath resources by name, either as a URL or as its string form, and throws an
 * unchecked exception when a name does not resolve.
 */
package com.solnetro.ui.util.resource;

import java.net.URL;

public class Resource {

    public static String getUrlAsString(String fileName) throws RuntimeException {

        return getResourceURI(fileName).toString();
    }

    public static URL getResourceURI(String fileName) throws RuntimeException {
        // The prefix makes getResource resolve from the classpath root instead of this class's
        // package, so "images/a.png" becomes "/images/a.png"; a null name throws
        // NullPointerException here.
        if (!fileName.startsWith("/")) fileName = "/" + fileName;
        URL url = Resource.class.getResource(fileName);
        // A null URL means no resource has that name, and the message shows the name after the
        // prefix was added.
        if (url == null)
            throw new RuntimeException("File not found with name: " + fileName);
        return url;
    }


}
