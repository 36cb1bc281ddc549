/*
 * Loads each native library path at most once, under the class lock. The resource lookup picks the
 * route: with no resource it uses the system library path, a file URL loads in place, and any
 * other URL (such as a jar entry) is copied to a temp file first because System.load needs a real
 * file path.
 */
package com.solnetro.core.util;

import com.solnetro.utils.configuration.OSDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the native library "lib/&lt;area&gt;/&lt;name&gt;" from the classpath resource
 * /lib/&lt;area&gt;/System.mapLibraryName(name), or else from java.library.path. A library that can't
 * be loaded is logged, so the class needing it still initialises.
 */
public class LibraryLoader {
    private static final Logger logger = LoggerFactory.getLogger(LibraryLoader.class);
    private static final Set<String> loadedPaths = new HashSet<>();
    /**
     * Only appears in log messages; setCurrentOS replaces the detected value.
     */
    private static OSDetector.OsType currentOS = OSDetector.getOsType();

    public static void setCurrentOS(OSDetector.OsType osType) {
        currentOS = osType;
    }

    public static synchronized void loadLibrary(String path) {
        // add returns false for a repeat, so each path is tried only once, even when that attempt
        // failed.
        if (!loadedPaths.add(path)) {
            return;
        }
        // For "lib/audio/opus" the name is "opus" and the resource is "/lib/audio/libopus.so" on
        // Linux; with no slash, slash is -1 and the resource sits at the classpath root.
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        String mappedName = System.mapLibraryName(name);
        try {
            URL url = LibraryLoader.class.getResource("/" + path.substring(0, slash + 1) + mappedName);
            if (url == null) {
                System.loadLibrary(name);
            } else if ("file".equals(url.getProtocol())) {
                System.load(new File(url.toURI()).getAbsolutePath());
            } else {
                Path file = Files.createTempFile(name, mappedName);
                // The temp copy is removed when the JVM exits normally.
                file.toFile().deleteOnExit();
                try (InputStream in = url.openStream()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                System.load(file.toAbsolutePath().toString());
            }
            logger.info("Loaded native library {} ({})", path, currentOS);
        } catch (UnsatisfiedLinkError | Exception e) {
            logger.error("Could not load native library {} ({})", path, currentOS, e);
        }
    }
}
