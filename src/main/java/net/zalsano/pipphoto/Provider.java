package net.zalsano.pipphoto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

/**
 * Static helpers for the editor: reading photos, the pip list, and writing and sharing pictures.
 */
public class Provider {

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Reads the photo subsampled by the largest power of two that keeps it at least
     * res * reqWidth by res * reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight, int res)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= res * reqWidth
                && options.outHeight / (inSampleSize * 2) >= res * reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        return bitmap;
    }

    /**
     * The bundled pips (assets/pip/pips.json, in the order of Constants.pips_res), then the store
     * pips kept in the "store_in" preference.
     */
    public static JSONArray loadPip(Context context) throws JSONException {
        JSONArray pips;
        try {
            InputStream is = context.getAssets().open("pip/pips.json");
            pips = new JSONArray(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            pips = new JSONArray();
        }
        JSONArray store_in = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("store_in", "[]"));
        for (int i = 0; i < store_in.length(); i++) {
            pips.put(store_in.getJSONObject(i));
        }
        return pips;
    }

    public static Uri saveCropBmp(Context context, Bitmap bmp) {
        try {
            File file = File.createTempFile("crop_", ".png", context.getCacheDir());
            writeBitmap(bmp, file, 100, "png");
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The EXIF rotation of the file in degrees: 0, 90, 180 or 270; 0 when it has none or can't be
     * read.
     */
    public static int getCameraPhotoOrientation(Context context, String imagePath) {
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A bitmap of the view as drawn, at its size.
     */
    public static Bitmap getCacheBitMap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the picture into a folder of the app's name in the public pictures folder, under a new
     * name, and tells the media scanner. Returns the file's path, or null when it could not be
     * written.
     */
    public static String savePicture(Context context, Bitmap bmp, int quality, String type, int id) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        String path = writeNewPicture(bmp, dir, quality, type);
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
        return path;
    }

    /**
     * Writes the picture where other apps can read it: the pictures folder when saveOnShare, else
     * the app's external cache. Returns the file's path, or null.
     */
    public static String sharePhoto(Context context, Bitmap bmp, int quality, boolean saveOnShare, String type) {
        if (saveOnShare) {
            return savePicture(context, bmp, quality, type, 0);
        }
        return writeNewPicture(bmp, context.getExternalCacheDir(), quality, type);
    }

    public static Intent shareIntent(String mime, String path, String text, boolean instagram) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mime);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.putExtra(Intent.EXTRA_TEXT, text);
        if (instagram) {
            share.setPackage("com.instagram.android");
        }
        return share;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String writeNewPicture(Bitmap bmp, File dir, int quality, String type) {
        try {
            dir.mkdirs();
            File file = File.createTempFile("pip_", "png".equals(type) ? ".png" : ".jpg", dir);
            String path = writeBitmap(bmp, file, quality, type);
            if (path == null) {
                file.delete();
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * PNG when type is "png", else JPEG at quality. Returns the path, or null when the bitmap could
     * not be written.
     */
    private static String writeBitmap(Bitmap bmp, File file, int quality, String type) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            boolean written = bmp.compress("png".equals(type) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    quality, out);
            return written ? file.getAbsolutePath() : null;
        } finally {
            out.close();
        }
    }
}
