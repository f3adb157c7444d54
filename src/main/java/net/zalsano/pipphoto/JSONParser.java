package net.zalsano.pipphoto;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an address over HTTP(S) and parses the body as JSON. It does network work, so it must be
 * called off the main thread.
 */
public class JSONParser {

    static final String TAG = "json_parser";
    private static final int TIMEOUT = 15000;

    public JSONParser() {
    }

    /**
     * Returns the JSON array at url, or null when it can't be fetched (bad address, server down,
     * status other than 2xx) or the body is not a JSON array.
     */
    public JSONArray getJSONFromUrl(String url) {
        HttpURLConnection cn = null;
        try {
            cn = (HttpURLConnection) new URL(url).openConnection();
            cn.setConnectTimeout(TIMEOUT);
            cn.setReadTimeout(TIMEOUT);
            cn.setRequestProperty("Accept", "application/json");
            int code = cn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "HTTP " + code + " for " + url);
                return null;
            }
            InputStream is = cn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024 * 16];
            int numread;
            while ((numread = is.read(buffer)) > 0) {
                out.write(buffer, 0, numread);
            }
            is.close();
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // Not an http(s) address.
            e.printStackTrace();
        } finally {
            if (cn != null) {
                cn.disconnect();
            }
        }
        return null;
    }

}
