/*
 * Checks that DownloadManagerPro reads one row of the system DownloadManager as bytes so far,
 * total size and status. Under Robolectric, a request is enqueued, its shadow row is given fixed
 * values, and the three ints returned for its id are compared in that order.
 */
package com.ixvalio.gamecenter.download;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** util.DownloadUtil reports the more-apps downloads' progress from getBytesAndStatus. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerProTest {

    @Test
    public void readsBytesTotalAndStatusOfTheRow() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/app.apk")));
        // The shadow of the stored request is where Robolectric keeps the row values that a query
        // returns.
        ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(manager).getRequest(id));
        row.setBytesSoFar(300);
        row.setTotalSize(1200);
        row.setStatus(DownloadManager.STATUS_RUNNING);

        // The result is {bytes so far, total, status}; here {300, 1200, STATUS_RUNNING}.
        int[] bytesAndStatus = new DownloadManagerPro(manager).getBytesAndStatus(id);

        assertArrayEquals(new int[] {300, 1200, DownloadManager.STATUS_RUNNING}, bytesAndStatus);
    }
}
