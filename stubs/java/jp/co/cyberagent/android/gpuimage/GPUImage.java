/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage). The served library renders with
 * OpenGL ES 2.0, which Robolectric lacks (its constructor throws), so this one works on the CPU.
 * It keeps only the members PipPhoto calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    /** The source bitmap; it is only read, never changed. */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /** The filter to apply; null means none (identity). */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter != null ? filter : new GPUImageFilter();
    }

    /**
     * Returns a new ARGB_8888 bitmap of the image's size with the filter applied to every pixel,
     * or null when no image is set. The source bitmap stays unchanged.
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        filter.apply(pixels);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
