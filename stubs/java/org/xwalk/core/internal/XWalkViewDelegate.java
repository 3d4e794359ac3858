// Stand-in for the Crosswalk web renderer (org.xwalk.core, not served by any registry here):
// util/GameAssist marks the downloaded renderer library as loaded by setting sLibraryLoaded
// through reflection.
package org.xwalk.core.internal;

public class XWalkViewDelegate {

    private static boolean sLibraryLoaded;
}
