/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage). The served library renders with
 * OpenGL ES 2.0, which Robolectric lacks (its constructor throws), so this one works on the CPU.
 * GPUImageFilter is the base filter: it leaves every pixel as it is (identity).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    /** Filters ARGB pixels in place; the base filter changes nothing. */
    void apply(int[] pixels) {
    }
}
