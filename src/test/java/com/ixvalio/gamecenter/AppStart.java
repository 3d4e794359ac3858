/*
 * Runs the app end to end under Robolectric against a StubServer on a free port, optionally with a
 * saved login. It then walks the chain of started activities: each screen is built from the intent
 * the previous one started, given four seconds of main-thread time to load its data, drawn into a
 * bitmap and written as a numbered PNG. The server is stopped in a finally block, whatever fails
 * along the way.
 */
package com.ixvalio.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvalio.gamecenter.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in backend on 127.0.0.1, points the app at it, launches the
 * manifest's LAUNCHER activity, follows the activities it starts and saves a screenshot of each screen under
 * target/screens/. With -Dlogin it starts with the saved login of the data file's first user.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one.
        StubServer server = StubServer.start(0);
        System.setProperty("gamecenter.server", server.url());
        try {
            // Any value of the login property, even an empty one, turns this on; the first entry
            // of the users array supplies uid, token and name, and the user type is always 0.
            if (System.getProperty("login") != null) {
                JsonObject user = JsonParser.parseReader(new FileReader("stubs/server/data/data.json"))
                        .getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();
                PreferencesUtil prefs = PreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
                prefs.setFirstLogin(false);
                prefs.setUID(user.get("uid").getAsInt()).setToken(user.get("token").getAsString())
                        .setUserType(0).setUserName(user.get("name").getAsString());
            }
            // The intent for the manifest's LAUNCHER activity; if it were null the loop below
            // would not run at all.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            // At most six screens; the loop ends sooner when a screen starts no activity, because
            // getNextStartedActivity then returns null.
            for (int i = 1; intent != null && i <= 6; i++) {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                Activity activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent)
                        .setup().get();
                // Gives the paused main looper time while background requests answer, so the shot
                // shows loaded data rather than a loading state.
                ServerTest.settle(4000);
                // The index keeps the order of the walk, e.g. the third screen of class X is saved
                // as 3-X.png.
                File png = new File(dir, i + "-" + cls.getSimpleName() + ".png");
                shot(activity.getWindow().getDecorView(), png);
                System.out.println("screen " + i + ": " + cls.getName() + " -> " + png.getAbsolutePath());
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private static void shot(View root, File png) throws Exception {
        // Math.max keeps each side at least 1 pixel, since Bitmap.createBitmap rejects a zero
        // width or height, which a view that was never laid out would report.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(png);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
