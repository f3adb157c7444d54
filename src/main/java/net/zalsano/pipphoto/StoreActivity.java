package net.zalsano.pipphoto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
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

    static final String TAG = "store_activity";

    ListView store_list;
    String store_url;
    JSONArray store_pips;
    boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setResult(RESULT_CANCELED);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        store_url = getString(R.string.store_url);
        store_list = (ListView) findViewById(R.id.store_list);
        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One download at a time; taps while one runs are ignored.
                if (downloading || store_pips == null) {
                    return;
                }
                JSONObject entry = store_pips.optJSONObject(position);
                if (entry == null) {
                    Toast.makeText(StoreActivity.this, R.string.store_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                getPip(entry);
            }
        });

        loadStore();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button cancels like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the catalogue in the background and fills the list with the pips' names. A failure
     * (server down, bad body) shows the store_unreachable toast and leaves the list empty.
     */
    private void loadStore() {
        new AsyncTask<String, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(String... arg0) {
                return new JSONParser().getJSONFromUrl(arg0[0]);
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
                    JSONObject entry = result.optJSONObject(i);
                    if (entry == null) {
                        names.add("");
                    } else {
                        names.add(entry.optString("name", entry.optString("id")));
                    }
                }
                store_list.setAdapter(new ArrayAdapter<String>(StoreActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }
        }.execute(store_url);
    }

    /**
     * Downloads and unpacks the entry's zip in the background. On success the pip is kept in
     * "store_in" and the screen finishes with its id; on failure a store_failed toast and the list
     * stays.
     */
    private void getPip(final JSONObject entry) {
        downloading = true;
        new AsyncTask<JSONObject, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(JSONObject... arg0) {
                try {
                    // The zip's address is relative to the catalogue's address.
                    String zip_url = new URL(new URL(store_url), arg0[0].getString("zip")).toString();
                    Log.i(TAG, "zip: " + zip_url);
                    String path = Decompress.download(zip_url, getFilesDir().getAbsolutePath());
                    if (path.equals("")) {
                        return false;
                    }
                    return Decompress.unzip(path, StoreActivity.this);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                downloading = false;
                String pip_id = null;
                if (result) {
                    pip_id = keepPip(entry);
                }
                if (pip_id == null) {
                    Toast.makeText(StoreActivity.this, R.string.store_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", pip_id);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }.execute(entry);
    }

    /**
     * Adds the entry's pip object, with "id" (a string) and "assets": "0", to the "store_in"
     * preference unless a pip with that id is already there. Returns the id, or null when the entry
     * or the preference can't be read.
     */
    private String keepPip(JSONObject entry) {
        try {
            String pip_id = entry.getString("id");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            JSONArray store_in = new JSONArray(prefs.getString("store_in", "[]"));
            for (int index = 0; index < store_in.length(); index++) {
                JSONObject j = store_in.optJSONObject(index);
                if (j != null && pip_id.equals(j.optString("id"))) {
                    return pip_id;
                }
            }
            JSONObject pip = new JSONObject(entry.getJSONObject("pip").toString());
            pip.put("id", pip_id);
            pip.put("assets", "0");
            store_in.put(pip);
            prefs.edit().putString("store_in", store_in.toString()).commit();
            Log.i(TAG, "store_in: " + store_in.toString());
            return pip_id;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
