/*
 * Draws views into 200 by 200 bitmaps and reads pixel alpha. ShadeView is expected to cover
 * everything with a shade of alpha 0xB3 except a clear hole where the shape set last lies. A
 * BadoTextView must keep its own border radius after another one is made. ShareView.show must
 * return within 3 seconds while its game icon request hangs.
 */
package com.ixvalio.gamecenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ixvalio.gamecenter.R;
import com.ixvalio.gamecenter.data.DataManager;
import com.ixvalio.gamecenter.data.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadeViewTest {

    /**
     * Measures at exactly 200 by 200 and lays out before drawing; without this the view has zero
     * size and paints nothing.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theShapeSetLastIsTheHole() {
        ShadeView shade = new ShadeView(RuntimeEnvironment.getApplication(), null);
        // As PkGuide3Window does: the rectangle first (shown without showShade), then the circle.
        shade.setRectangle(10, 10, 60, 60);
        Bitmap rectangle = draw(shade);
        // (35,35) falls inside the rectangle set at 10,10,60,60 and shows clear; (150,150) is
        // outside it and shaded.
        assertEquals(0, Color.alpha(rectangle.getPixel(35, 35)));
        assertEquals(0xB3, Color.alpha(rectangle.getPixel(150, 150)));

        // The circle is centred at (150,150) with radius 30, so that point is clear afterwards
        // while (35,35) is shaded again: the rectangle's hole does not remain.
        shade.setCircle(150, 150, 30);
        shade.showShade();
        Bitmap circle = draw(shade);
        assertEquals(0, Color.alpha(circle.getPixel(150, 150)));
        assertEquals(0xB3, Color.alpha(circle.getPixel(35, 35)));
    }

    @Test
    public void eachBadoTextViewKeepsItsOwnBorder() {
        BadoTextView square = bado("0dp");
        bado("100dp"); // a round one made after it
        // A corner pixel stays opaque only if the square view still has radius 0; this fails if
        // the 100dp radius made later is kept in state shared by all instances.
        assertEquals(0xFF, Color.alpha(draw(square).getPixel(1, 1)));
    }

    /**
     * Builds a BadoTextView whose only attribute is bordRadius.
     */
    private static BadoTextView bado(String radius) {
        return new BadoTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.bordRadius, radius).build());
    }

    @Test
    public void theSharePanelDoesNotWaitForTheGameIcon() throws Exception {
        // a server that takes the icon request and never answers
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            GameData game = new GameData();
            game.setId(901);
            game.setGiconUrl("http://127.0.0.1:" + silent.getLocalPort() + "/icon.png");
            // Stores the game, with its icon URL pointing at the silent server, under the same id
            // that is given to the panel's mGid.
            DataManager.Instance().putGameData("share", 901, game);
            ShareView panel = new ShareView(Robolectric.buildActivity(Activity.class).setup().get(), null);
            panel.mGid = 901;
            long start = System.currentTimeMillis();
            panel.show();
            // Under 3000 ms means show did not wait on the calling thread for the icon download.
            assertTrue(System.currentTimeMillis() - start < 3000);
            assertEquals(View.VISIBLE, panel.getVisibility());
        } finally {
            // Closed in finally so that the port is freed even when an assertion fails.
            silent.close();
        }
    }
}
