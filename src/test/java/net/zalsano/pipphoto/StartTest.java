/*
 * Checks how the editor first looks after a photo is picked, and two pieces it draws with:
 * Blurer.fastblur and MaskableFrameLayout. The start tests go through Editor.open, measure
 * positions in an 800-unit design space scaled by root width / 800 and read pixels from the drawn
 * root. The blur and mask tests build their own bitmaps and views and need no activity.
 */
package net.zalsano.pipphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start opens the editor on the picked photo; the blur and mask rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedPhotoOpensInDefaultPipOverItsBlurredCopy() throws Exception {
        DashActivity dash = Editor.open(Editor.halvesPhoto(tmp.getRoot(), 640, 640));
        View root = dash.root_layout;
        // A root 480 px wide gives s = 0.6, putting the default pip at 64.8,84 with a size of
        // 339x312.
        float s = root.getWidth() / 800f;
        assertEquals(108 * s, dash.image_layout.getX(), 0.01);
        assertEquals(140 * s, dash.image_layout.getY(), 0.01);
        assertEquals((int) (565 * s), dash.image_layout.getWidth());
        assertEquals((int) (520 * s), dash.image_layout.getHeight());
        assertEquals(View.VISIBLE, DashActivity.pip_nav.getVisibility());

        Bitmap shot = Editor.drawn(root);
        // Row 400 lies inside the pip, which spans 140..660 in design units.
        int y = (int) (400 * s);
        // Inside the pip the photo's black/white edge is sharp ...
        assertEquals(Color.BLACK, shot.getPixel((int) (380 * s), y));
        assertEquals(Color.WHITE, shot.getPixel((int) (410 * s), y));
        // ... above the pip the blurred copy shows the same edge soft.
        int above = Color.red(shot.getPixel((int) (410 * s), 10));
        // A red value strictly between the extremes means the edge is smeared rather than hard.
        assertTrue("blurred: " + above, above > 0x20 && above < 0xf0);
        // The far left of the background, away from the edge, stays black.
        assertEquals(Color.BLACK, shot.getPixel(5, 10));
    }

    @Test
    public void unreadablePhotoClosesTheEditorWithAToast() {
        // A file URI to a path that doesn't exist.
        DashActivity dash = Editor.open(Uri.fromFile(new File(tmp.getRoot(), "missing.png")));
        assertTrue(dash.isFinishing());
        assertEquals(dash.getString(R.string.cant_get_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blurSpreadsAPixelAndKeepsSizeAndSource() {
        // One white pixel at the centre of a black 21x21 bitmap.
        Bitmap src = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        src.setPixel(10, 10, Color.WHITE);
        Bitmap out = Blurer.fastblur(RuntimeEnvironment.getApplication(), src, 2);
        assertEquals(21, out.getWidth());
        assertEquals(21, out.getHeight());
        // The source keeps its white pixel, so fastblur leaves its input unchanged.
        assertEquals(Color.WHITE, src.getPixel(10, 10));
        // 5x5 box: the white pixel is shared out over its 25 neighbours, and no farther.
        assertEquals(255 / 25, Color.red(out.getPixel(10, 10)));
        // Radius 2 reaches 2 pixels each way: 12,8 is a box corner and still gets 255/25 = 10,
        // while 13,10 is 3 away and gets 0.
        assertEquals(255 / 25, Color.red(out.getPixel(12, 8)));
        assertEquals(0, Color.red(out.getPixel(13, 10)));
        // Away from the pixel, alpha stays fully opaque.
        assertEquals(0xff, Color.alpha(out.getPixel(13, 10)));
    }

    @Test
    public void maskKeepsChildrenWhereOpaqueAndClearsThemWhereTransparent() {
        MaskableFrameLayout layout = new MaskableFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new FrameLayout.LayoutParams(-1, -1));
        // A 2x1 mask: the left pixel is set opaque white, and the right keeps the transparent fill
        // a new ARGB_8888 bitmap starts with.
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.WHITE);
        // With the mask spread over the 40x20 layout, x 5 falls under its opaque pixel and x 35
        // under its transparent one.
        layout.init(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), mask), 5);
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        // Measure and layout are run by hand because the view is in no window.
        layout.layout(0, 0, 40, 20);
        Bitmap shot = Editor.drawn(layout);
        assertEquals(Color.RED, shot.getPixel(5, 10));
        assertEquals(Color.TRANSPARENT, shot.getPixel(35, 10));
    }
}
