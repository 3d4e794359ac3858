/*
 * Checks that NanoHTTPD serves a file from its root folder over HTTP, ignoring a query string on
 * the path, and refuses connections once stop() has been called. A page is written, fetched
 * through the listening port and compared, then fetched again after the stop.
 */
package com.ixvalio.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

/** GameBase plays a downloaded game from its folder through NanoHTTPD, as index.html with a query. */
public class NanoHTTPDTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servesTheFolderUntilStopped() throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "index.html").toPath(), "<p>game</p>".getBytes("UTF-8"));
        // Port 0 asks for any free port; the URL is built from the port actually bound.
        NanoHTTPD server = new NanoHTTPD(0, root);
        // The query string must not affect the file lookup: index.html is served as written.
        String page = "http://localhost:" + server.getListeningPort() + "/index.html?uid=1&gid=2&isOffline=1";

        InputStream in = new URL(page).openStream();
        // The delimiter \A matches only at the start of input, so next() returns the whole body as
        // one token.
        assertEquals("<p>game</p>", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();

        server.stop();
        // Either a refused connection or any other I/O failure counts as stopped; only a
        // successful open fails the test.
        try {
            new URL(page).openStream().close();
            fail("served after stop()");
        } catch (ConnectException expected) {
        } catch (IOException alsoStopped) {
        }
    }
}
