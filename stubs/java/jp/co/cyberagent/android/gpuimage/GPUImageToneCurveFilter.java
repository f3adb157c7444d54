/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage). The served library renders with
 * OpenGL ES 2.0, which Robolectric lacks (its constructor throws), so this one works on the CPU.
 * GPUImageToneCurveFilter applies a Photoshop tone-curve (.acv) file: each colour channel goes
 * through its own curve, then through the composite (RGB) curve; alpha is kept.
 */
package jp.co.cyberagent.android.gpuimage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    // Lookup tables: composite (RGB), red, green, blue.
    private int[][] tables = {identity(), identity(), identity(), identity()};

    /**
     * Reads an .acv file: big-endian 16-bit values: version, number of curves, then per curve a
     * point count and that many (output, input) pairs in 0..255. The curves are composite, red,
     * green, blue; missing ones are identity, further ones are ignored. On a read error the
     * previous curves stay.
     */
    public void setFromCurveFileInputStream(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        in.readShort(); // version
        int count = in.readShort();
        int[][] read = {identity(), identity(), identity(), identity()};
        for (int c = 0; c < count && c < 4; c++) {
            int points = in.readShort();
            int[] outputs = new int[points];
            int[] inputs = new int[points];
            for (int p = 0; p < points; p++) {
                outputs[p] = clamp(in.readShort());
                inputs[p] = clamp(in.readShort());
            }
            read[c] = table(inputs, outputs);
        }
        tables = read;
    }

    @Override
    void apply(int[] pixels) {
        int[] rgb = tables[0];
        int[] red = tables[1];
        int[] green = tables[2];
        int[] blue = tables[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = rgb[red[(p >> 16) & 0xff]];
            int g = rgb[green[(p >> 8) & 0xff]];
            int b = rgb[blue[p & 0xff]];
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * A 256-entry table with straight lines between the points (sorted by input), flat before the
     * first and after the last point; no points means identity.
     */
    static int[] table(int[] inputs, int[] outputs) {
        int n = inputs.length;
        if (n == 0) {
            return identity();
        }
        // Insertion sort of point indexes by input (a curve has only a few points).
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            int j = i;
            while (j > 0 && inputs[order[j - 1]] > inputs[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        int[] table = new int[256];
        int k = 0;
        for (int x = 0; x < 256; x++) {
            while (k < n - 1 && inputs[order[k + 1]] <= x) {
                k++;
            }
            int x0 = inputs[order[k]];
            int y0 = outputs[order[k]];
            if (x <= x0 || k == n - 1) {
                table[x] = y0;
            } else {
                int x1 = inputs[order[k + 1]];
                int y1 = outputs[order[k + 1]];
                table[x] = Math.round(y0 + (y1 - y0) * (float) (x - x0) / (x1 - x0));
            }
        }
        return table;
    }

    private static int[] identity() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = i;
        }
        return table;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
