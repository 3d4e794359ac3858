/*
 * Fetches a 3 MB file from a local NanoHTTPD with DownLoadUtil and checks the listener's calls,
 * the progress counts and the saved bytes, both straight through and after a pause and a second
 * start. setUp writes the random content into a served folder, builds the util towards a separate
 * folder and installs a listener that logs each call with the number of progress calls before it.
 * runUntilStopped starts the util and blocks on a fresh latch until end or pause arrives. The
 * calls and progress lists are shared between the listener's thread and the test and are guarded
 * by the calls list's monitor.
 */
package com.ixvalio.gamecenter.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** BadoService fetches the Crosswalk zip with DownLoadUtil, pausing it while the app is in front. */
public class DownLoadUtilTest {

    /**
     * 3 × 1024 × 1024 + 17 = 3,145,745 bytes, so any split of the file by a power-of-two size
     * leaves a short last piece.
     */
    private static final int LENGTH = 3 * 1024 * 1024 + 17;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NanoHTTPD server;
    /**
     * Filled in setUp from a fixed seed, so every run serves the same bytes.
     */
    private byte[] content = new byte[LENGTH];
    private String url;
    private File out;

    /** the listener's calls in order; pauses the download at its first progress when asked */
    private final List<String> calls = new ArrayList<String>();
    private final List<Integer> progress = new ArrayList<Integer>();
    /**
     * The listener reads and clears this flag off the test thread, since the test only waits on a
     * latch, hence volatile.
     */
    private volatile boolean pauseAtFirstProgress;
    /**
     * Recreated by each runUntilStopped; a latch that has reached zero cannot be reused for a
     * second run.
     */
    private CountDownLatch stopped;
    private DownLoadUtil util;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(content);
        File site = folder.newFolder("site");
        Files.write(new File(site, "libxwalkcore.zip").toPath(), content);
        // Port 0 lets the system pick a free port, which getListeningPort then reports for the
        // URL.
        server = new NanoHTTPD(0, site);
        url = "http://localhost:" + server.getListeningPort() + "/libxwalkcore.zip";
        File dir = new File(folder.getRoot(), "ixvalio");
        out = new File(dir, "libxwalkcore.zip");
        // The folder is passed with a trailing separator and the name separately; the file is then
        // expected at dir/libxwalkcore.zip, which is out.
        util = new DownLoadUtil(2, dir.getPath() + File.separator, "libxwalkcore.zip", url, null);
        util.setOnDownloadListener(new DownLoadUtil.OnDownloadListener() {
            @Override
            public void downloadStart(int length) {
                record("start " + length);
            }

            @Override
            public void downloadProgress(int current) {
                // Guarded by the same monitor as record, so the "@n" count that record reads never
                // sees a half-added entry.
                synchronized (calls) {
                    progress.add(current);
                }
                if (pauseAtFirstProgress) {
                    // Cleared before pausing so that only the first progress call pauses; a later
                    // run's progress passes through.
                    pauseAtFirstProgress = false;
                    util.pause();
                }
            }

            @Override
            public void downloadEnd() {
                record("end");
                // end and pause each release the latch once, and either one ends runUntilStopped.
                stopped.countDown();
            }

            @Override
            public void downloadPause() {
                record("pause");
                stopped.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void record(String call) {
        synchronized (calls) {
            // Tags each call with how many progress calls came before it, for example "start
            // 3145745 @0" for a start before any progress.
            calls.add(call + " @" + progress.size());
        }
    }

    private void runUntilStopped() throws InterruptedException {
        stopped = new CountDownLatch(1);
        util.start();
        // A download that neither ends nor pauses within 30 s fails with this message instead of
        // hanging the test.
        assertTrue("no end or pause", stopped.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsTheFileWithTheListenerCallsInOrder() throws Exception {
        runUntilStopped();

        assertEquals("start " + LENGTH + " @0", calls.get(0));
        assertEquals("end @" + progress.size(), calls.get(1));
        // Exactly two calls: no pause and no second start in a plain run.
        assertEquals(2, calls.size());
        assertIncreasingTo(progress, LENGTH);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void startAfterPauseFinishesTheSameFile() throws Exception {
        pauseAtFirstProgress = true;
        runUntilStopped();
        // The last count reported before the pause, which must still be short of the full length.
        int atPause = progress.get(progress.size() - 1);
        assertTrue(calls.get(1), calls.get(1).startsWith("pause"));
        assertTrue(atPause < LENGTH);

        // The second start uses a new latch; the listener does not pause again, because the flag
        // was cleared.
        runUntilStopped();

        // The second start reports the full length again and carries the same progress count as
        // the pause, so no progress arrived between the pause and the restart.
        assertEquals("start " + LENGTH + " @" + calls.get(1).split("@")[1], calls.get(2));
        assertTrue(calls.get(3), calls.get(3).startsWith("end"));
        // resumed: the count goes on from where it paused instead of starting over
        assertIncreasingTo(progress, LENGTH);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
    }

    /**
     * Checks that the values rise strictly and end at last; in the resume test the list spans both
     * runs, so a count that restarted from zero would fail here, and an empty list throws at the
     * final get.
     */
    private static void assertIncreasingTo(List<Integer> values, int last) {
        for (int i = 1; i < values.size(); i++) {
            assertTrue(values.get(i - 1) + " then " + values.get(i), values.get(i) > values.get(i - 1));
        }
        assertEquals(last, (int) values.get(values.size() - 1));
    }
}
