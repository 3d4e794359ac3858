// Stand-in for the Chromium base library inside the Crosswalk web renderer (not served by any
// registry here): the failure to start the renderer's native library.
package org.chromium.base.library_loader;

/**
 * Carries no error code, unlike Chromium's, which is built with one and returns it from
 * getErrorCode.
 */
public class ProcessInitException extends Exception {
}
