package com.ixvalio.gamecenter.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadeViewTest {

    private static Bitmap draw(ShadeView view) {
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
        assertEquals(0, Color.alpha(rectangle.getPixel(35, 35)));
        assertEquals(0xB3, Color.alpha(rectangle.getPixel(150, 150)));

        shade.setCircle(150, 150, 30);
        shade.showShade();
        Bitmap circle = draw(shade);
        assertEquals(0, Color.alpha(circle.getPixel(150, 150)));
        assertEquals(0xB3, Color.alpha(circle.getPixel(35, 35)));
    }
}
