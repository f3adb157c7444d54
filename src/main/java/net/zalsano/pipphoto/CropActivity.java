/*
 * Lets the user crop an image passed in under the "image_uri" extra and hands the result back to
 * the calling activity. onCreate loads the bitmap synchronously with Universal Image Loader. It
 * rotates the bitmap by the media store orientation, or by Provider's value when that is 0, and
 * wires buttons that switch the crop box between free and fixed ratios. The done button and the
 * crop_done_btn menu item both save the cropped bitmap through Provider.saveCropBmp and finish
 * with RESULT_OK and the saved Uri under "result". The back button and the action bar up arrow
 * finish with RESULT_CANCELED.
 */
package net.zalsano.pipphoto;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CropActivity extends AppCompatActivity {

    /**
     * Bundle keys under which the two ratio fields are kept across state save and restore.
     */
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * A 10:10 ratio is square, and it is the starting ratio both on create and when free crop is
     * chosen.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int ON_TOUCH = 1;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    /**
     * Assigned in onCreate before any listener or menu item that reads it can run.
     */
    CropImageView cropImageView;
    Bitmap croppedImage;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; the up-arrow branch leaves it true.
        boolean ret=true;
        int id = item.getItemId();
        // The up arrow exists because onCreate enables home-as-up, and it cancels like the back
        // button.
        if(id==android.R.id.home){
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        else{
            switch (item.getItemId()){
                case R.id.crop_done_btn:
                    Intent returnIntent = new Intent();
                    // Same save-and-return steps as the done button set up in onCreate, so the
                    // toolbar item and the on-screen button give the same result.
                    Uri file_uri = Provider.saveCropBmp(CropActivity.this, cropImageView.getCroppedImage());
                    returnIntent.putExtra("result", file_uri);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                default:
                    ret= super.onOptionsItemSelected(item);
                    break;
            }
        }
        return ret;
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        outState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 for a missing key, so a bundle not written by onSaveInstanceState leaves
        // both ratios at 0.
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crop);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        cropImageView = findViewById(R.id.CropImageView);

        ImageView done_b=findViewById(R.id.done_btn);
        ImageView back_b=findViewById(R.id.back_btn);
        TextView free_crop_b=findViewById(R.id.free_crop_btn);
        TextView crop_11_b=findViewById(R.id.crop_11_btn);
        TextView crop_43_b=findViewById(R.id.crop_43_btn);
        TextView crop_169_b=findViewById(R.id.crop_169_btn);
        TextView crop_34_b=findViewById(R.id.crop_34_btn);
        TextView crop_916_b=findViewById(R.id.crop_916_btn);


        // Callers must put the image Uri under "image_uri"; with no extras at all getExtras
        // returns null and this line throws.
        Uri imageUri = getIntent().getExtras().getParcelable("image_uri");
        ImageLoader imageLoader = ImageLoader.getInstance();
        // loadImageSync blocks until the bitmap is decoded, and onCreate runs on the main thread.
        Bitmap bmp=imageLoader.loadImageSync(String.valueOf(imageUri));

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        // managedQuery leaves the cursor to the activity to manage, so it is not closed here.
        Cursor cur = this.managedQuery(imageUri, orientationColumn, null, null, null);
        int orientation = 0;
        // A null cursor or an empty result keeps the orientation at 0.
        if (cur != null && cur.moveToFirst()) {
            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        }
        // A 0 from the media store cannot be told apart from a failed lookup, so the file path is
        // asked as a second source.
        if(orientation==0){
            orientation=Provider.getCameraPhotoOrientation(CropActivity.this,imageUri.getPath());
        }
        cropImageView.setImageBitmap(bmp);
        // The degrees found above are applied after the bitmap is set, so the crop box works on
        // the upright image.
        cropImageView.rotateImage(orientation);
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        cropImageView.setGuidelines(2);



        free_crop_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to 10:10 before unfixing means a later switch back to fixed mode
                // starts from a square.
                cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
                cropImageView.setFixedAspectRatio(false);
            }
        });

        crop_11_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each ratio button turns the fixed flag on, then sets a width:height pair: 4:3
                // gives a wide box and 3:4 the same shape stood upright.
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(1,1);
            }
        });

        crop_43_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(4,3);
            }
        });

        crop_169_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(16,9);
            }
        });

        crop_34_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(3,4);
            }
        });
        crop_916_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(9,16);
            }
        });

        done_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                // getCroppedImage cuts the current box out of the displayed bitmap; the Uri of the
                // saved file goes back under "result".
                Uri file_uri = Provider.saveCropBmp(CropActivity.this, cropImageView.getCroppedImage());
                returnIntent.putExtra("result", file_uri);
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });

        back_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The intent carries no extras, so the caller sees only the cancel code.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

    }

}
