package net.zalsano.pipphoto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pip store screen. It lists the pips of the catalogue at R.string.store_url by name. A tap
 * downloads that pip's zip into the files folder, unpacks it, keeps the pip in the "store_in"
 * preference and returns its id under "result" with RESULT_OK. Back returns RESULT_CANCELED.
 *
 * Catalogue: a JSON array of {"id": "...", "name": "...", "zip": "address relative to the
 * catalogue", "pip": {"frame", "mask", "thumb", "width", "height", "top", "left"}}.
 */
public class StoreActivity extends AppCompatActivity {

    ListView store_list;
    String store_url;
    JSONArray store_pips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setResult(RESULT_CANCELED);

        store_url = getString(R.string.store_url);
        store_list = findViewById(R.id.store_list);
        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getPip(store_pips.optJSONObject(position));
            }
        });

        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... arg0) {
                return new JSONParser().getJSONFromUrl(store_url);
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                if (result == null) {
                    Toast.makeText(StoreActivity.this, R.string.store_unreachable, Toast.LENGTH_LONG).show();
                    return;
                }
                store_pips = result;
                ArrayList<String> names = new ArrayList<String>();
                for (int i = 0; i < result.length(); i++) {
                    names.add(result.optJSONObject(i).optString("name"));
                }
                store_list.setAdapter(new ArrayAdapter<String>(StoreActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }
        }.execute();
    }

    /**
     * Downloads and unpacks the entry's zip in the background. On success the pip is kept in
     * "store_in" and the screen finishes with its id; on failure a store_failed toast and the list
     * stays.
     */
    private void getPip(final JSONObject entry) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                try {
                    // The zip's address is relative to the catalogue's address.
                    String zip_url = new URL(new URL(store_url), entry.getString("zip")).toString();
                    String path = Decompress.download(zip_url, getFilesDir().getAbsolutePath());
                    return !path.equals("") && Decompress.unzip(path, StoreActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    Toast.makeText(StoreActivity.this, R.string.store_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    keepPip(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", entry.optString("id"));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }.execute();
    }

    /**
     * Adds the entry's pip object, with "id" (a string) and "assets": "0", to the "store_in"
     * preference unless a pip with that id is already there.
     */
    private void keepPip(JSONObject entry) throws JSONException {
        String pip_id = entry.getString("id");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray store_in = new JSONArray(prefs.getString("store_in", "[]"));
        for (int index = 0; index < store_in.length(); index++) {
            if (pip_id.equals(store_in.getJSONObject(index).getString("id"))) {
                return;
            }
        }
        JSONObject pip = entry.getJSONObject("pip");
        pip.put("id", pip_id);
        pip.put("assets", "0");
        store_in.put(pip);
        prefs.edit().putString("store_in", store_in.toString()).apply();
    }
}
