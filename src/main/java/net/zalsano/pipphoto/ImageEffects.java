package net.zalsano.pipphoto;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Whole-bitmap transforms for the image tools.
 */
public class ImageEffects {

    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    /**
     * Returns a new bitmap: FLIP_VERTICAL turns it upside down, FLIP_HORIZONTAL mirrors it left to
     * right.
     */
    public static Bitmap flip(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        if (type == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
