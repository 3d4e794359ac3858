// Stand-in for the Chromium base library inside the Crosswalk web renderer (not served by any
// registry here): the loader of the renderer's native library, one per process. util/GameAssist
// loads the library itself and sets mLoaded through reflection.
package org.chromium.base.library_loader;

public class LibraryLoader {

    private static LibraryLoader sInstance;

    private boolean mLoaded;

    /**
     * processType is not used and nothing is thrown, while Chromium's loader throws
     * ProcessInitException when asked again for a different process type.
     */
    public static synchronized LibraryLoader get(int processType) throws ProcessInitException {
        if (sInstance == null) {
            sInstance = new LibraryLoader();
        }
        return sInstance;
    }
}
