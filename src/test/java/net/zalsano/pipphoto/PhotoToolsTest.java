/*
 * Exercises the editor's tools on quarter() images, 640x640 bitmaps whose top-left quarter has its
 * own colour. Each test asserts on the bitmap behind image_view, the photo in the pip, and the one
 * behind back_view, the background. open() saves the bitmap and goes through Editor.open; click()
 * presses a view and settles the main looper, so animations and posted work finish before the next
 * check. Pixels are compared with getPixel or sameAs, and assertSame shows a tool left the other
 * view's bitmap object untouched.
 */
package net.zalsano.pipphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Effects, blur, flip, change image and reset, read from the shown bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 640x640: the top-left quarter in corner, the rest in rest. */
    private static Bitmap quarter(int corner, int rest) {
        // Fills the whole bitmap with rest, then writes a 320x320 block of corner at 0,0 with
        // stride 320, covering exactly the top-left quarter.
        Bitmap bmp = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(rest);
        int[] px = new int[320 * 320];
        Arrays.fill(px, corner);
        bmp.setPixels(px, 0, 320, 0, 0, 320, 320);
        return bmp;
    }

    private DashActivity open(Bitmap photo) throws Exception {
        return Editor.open(Editor.photo(tmp.getRoot(), photo));
    }

    private static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static void click(DashActivity dash, int id) {
        dash.findViewById(id).performClick();
        // Settling after each click lets panel animations and posted work finish before the test
        // reads views.
        Editor.settle();
    }

    @Test
    public void filterChangesThePhotoInForeModeAndTheBackgroundInBackMode() throws Exception {
        DashActivity dash = open(quarter(Color.WHITE, Color.BLACK));
        click(dash, R.id.effects_btn);
        // The board lists three filters; in fore mode a filter changes only the photo, so the
        // background stays the same bitmap object.
        assertEquals(3, dash.effects_board.getChildCount());
        Bitmap back = shown(dash.back_view);
        dash.effects_board.getChildAt(1).performClick(); // 02_invert
        Editor.settle();
        // Inverting white-on-black gives black-on-white, pixel for pixel.
        assertTrue(shown(dash.image_view).sameAs(quarter(Color.BLACK, Color.WHITE)));
        assertSame(back, shown(dash.back_view));

        Bitmap photo = shown(dash.image_view);
        // effects_back_btn switches to back mode, where a filter applies to the background and the
        // photo keeps its bitmap object.
        click(dash, R.id.effects_back_btn);
        dash.effects_board.getChildAt(0).performClick(); // 01_warm
        Editor.settle();
        // The background is built at half size, so the white corner covers 0..160: 40,40 lies in
        // it and 280,280 in black, and each shows the warm filter's output for that colour.
        assertEquals(Color.rgb(255, 255, 224), shown(dash.back_view).getPixel(40, 40));
        assertEquals(Color.rgb(32, 0, 0), shown(dash.back_view).getPixel(280, 280));
        assertSame(photo, shown(dash.image_view));
    }

    @Test
    public void releasingTheBlurBarReblursTheBackgroundAtItsRadius() throws Exception {
        Bitmap photo = quarter(Color.WHITE, Color.BLACK);
        DashActivity dash = open(photo);
        // The background is made from the photo scaled to 320x320, so the expected result blurs
        // that same half-size copy.
        Bitmap half = Bitmap.createScaledBitmap(photo, 320, 320, true);
        click(dash, R.id.blur_btn);
        // Above and below the start (5); progress 0 blurs with radius 1.
        for (int[] pr : new int[][] {{12, 12}, {0, 1}}) {
            // Each pair gives the progress to set and the radius expected for it.
            dash.blur_seek.setProgress(pr[0]);
            // Setting progress alone doesn't reblur; the listener's stop-tracking call does, so
            // the test calls it directly with a null bar.
            shadowOf(dash.blur_seek).getOnSeekBarChangeListener().onStopTrackingTouch(null);
            assertTrue("radius " + pr[1], shown(dash.back_view).sameAs(
                    Blurer.fastblur(RuntimeEnvironment.getApplication(), half, pr[1])));
        }
    }

    @Test
    public void flipsMoveTheCornerInPhotoAndBackground() throws Exception {
        DashActivity dash = open(quarter(Color.WHITE, Color.BLACK));
        // The flip buttons sit in the image config panel, which has to open first.
        click(dash, R.id.image_config_btn);
        click(dash, R.id.flip_h_btn);
        // A horizontal flip moves the white corner from top-left to top-right: 160,160 turns black
        // and 480,160 white; in the 320-wide background it now spans x 160..320, so 240,80 is
        // white.
        assertEquals(Color.BLACK, shown(dash.image_view).getPixel(160, 160));
        assertEquals(Color.WHITE, shown(dash.image_view).getPixel(480, 160));
        assertEquals(Color.WHITE, shown(dash.back_view).getPixel(240, 80));
        // A vertical flip then moves it to bottom-right: 480,480 is white, and in the background
        // 240,240 is white while 240,80 turns black.
        click(dash, R.id.flip_v_btn);
        assertEquals(Color.BLACK, shown(dash.image_view).getPixel(480, 160));
        assertEquals(Color.WHITE, shown(dash.image_view).getPixel(480, 480));
        assertEquals(Color.BLACK, shown(dash.back_view).getPixel(240, 80));
        assertEquals(Color.WHITE, shown(dash.back_view).getPixel(240, 240));
        // A back-mode filter starts from the flipped background too.
        click(dash, R.id.effects_btn);
        click(dash, R.id.effects_back_btn);
        dash.effects_board.getChildAt(1).performClick(); // 02_invert
        Editor.settle();
        // Inverting the twice-flipped background turns its white bottom-right corner black and the
        // black top-left white.
        assertEquals(Color.BLACK, shown(dash.back_view).getPixel(240, 240));
        assertEquals(Color.WHITE, shown(dash.back_view).getPixel(80, 80));
    }

    /**
     * Opens the change-image dialog, chooses list row item and answers the gallery pick it starts
     * with photo; row 0 replaces the photo and row 1 the background.
     */
    private static void change(DashActivity dash, int item, Uri photo) {
        click(dash, R.id.change_image_btn);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item click directly, with the row index as both position and id.
        d.onItemClick(d.getListView(), null, item, item);
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        shadowOf(dash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Editor.settle();
    }

    @Test
    public void changeImageReplacesTheBackgroundOnlyOrThePhotoInTheCurrentPip() throws Exception {
        DashActivity dash = open(quarter(Color.WHITE, Color.BLACK));
        // Selects the second pip, so the later photo change must keep that pip's frame.
        DashActivity.pip_layout.getChildAt(1).performClick(); // pip2: 600x600 at 100,100
        Editor.settle();
        Bitmap photo = shown(dash.image_view);
        // Row 1 replaces only the background: the photo keeps its bitmap object and the background
        // turns red throughout.
        change(dash, 1, Editor.photo(tmp.getRoot(), quarter(Color.RED, Color.RED)));
        assertSame(photo, shown(dash.image_view));
        assertEquals(Color.RED, shown(dash.back_view).getPixel(40, 40));
        assertEquals(Color.RED, shown(dash.back_view).getPixel(280, 280));

        Bitmap back = shown(dash.back_view);
        // Row 0 replaces the photo with the new picture and keeps the background object from the
        // step before.
        change(dash, 0, Editor.photo(tmp.getRoot(), quarter(Color.BLUE, Color.GREEN)));
        assertTrue(shown(dash.image_view).sameAs(quarter(Color.BLUE, Color.GREEN)));
        assertSame(back, shown(dash.back_view));
        // Positions are in an 800-unit design space scaled by root width / 800; a root 400 px wide
        // gives s = 0.5, x = 50 and a 300x300 frame.
        float s = dash.root_layout.getWidth() / 800f;
        assertEquals(100 * s, dash.image_layout.getX(), 0.01);
        assertEquals((int) (600 * s), dash.image_layout.getWidth());
        assertEquals((int) (600 * s), dash.image_layout.getHeight());
    }

    @Test
    public void resetBringsBackTheUnfilteredUnflippedPhoto() throws Exception {
        // Invert, then flip, so the shown photo differs; reset from the menu then restores a
        // bitmap equal pixel for pixel to the original.
        Bitmap photo = quarter(Color.WHITE, Color.BLACK);
        DashActivity dash = open(photo);
        click(dash, R.id.effects_btn);
        dash.effects_board.getChildAt(1).performClick();
        click(dash, R.id.image_config_btn);
        click(dash, R.id.flip_h_btn);
        assertTrue(!shown(dash.image_view).sameAs(photo));
        shadowOf(dash).clickMenuItem(R.id.reset_image_btn);
        Editor.settle();
        assertTrue(shown(dash.image_view).sameAs(photo));
    }
}
