/*
 * Classifies the OS and CPU architecture once, at class load, from JNA's Platform values. Anything
 * not Windows or macOS counts as LINUX, and any unmatched architecture as OTHER.
 */
package com.solnetro.utils.configuration;

import com.sun.jna.Platform;

public class OSDetector {

    public enum OsType { WINDOWS, MAC_OS, LINUX }

    public enum OsArchitecture { X86_64, ARM64, OTHER }

    private static final OsType osType = Platform.isWindows() ? OsType.WINDOWS : Platform.isMac() ? OsType.MAC_OS : OsType.LINUX;

    private static final OsArchitecture osArchitecture = "aarch64".equals(Platform.ARCH) ? OsArchitecture.ARM64
            : "x86-64".equals(Platform.ARCH) ? OsArchitecture.X86_64 : OsArchitecture.OTHER;

    public static OsType getOsType() {
        return osType;
    }

    public static OsArchitecture getOsArchitecture() {
        return osArchitecture;
    }
}
