/*
 * Fetches a file from a URL into a folder, and unpacks a zip file into the app's private files
 * directory. download streams the response to a file named after the last URL path segment and
 * returns its absolute path, or "" on any URL or I/O error. unzip writes each entry below the
 * files directory, skipping entries that resolve outside it, and deletes the zip only after every
 * entry is written; any IOException makes it return false and keeps the zip.
 */
package net.zalsano.pipphoto;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Decompress {


    public Decompress() {
    }

    public static String download(String fileUrl, String path) {
        try {
            URL url = new URL(fileUrl);
            String urlinput = url.toString();
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            File saveloc = new File(path);
            // Creates the target folder and any missing parents; an existing folder is left as is.
            saveloc.mkdirs();
            // The local name is the text after the last slash, so a URL ending in /packs/set1.zip
            // saves set1.zip inside path.
            String filename = urlinput.substring(urlinput.lastIndexOf("/")+1);
            File target = new File(path, filename);
            target.createNewFile();
            try (InputStream in = stream; FileOutputStream out = new FileOutputStream(target)) {
                byte buffer[] = new byte[1024 * 16];
                int numread;
                // read returns -1 at the end of the stream, which ends the copy; each pass writes
                // only the bytes actually read.
                while((numread = in.read(buffer)) > 0) {
                    out.write(buffer,0,numread);
                }
            }
            return target.getAbsolutePath();
        }
        catch (MalformedURLException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
        return "";
    }

    public static Boolean unzip(String filename, Context context) {
        try (ZipFile zip = new ZipFile(filename)) {
            // The trailing separator makes the prefix test below reject a sibling folder whose
            // name merely begins with the same text.
            String base = context.getFilesDir().getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> zippedFiles = zip.entries();
            while(zippedFiles.hasMoreElements()) {
                 ZipEntry entry = zippedFiles.nextElement();
                 InputStream is = zip.getInputStream(entry);

                String sub = entry.getName();
                File target = new File(context.getFilesDir().getAbsolutePath(), sub);
                // Canonical form resolves ".." parts, so an entry like "../x" becomes a path
                // beside the files folder and fails the prefix test.
                sub = target.getCanonicalPath();
                // skip entries that would land outside the files directory
                if (!sub.startsWith(base)) {
                    is.close();
                    continue;
                }
                // A folder entry ("dir/") is made as a folder, so the files inside it can follow.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    is.close();
                    continue;
                }
                // Splits the canonical path at its last slash into folder and file name, and makes
                // the folder, since a file entry can come with no folder entry before it.
                String name = sub.substring( sub.lastIndexOf("/")+1 );
                sub = sub.substring(0, sub.lastIndexOf("/"));
                File makefolders = new File(sub);
                makefolders.mkdirs();
                target = new File(sub, name);
                target.createNewFile();

                Log.i("outputfile", "file:" + target.getAbsolutePath());
                Log.i("outputfile", "filename:" + name);

                try (InputStream in = is; FileOutputStream out = new FileOutputStream(target)) {
                    byte buffer[] = new byte[1024 * 16];
                    int numread=0;
                    while((numread = in.read(buffer)) > 0) {
                        out.write(buffer,0,numread);
                    }
                }
            }
            File theZipFile = new File(filename);
            // Reached only when every entry was handled; an exception jumps to the catch first, so
            // a failed unzip leaves the zip file in place.
            theZipFile.delete();
        }
        catch (IOException e) { e.printStackTrace(); return false;}
        return true;
    }

}
