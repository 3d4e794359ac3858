// Stand-in for the Chromium base library inside the Crosswalk web renderer (not served by any
// registry here): keeps the data directory suffix that util/GameAssist gives the renderer.
package org.chromium.base;

public class PathUtils {

    private static String sDataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix) {
        // Only stored; nothing here reads it, whereas Chromium's PathUtils names the app's data
        // directory after this suffix.
        sDataDirectorySuffix = suffix;
    }
}
