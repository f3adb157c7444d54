/*
 * Robolectric tests, run with native graphics, of adding emoji stickers and texts on the editor
 * screen and changing them. Each test opens a DashActivity on a 64×64 photo written to a temporary
 * folder. The helpers then drive it: click presses a view by id, sticker taps an emoji from the
 * panel, text answers the text dialog, and touch, drag and down send synthetic MotionEvents either
 * to one view or to the whole activity. Every helper that clicks ends with Editor.settle() before
 * the test reads state. answer reads ShadowDialog.getLatestDialog(), so the click that opens the
 * text dialog must come right before it.
 */
package net.zalsano.pipphoto;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.*;
import android.graphics.*;
import android.view.*;
import android.widget.*;

import com.afollestad.materialdialogs.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Stickers from the emoji panel; texts and their tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickersTextTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards; open() writes the test photo
     * there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The five categories run in one activity, so the sticker count must reach n = 1, 2, … 5.
     */
    @Test
    public void everyCategoryAddsItsTappedEmojiAsASticker() throws Exception {
        DashActivity dash = open();
        int n = 0;
        for (String cat : new String[] {"smiley", "nature", "symbols", "places", "objects"}) {
            RectF r = sticker(dash, cat).getContentRect();
            assertEquals(++n, dash.mStickers.size());
            // Index 1 of the asset listing is paired with grid position 1, the emoji that
            // sticker() taps, so the test relies on both having the same order.
            String file = "emoji/" + cat + "/" + dash.getAssets().list("emoji/" + cat)[1];
            Bitmap emoji = BitmapFactory.decodeStream(dash.getAssets().open(file));
            assertEquals(file, emoji.getPixel(48, 48), // its centre, drawn on the photo
                    Editor.drawn(dash.root_layout).getPixel((int) r.centerX(), (int) r.centerY()));
        }
    }

    @Test
    public void touchFocusesAStickerWhichMovesScalesTurnsAndDeletes() throws Exception {
        DashActivity dash = open();
        StickerView s = sticker(dash, "smiley");
        RectF r = s.getContentRect();
        // d is twice the distance from the centre to a corner: for a content rect 100 wide and
        // high, the corner is 70.7 from the centre and d is 141.4.
        float x = r.centerX(), y = r.centerY(), d = r.width() * (float) Math.sqrt(2);
        // How the editor maps window y into root_layout (not Robolectric's real offset).
        int off = dash.mStatusBarHeight + dash.mToolBarHeight + dash.ad_layout.getHeight();
        assertFalse(touch(s, ACTION_DOWN, x, y)); // unfocused: lets it through
        // Sent through the activity, the event needs window coordinates, hence y + off; it lands
        // on the sticker and focuses it.
        down(dash, x, y + off);
        assertTrue(s.isFocusable());
        click(dash, R.id.stickers_btn);
        down(dash, x, y + off);
        assertFalse(s.isFocusable()); // emoji panel open

        // The down with the panel open left the sticker unfocused, and the direct drags below need
        // it focused.
        s.setFocusable(true);
        drag(s, x, y, x + 30, y + 20);
        // r is moved in place to become the expected rect, and its corners then serve as handle
        // positions.
        r.offset(30, 20);
        assertEquals(r, s.getContentRect());
        x += 30;
        y += 20;
        // Control handle to straight below the centre at twice the distance: x2, turned 45 degrees.
        drag(s, r.right, r.bottom, x, y + d);
        // Scaled ×2, a content 100 wide is 200 wide, and turned 45 degrees its axis-aligned bounds
        // are 200·√2 = 282.8 wide, which equals 2d.
        assertEquals(2 * d, s.getContentRect().width(), 0.01);
        // The delete handle sits at the corner opposite the control handle, so after the turn it
        // lies at distance d straight above the centre; a drag to the same point is a tap.
        drag(s, x, y - d, x, y - d); // tap the delete handle, now straight above
        assertEquals(-1, dash.root_layout.indexOfChild(s));
        assertFalse(dash.mStickers.contains(s));
    }

    @Test
    public void enteredTextIsSelectedOnThePhotoUpToTenTexts() throws Exception {
        DashActivity dash = open();
        TextView t = text(dash, "Hi");
        assertEquals("Hi", t.getText().toString());
        assertSame(dash.root_layout, t.getParent());
        assertNotNull(t.getBackground());
        // Nine more texts make ten in all; the first one losing its background shows the selection
        // has moved off it.
        for (int i = 2; i <= 10; i++) {
            text(dash, "T" + i);
        }
        assertNull(t.getBackground());
        // An eleventh press of text_btn must open no dialog, so the latest dialog stays the same
        // object.
        Dialog last = ShadowDialog.getLatestDialog();
        click(dash, R.id.text_btn);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void textToolsChangeTheSelectedText() throws Exception {
        DashActivity dash = open();
        TextView one = text(dash, "One");
        text(dash, "Two");
        // A tap at the text's own (1, 1) selects "One" again after "Two" took the selection.
        drag(one, 1, 1, 1, 1);
        assertSame(one, DashActivity.current_text);
        click(dash, R.id.text_type_btn);
        answer("Uno", "One");
        click(dash, R.id.text_color_btn);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touch(square, ACTION_DOWN, square.getWidth(), 0); // full saturation: white to red
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One plus press and two minus presses must together change the size by −3.
        float size = one.getTextSize();
        click(dash, R.id.text_plus_btn);
        click(dash, R.id.text_minus_btn);
        click(dash, R.id.text_minus_btn);
        click(dash, R.id.text_font_btn);
        dash.fonts_board.getChildAt(1).performClick();
        // The checks below run only after every tool has been used, so a later tool must not undo
        // an earlier one.
        click(dash, R.id.text_remove_btn);

        assertEquals("Uno", one.getText().toString());
        assertEquals(size - 3, one.getTextSize(), 0.01);
        assertEquals(Color.RED, one.getCurrentTextColor());
        // assertSame demands the very same Typeface object, not merely an equal one.
        assertSame(Typeface.createFromAsset(dash.getAssets(), "fonts/" + dash.fonts_list[1]), one.getTypeface());
        // Remove is expected to hide the text as GONE, not detach it from root_layout.
        assertEquals(View.GONE, one.getVisibility());
    }

    private DashActivity open() throws Exception {
        return Editor.open(Editor.halvesPhoto(tmp.getRoot(), 64, 64));
    }

    private static void click(DashActivity dash, int id) {
        dash.findViewById(id).performClick();
        Editor.settle();
    }

    /** Taps the second emoji of the category's grid. */
    private static StickerView sticker(DashActivity dash, String cat) throws Exception {
        click(dash, R.id.stickers_btn);
        // The ids are looked up by reflection from the field name; a category with no such field
        // throws NoSuchFieldException, which the test passes on.
        click(dash, R.id.class.getField(cat + "_emoji_btn").getInt(null));
        GridView grid = dash.findViewById(R.id.class.getField(cat + "_emojis_grid").getInt(null));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Editor.settle();
        // Returns the last sticker in the list, so the new sticker must be appended at the end.
        return dash.mStickers.get(dash.mStickers.size() - 1);
    }

    private static TextView text(DashActivity dash, String s) {
        click(dash, R.id.text_btn);
        // A new text's dialog starts empty, so shown is "" and OK starts disabled.
        answer(s, "");
        return DashActivity.current_text;
    }

    /** Answers the text dialog showing `shown`; it refuses empty text by disabling OK. */
    private static void answer(String s, String shown) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        View ok = d.getActionButton(DialogAction.POSITIVE);
        assertEquals(shown, d.getInputEditText().getText().toString());
        // OK is enabled exactly when the prefilled text is non-empty.
        assertEquals(!shown.isEmpty(), ok.isEnabled());
        d.getInputEditText().setText(s);
        ok.performClick();
        Editor.settle();
    }

    private static boolean touch(View v, int action, float x, float y) {
        // MotionEvent.obtain takes down time and event time (both 0), then action, x, y and meta
        // state 0; the result is whether the view consumed the event.
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void drag(View v, float x, float y, float toX, float toY) {
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_MOVE, toX, toY);
        touch(v, ACTION_UP, toX, toY);
    }

    private static void down(DashActivity dash, float x, float y) {
        // Activity.dispatchTouchEvent routes the event through the window, unlike touch(), which
        // goes to one view in its own coordinates.
        dash.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, x, y, 0));
    }
}
