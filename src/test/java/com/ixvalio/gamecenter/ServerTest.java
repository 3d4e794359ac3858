/*
 * Gives each test a clean start: before it, the PreferencesUtil singleton is cleared and
 * initialised again and a fresh StubServer is started, its address published in the
 * gamecenter.server system property; after it, both servers are stopped and the property is
 * cleared. The helpers change what the app sees (a server with one fixed reply, a saved login, the
 * network) and drive Robolectric's main looper in small steps with short real sleeps, so that
 * replies arriving on background threads get delivered. next combines this waiting with building
 * the activity a screen has started.
 */
package com.ixvalio.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvalio.gamecenter.util.PreferencesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in backend: a fresh server for each test, the app
 * pointed at it, and waiting for the app's background requests to answer on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Started anew for each test; subclasses use it directly, for example its url for their own
     * requests.
     */
    protected StubServer server;
    /**
     * Only set once everyRequestAnswered has run; stopServer stops it when present.
     */
    private HttpServer oneReply;

    @Before
    public void startServer() throws Exception {
        // a fresh process: PreferencesUtil's instance would keep an earlier test's preferences
        Field instance = PreferencesUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Creates the singleton again for the current application, after the reflective reset
        // above.
        PreferencesUtil.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        System.setProperty("gamecenter.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        if (oneReply != null) {
            oneReply.stop(0);
        }
        // Cleared so that the address of a stopped server cannot carry over into the next test.
        System.clearProperty("gamecenter.server");
    }

    /** the app pointed at a server that gives every request this reply, as a backend in trouble may */
    protected void everyRequestAnswered(final String reply) throws IOException {
        oneReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        oneReply.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream request = ex.getRequestBody();
                // The request body is read to its end before the reply is sent, whatever it holds.
                while (request.read() != -1) {
                }
                byte[] body = reply.getBytes("UTF-8");
                // The byte length of the UTF-8 body is sent as the content length, since one
                // character may take several bytes.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        oneReply.start();
        // Replaces the StubServer's address, so from here on every request the app makes reaches
        // this server instead.
        System.setProperty("gamecenter.server", "http://127.0.0.1:" + oneReply.getAddress().getPort());
    }

    /** the saved login of a user of the data file, as the launcher finds it after a sign-in */
    protected static void savedLogin(int uid, String token, String name) {
        PreferencesUtil prefs = PreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFirstLogin(false);
        prefs.setUID(uid).setToken(token).setUserType(0).setUserName(name);
    }

    /** the device's network: none (null) or the one given */
    protected static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves the device with no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** the device on Wi-Fi, where a game also downloads */
    protected static void onWifi() {
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** runs the main thread (clock included) for ms while the app's requests answer */
    public static void settle(long ms) throws InterruptedException {
        // Each pass advances the main looper's clock by 50 ms and sleeps 20 ms of real time for
        // background threads; settle(4000) thus makes at most 200 passes, moving the looper clock
        // by up to 10 s.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** runs the main thread until the condition holds; fails after 10 s */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that is already true returns at once;
        // the 10 s deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** the activity that from started (waiting for it), created and shown as Android would */
    protected static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back out.
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so each started screen is
                // seen only once.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0].getComponent());
        org.junit.Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // setup runs create, start and resume on the new activity, which receives the intent it
        // was started with.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }
}
