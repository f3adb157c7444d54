package net.zalsano.pipphoto;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches an address and parses the body as JSON. It does network work, so it must be called off
 * the main thread.
 */
public class JSONParser {

    /**
     * Returns the JSON array at url, or null when it can't be fetched or is not a JSON array.
     */
    public JSONArray getJSONFromUrl(String url) {
        try {
            InputStream is = new URL(url).openStream();
            String body = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            is.close();
            return new JSONArray(body);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
