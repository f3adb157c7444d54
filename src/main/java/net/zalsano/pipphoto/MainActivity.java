/*
 * Starts the photo flow: the pick button opens the gallery for a result, and onActivityResult
 * forwards the chosen image's content URI to DashActivity under the "image_uri" extra.
 */
package net.zalsano.pipphoto;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher screen: picks a photo from the gallery and opens the editor with it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult, so results of other requests are ignored.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.pick_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data starts nothing and leaves the user on this
        // screen.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent i = new Intent(MainActivity.this, DashActivity.class);
            i.putExtra("image_uri", data.getData());
            startActivity(i);
        }
    }
}
