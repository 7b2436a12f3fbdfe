/*
 * Classifies the running operating system from the os.name property.
 */
package com.sf.isort.upgrade.utils.os;

public class OSInfo {

    public static EPlatform getOSname() {
        String os = System.getProperty("os.name");
        // Matches only by prefix, so "Linux" maps to Linux and any name with no known prefix maps
        // to Others.
        return os.startsWith("Windows") ? EPlatform.Windows : os.startsWith("Linux") ? EPlatform.Linux
                : os.startsWith("Mac") ? EPlatform.Mac_OS : EPlatform.Others;
    }
}
