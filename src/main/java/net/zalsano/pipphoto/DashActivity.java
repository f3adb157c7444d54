/*
 * Runs the photo-in-frame editor. The chosen photo sits, zoomable, inside a masked window under a
 * frame image, on top of a blurred background copy, with text labels and stickers above both.
 * onCreate binds every toolbar button and then decodes the photo on a background task that builds
 * the first frame. The filter, font, emoji and pip panels are filled only the first time their
 * button is tapped, each guarded by a loaded flag. Several parallel versions of the foreground and
 * background bitmaps live in shared fields, and every flip, filter, blur and picker result must
 * update them together. Changing the frame tears down and rebuilds the masked layout, then lifts
 * stickers and labels back above it; save and share capture the whole square canvas.
 */
package net.zalsano.pipphoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DashActivity extends AppCompatActivity {

  /**
   * Photo id handed to Provider.savePicture when the save menu item is used.
   */
  private static final int NONE = 0;
  static final String TAG = "dash_activity";
  /**
   * The panel views are static so that the static helpers hideAll, showView and hideView can reach
   * them without an activity instance.
   */
  public static ViewGroup stickers_nav;
  public static ViewGroup upper_nav;
  public static ViewGroup balance_layout;
  static ViewGroup effects_v;
  public static ViewGroup emojis_nav;
  public static TextView current_text;
  public static ViewGroup borders_nav;
  public static ViewGroup masks_nav;
  public static ViewGroup background_nav;
  public static ViewGroup border_layout;
  public static ViewGroup masks_in_nav;
  public static ViewGroup masks_in_layout;
  public static ViewGroup blur_bar;
  public static ViewGroup bars_layout;
  public static ViewGroup text_nav;
  public static ViewGroup actions_layout;
  public static ViewGroup pip_nav;
  public static ViewGroup pip_layout;
  public static ViewGroup alpha_slider_bar;
  public static ViewGroup image_config_nav;
  public static ViewGroup fonts_nav;
  public static ViewGroup colors_nav;
  /**
   * Request codes that onActivityResult branches on, next to the literal code 1 used for the crop
   * screen; all four values must stay distinct.
   */
  private static int RESULTS_LOAD_FORE = 5;
  private static int RESULTS_LOAD_BACK = 6;
  private static int PIP_STORE_RESULTS = 203;
  public RelativeLayout root_layout;
  static GridView smiley_emojis_grid;
  static GridView symbols_emojis_grid;
  static GridView places_emojis_grid;
  static GridView nature_emojis_grid;
  static GridView objects_emojis_grid;
  LinearLayout effects_board;
  LinearLayout background_board;
  LinearLayout masks_board;
  LinearLayout fonts_board;
  LinearLayout borders_board;
  MaskableFrameLayout image_layout;
  AdRequest videoInterRequest;
  HorizontalScrollView actions_v;
  RelativeLayout ad_layout;
  SeekBar blur_seek;
  String photo_type;
  boolean save_on_share;
  /**
   * Settings are read once in onCreate from the default shared preferences, so a change made
   * elsewhere only takes effect the next time this screen is created.
   */
  int image_quality;
  boolean suggested_color;
  PhotoViewAttacher mAttacher;
  /**
   * Pip descriptions loaded by Provider.loadPip. Each entry is read for frame, mask, thumb and
   * assets, plus height, width, top and left of the photo window in 800-unit design coordinates.
   */
  JSONArray pips;
  int current_seek_value;
  GoogleCloudMessaging gcm;
  /**
   * Pixel heights subtracted from the raw touch y in dispatchTouchEvent to bring touches into the
   * canvas's coordinate space before sticker hit-testing.
   */
  int mStatusBarHeight;
  GPUImage gpuImage;
  JSONParser jsonParser = new JSONParser();
  /**
   * Added to 32 to give the starting size of a new label, so each new label starts at 33 sp.
   */
  float mRatio = 1.0f;
  private TextView effects_b;
  private Bitmap filter_bmp;
  /**
   * Unfiltered foreground decoded from uri; it is the filter source in foreground mode and the
   * size reference for the photo view's pivot.
   */
  private Bitmap original_img;
  private GPUImageFilter mFilter;
  private Bitmap backbmp;
  private ImageView rounded_b;
  private ImageView effects_fore_btn;
  private ImageView effects_back_btn;
  private TextView stickers_emoji_btn;
  private ProgressDialog pd;
  private TextView stickers_meep_btn;
  private TextView pip_btn;
  private TextView stickers_hearts_btn;
  private TextView stickers_likes_btn;
  private TextView stickers_b;
  private TextView background_b;
  private TextView borders_b;
  private TextView image_config_b;
  private ImageView scale_b;
  private ImageView crop_b;
  private ImageView image_crop_b;
  private ImageView sharp_b;
  private ImageView rotate_b;
  private ImageView balance_b;
  private TextView blur_b;
  private ImageView fs_b;
  private ImageView pip_store_btn;
  private ImageView vignette_b;
  private ImageView bg_b;
  private ImageView flip_h_b;
  private ImageView flip_v_b;
  private ImageView scale_image_b;
  private ImageView image_screen_b;
  private ImageView border_color_b;
  private ImageView border_remove_b;
  private TextView change_image_btn;
  private ImageView brightness_b;
  private ImageView contrast_b;
  private ImageView gamma_b;
  private ImageView saturation_b;
  private TextView text_b;
  private ImageView text_color_b;
  private ImageView text_type_b;
  private ImageView text_plus_b;
  private ImageView text_minus_b;
  private ImageView text_remove_b;
  private ImageView text_font_b;
  private ImageView rotate45_b;
  private ImageView nature_emoji_b;
  private ImageView symbols_emoji_b;
  private ImageView objects_emoji_b;
  private ImageView places_emoji_b;
  private ImageView smiley_emoji_b;
  private TextView deff_change_btn;
  PhotoView image_view;
  ImageView back_view;
  ImageView frame_img;

  /**
   * Canvas side divided by 800; multiplies every pip coordinate, which is given in an 800-unit
   * square.
   */
  float screenScale;

  private int screen_width;
  private int screen_height;

  private int root_width;

  /**
   * Foreground as currently shown in the photo view; it is the same bitmap as original_img until a
   * foreground filter runs.
   */
  private Bitmap filtered_img;
  /**
   * Blurred but unfiltered background; it is the source for background filters and what back_view
   * shows before any background filter.
   */
  private Bitmap edited_blur_bmp;
  private int current_background_color;

  Float text_size;

  /**
   * image_res is passed to the sampled decoder with every decode; image_size is the side in pixels
   * of the square bitmap that save and share produce.
   */
  int image_res;
  int image_size;
  private InterstitialAd interstitial;
  AdRequest interadRequest;
  /**
   * Counts labels ever added. Removing a label only hides it, so the count never goes down; once
   * it reaches total_texts (10), the text button opens nothing.
   */
  int current_texts_in_array = 0;
  int total_texts = 10;

  private Uri uri;
  private InterstitialAd videoInter;
  ArrayList<TextView> text_array = new ArrayList<TextView>();
  /**
   * Half-size, unblurred background after the current background filter; the blur seek bar
   * re-blurs it to produce the displayed background.
   */
  private Bitmap filtered_blur_bmp;
  GPUImage gpufilter;
  /**
   * Half-size background with no blur and no filter; every other background variant is derived
   * from it.
   */
  private Bitmap blur_bmp;
  Context context;
  Typeface current_font;
  /**
   * Blurred background with the background filter applied; back_view shows it after a blur change
   * or a background filter.
   */
  private Bitmap filtered_edited_blur_bmp;
  /**
   * Radius passed to Blurer.fastblur for every background blur; the seek bar keeps it at 1 or
   * more.
   */
  private int current_blur = 5;
  /**
   * Pip whose frame and mask are on screen; replacing the foreground photo rebuilds the window
   * from this entry's size and position.
   */
  JSONObject current_object;
  float density;
  int mToolBarHeight;
  /**
   * Counts pips returned from the store; every third one shows the video interstitial and the
   * counter restarts at 0.
   */
  private int downloads_times = 0;

  String[] smiley_emojis_list = new String[0];
  String[] symbols_emojis_list = new String[0];
  String[] places_emojis_list = new String[0];
  String[] objects_emojis_list = new String[0];
  String[] nature_emojis_list = new String[0];

  int current_screen = 2;
  GPUImageToneCurveFilter filter;
  int[] colors = new int[7];
  String[] filters_list = new String[0];
  String[] fonts_list = new String[0];
  String[] backgrounds_list = new String[0];
  String[] shapes_list = new String[0];
  /**
   * Lazy-load flags. Each is set right after its loader task is started, not when the task
   * finishes, so a second tap shows the panel without starting a second loader or adding a second
   * set of buttons.
   */
  Boolean filters_loaded = false;
  Boolean backgrounds_loaded = false;
  Boolean pips_loaded = false;
  Boolean masks_loaded = false;
  Boolean shapes_masks_loaded = false;
  Boolean symbols_masks_loaded = false;
  Boolean love_masks_loaded = false;
  Boolean mat_masks_loaded = false;
  Boolean animals_masks_loaded = false;
  Boolean fonts_loaded = false;
  Boolean stickers_emoji_loaded = false;
  Boolean stickers_meep_loaded = false;
  Boolean stickers_likes_loaded = false;
  Boolean stickers_hearts_loaded = false;

  /**
   * Stickers on the canvas in the order they were added. dispatchTouchEvent hit-tests them,
   * bringToFront raises them, and the delete callback removes them.
   */
  List<StickerView> mStickers = new ArrayList<StickerView>();
  private int clicks_count = 0;
  boolean is_blurred = false;
  Boolean smiley_emojis_loaded = false;
  Boolean places_emojis_loaded = false;
  Boolean objects_emojis_loaded = false;
  Boolean symbols_emojis_loaded = false;
  Boolean nature_emojis_loaded = false;
  private float original_scale = 1.0f;
  private TextView blur_btn;
  /**
   * 1 sends filter taps to the framed photo, 2 to the background. The two effect-mode buttons
   * switch it, and picking a new foreground resets it to 1.
   */
  int current_effect_type = 1;
  private Matrix matrix = new Matrix();
  LinearLayout.LayoutParams aparams;
  private TextView masks_b;
  private ImageView masks_in_back_btn;
  private ImageView text_fill_b;
  DisplayImageOptions options;
  float newScale = 1.0f;

  /**
   * Reads settings, sizes the square canvas, sets up the ad slots and binds every button, then
   * ends by starting the task that decodes the photo and builds the first frame. Several handlers
   * bound here use image_view and mAttacher, which only that task's onPostExecute fills in; those
   * guarded by NullPointerException catches tolerate taps that come earlier.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_dash);

    // Get tracker.
    ((MyApplication) getApplication()).getTracker(
        MyApplication.TrackerName.APP_TRACKER);

    // Requires the theme to supply an action bar, since getSupportActionBar returns null without
    // one and the next call would then throw.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    mStatusBarHeight = getStatusBarHeight();
    // 50 dp converted to pixels as the toolbar height for touch conversion; at density 3.0 this is
    // 150 px.
    mToolBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

    // Application context used for decoding, blurring, file paths and most toasts in this class.
    context = getApplicationContext();

    effects_fore_btn = findViewById(R.id.effects_fore_btn);
    effects_back_btn = findViewById(R.id.effects_back_btn);
    smiley_emoji_b = findViewById(R.id.smiley_emoji_btn);
    symbols_emoji_b = findViewById(R.id.symbols_emoji_btn);
    places_emoji_b = findViewById(R.id.places_emoji_btn);
    objects_emoji_b = findViewById(R.id.objects_emoji_btn);
    nature_emoji_b = findViewById(R.id.nature_emoji_btn);
    effects_b = findViewById(R.id.effects_btn);
    flip_h_b = findViewById(R.id.flip_h_btn);
    flip_v_b = findViewById(R.id.flip_v_btn);
    pip_store_btn = findViewById(R.id.pip_store_btn);
    text_b = findViewById(R.id.text_btn);
    text_color_b = findViewById(R.id.text_color_btn);
    text_type_b = findViewById(R.id.text_type_btn);
    text_minus_b = findViewById(R.id.text_minus_btn);
    text_plus_b = findViewById(R.id.text_plus_btn);
    text_remove_b = findViewById(R.id.text_remove_btn);
    text_font_b = findViewById(R.id.text_font_btn);
    image_config_b = findViewById(R.id.image_config_btn);
    image_crop_b = findViewById(R.id.image_crop_btn);
    stickers_b = findViewById(R.id.stickers_btn);
    blur_btn = findViewById(R.id.blur_btn);
    pip_btn = findViewById(R.id.pip_btn);
    change_image_btn = findViewById(R.id.change_image_btn);
    back_view = findViewById(R.id.back_v);
    blur_seek = findViewById(R.id.blur_seek);
    effects_v = findViewById(R.id.effects_nav);
    root_layout = findViewById(R.id.root);
    image_config_nav = findViewById(R.id.image_config_nav);
    fonts_nav = findViewById(R.id.fonts_nav);
    text_nav = findViewById(R.id.text_nav);
    effects_board = findViewById(R.id.effects_layout);
    pip_nav = findViewById(R.id.pip_nav);
    pip_layout = findViewById(R.id.pip_layout);
    fonts_board = findViewById(R.id.fonts_layout);
    actions_layout = findViewById(R.id.actions_layout);
    emojis_nav = findViewById(R.id.emojis_nav);
    blur_bar = findViewById(R.id.blur_bar);

    smiley_emojis_grid = findViewById(R.id.smiley_emojis_grid);
    nature_emojis_grid = findViewById(R.id.nature_emojis_grid);
    symbols_emojis_grid = findViewById(R.id.symbols_emojis_grid);
    places_emojis_grid = findViewById(R.id.places_emojis_grid);
    objects_emojis_grid = findViewById(R.id.objects_emojis_grid);

    // Quality, resolution and output size are stored as strings and parsed here, so a stored value
    // that is not a number throws NumberFormatException and onCreate fails. The defaults are png,
    // quality 100, resolution 2 and 512 px output.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    photo_type = prefs.getString("photo_type", "png");
    image_quality = Integer.parseInt(prefs.getString("photo_quality", "100"));
    save_on_share = prefs.getBoolean("save_on_share", false);
    suggested_color = prefs.getBoolean("suggested_color", true);
    image_res = Integer.parseInt(prefs.getString("photo_res", "2"));
    image_size = Integer.parseInt(prefs.getString("photo_size", "512"));

    Display display = getWindowManager().getDefaultDisplay();
    Point size = Provider.getDisplaySize(display);
    screen_width = size.x;
    screen_height = size.y;

    density = context.getResources().getDisplayMetrics().density;
    Log.i(TAG, "density: " + density);

    filters_bmps = new ArrayList<Bitmap>();
    // One tone-curve filter is reused for every filter tap; each tap reloads its curves from a
    // file before applying it.
    filter = new GPUImageToneCurveFilter();

    gpufilter = new GPUImage(this);

    ad_layout = findViewById(R.id.ad_layout);

    // The ad strip is pinned to the top. The canvas is placed below it, which is why its measured
    // height is subtracted from touch y later.
    RelativeLayout.LayoutParams ad_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    ad_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    ad_layout.setLayoutParams(ad_params);

    AdView adView = new AdView(this);
    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
    adView.setAdSize(AdSize.SMART_BANNER);
    RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    ad_layout.addView(adView, adViewParams);

    // Initiate a generic request to load it with an ad
    AdRequest adRequest = new AdRequest.Builder().build();
    // Failures while loading the banner are only printed, and the screen carries on without it.
    try {
      adView.loadAd(adRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Shown when the user confirms closing. The listener requests a new ad after a failure and
    // after each close, so one can be ready for the next time.
    interstitial = new InterstitialAd(this);
    interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
    interadRequest = new AdRequest.Builder().build();
    interstitial.loadAd(interadRequest);

    interstitial.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {

      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        interadRequest = new AdRequest.Builder().build();
        interstitial.loadAd(interadRequest);
      }

      @Override
      public void onAdClosed() {
        interadRequest = new AdRequest.Builder().build();
        interstitial.loadAd(interadRequest);

      }
    });

    // Shown after every third pip from the store, and reloaded after failure or close the same way
    // as the interstitial above.
    videoInter = new InterstitialAd(this);
    videoInter.setAdUnitId("YOUR_VIDEO_INTERSTITIAL_AD_UNIT_ID");
    videoInterRequest = new AdRequest.Builder().build();
    videoInter.loadAd(videoInterRequest);

    videoInter.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {

      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        interadRequest = new AdRequest.Builder().build();
        videoInter.loadAd(interadRequest);
      }

      @Override
      public void onAdClosed() {
        interadRequest = new AdRequest.Builder().build();
        videoInter.loadAd(interadRequest);

      }
    });

    // The canvas is a square whose side is the screen width; a 1080 px wide screen gives a 1080 x
    // 1080 canvas under the ad strip.
    root_width = screen_width;

    RelativeLayout.LayoutParams backparams = new RelativeLayout.LayoutParams(root_width, root_width);
    backparams.addRule(RelativeLayout.BELOW, ad_layout.getId());
    root_layout.setLayoutParams(backparams);
    // The emoji panel takes one third of the screen height, e.g. 640 px on a 1920 px tall screen.
    emojis_nav.getLayoutParams().height = screen_height / 3;

    // Maps the 800-unit pip design square onto the canvas: 1080 / 800 = 1.35, so a window 565
    // units wide becomes 762 px.
    screenScale = (float) root_width / 800;

    // Shows only the blur seek bar, after clearing label selection and the other panels.
    blur_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        unselectTexts();
        removeButtonsColors();
        setButtonColor(blur_btn, getResources().getColor(R.color.sub_color));
        hideAll();
        showView(blur_bar);
      }
    });

    // Switches filter taps to the framed photo. The filter task sets gpuImage's image itself
    // before applying, so the image set here is replaced on the next tap.
    effects_fore_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setButtonColor(effects_fore_btn, getResources().getColor(R.color.main_color));
        setButtonColor(effects_back_btn, getResources().getColor(R.color.sub_color));
        current_effect_type = 1;
        gpuImage.setImage(original_img);
      }
    });

    // Switches filter taps to the background, whose filtered copies come from the blurred and
    // unblurred background bitmaps.
    effects_back_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setButtonColor(effects_fore_btn, getResources().getColor(R.color.sub_color));
        setButtonColor(effects_back_btn, getResources().getColor(R.color.main_color));
        current_effect_type = 2;
        gpuImage.setImage(edited_blur_bmp);
      }
    });

    // Opens the emoji panel on the smiley tab and fills that grid the first time. If the loader
    // throws, the flag stays false and the next tap retries.
    stickers_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(smiley_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        try {
          if (!smiley_emojis_loaded) {
            showSmileyEmoji();
            smiley_emojis_loaded = true;
          }
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
        showView(emojis_nav);
        showView(smiley_emojis_grid);
      }
    });

    // Each emoji tab button follows the same steps: highlight the stickers button and its own tab,
    // hide the other panels, show its grid, and fill the grid on first use. The grid is shown
    // before the asset listing finishes; it gets its adapter when the listing task ends.
    nature_emoji_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(nature_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        showView(emojis_nav);
        showView(nature_emojis_grid);

        if (!nature_emojis_loaded) {
          showNatureEmoji();
          nature_emojis_loaded = true;
        }
      }
    });

    symbols_emoji_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(symbols_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        showView(emojis_nav);
        showView(symbols_emojis_grid);

        if (!symbols_emojis_loaded) {
          showSymbolsEmoji();
          symbols_emojis_loaded = true;
        }
      }
    });

    places_emoji_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(places_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        showView(emojis_nav);
        showView(places_emojis_grid);

        if (!places_emojis_loaded) {
          showPlacesEmoji();
          places_emojis_loaded = true;
        }
      }
    });

    objects_emoji_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(objects_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        showView(emojis_nav);
        showView(objects_emojis_grid);

        if (!objects_emojis_loaded) {
          showObjectsEmoji();
          objects_emojis_loaded = true;
        }
      }
    });

    smiley_emoji_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(stickers_b, getResources().getColor(R.color.sub_color));
        setButtonColor(smiley_emoji_b,
            getResources().getColor(R.color.main_color));
        hideAll();
        showView(emojis_nav);
        showView(smiley_emojis_grid);

        if (!smiley_emojis_loaded) {
          showSmileyEmoji();
          smiley_emojis_loaded = true;
        }
      }
    });

    // Sends the current uri to the crop screen under request code 1. The crop starts from the file
    // behind uri, so filters and flips applied here are not part of what it receives.
    image_crop_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent i = new Intent(DashActivity.this, CropActivity.class);
        i.putExtra("image_uri", uri);
        startActivityForResult(i, 1);
        overridePendingTransition(android.R.anim.slide_in_left, android.R
            .anim.slide_out_right);
      }
    });

    // Opens the pip store; the id it returns is looked up in the stored store_in list in
    // onActivityResult.
    pip_store_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent i = new Intent(DashActivity.this, StoreActivity.class);

        startActivityForResult(i, PIP_STORE_RESULTS);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      }
    });

    // Item 0 replaces the framed photo and item 1 the background; both open the gallery picker, so
    // the order of the changeImage entries must match these indexes.
    change_image_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        new MaterialDialog.Builder(DashActivity.this)
            .title(R.string.change_image)
            .items(R.array.changeImage)
            .itemsCallback(new MaterialDialog.ListCallback() {
              @Override
              public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which == 0) {
                  Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  // Start the Intent
                  startActivityForResult(galleryIntent, RESULTS_LOAD_FORE);
                } else if (which == 1) {
                  Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  // Start the Intent
                  startActivityForResult(galleryIntent, RESULTS_LOAD_BACK);
                }
              }
            }).negativeText(R.string.cancel)
            .show();
      }
    });

    // Opens the filter strip, filling it from the filters asset folder the first time.
    effects_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        unselectTexts();
        removeButtonsColors();
        setButtonColor(effects_b, getResources().getColor(R.color.sub_color));
        hideAll();
        try {
          if (!filters_loaded) {
            showFilters();
            filters_loaded = true;
          }
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
        showView(effects_v);
      }
    });

    image_config_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        try {
          unselectTexts();
          removeButtonsColors();
          setButtonColor(image_config_b,
              getResources().getColor(R.color.sub_color));
          hideAll();
          showView(image_config_nav);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    // The blur is only recomputed when the user lets go of the bar, not on each progress step;
    // onProgressChanged just records the radius.
    blur_seek
        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            try {
              // Re-blurs both the filtered and the unfiltered background at the same radius, so a
              // later background filter, which reads edited_blur_bmp, matches the blur shown.
              // Before a background exists this throws NullPointerException and a toast appears.
              filtered_edited_blur_bmp = Blurer.fastblur(context, filtered_blur_bmp, current_blur);
              edited_blur_bmp = Blurer.fastblur(context, blur_bmp, current_blur);
              back_view.setImageBitmap(filtered_edited_blur_bmp);

            } catch (NullPointerException e) {
              e.printStackTrace();
              Toast.makeText(context,
                  R.string.cant_get_image, Toast.LENGTH_SHORT).show();

            }
            is_blurred = true;
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean arg2) {
            // Clamps the radius to at least 1: progress 0 or 1 gives 1, and 7 gives 7.
            current_blur = (progressValue > 1) ? progressValue : 1;
          }

        });

    /** Image config **/
    flip_v_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips all six bitmaps, foreground and background, so every variant stays aligned and
        // later filters or blurs, which start from the unfiltered versions, keep the flip.
        // mAttacher.update recomputes the zoom matrix for the new bitmap.
        try {
          filtered_img = ImageEffects.flip(filtered_img, ImageEffects.FLIP_VERTICAL);
          image_view.setImageBitmap(filtered_img);
          filtered_edited_blur_bmp = ImageEffects.flip(filtered_edited_blur_bmp, ImageEffects.FLIP_VERTICAL);
          edited_blur_bmp = ImageEffects.flip(edited_blur_bmp, ImageEffects.FLIP_VERTICAL);
          blur_bmp = ImageEffects.flip(blur_bmp, ImageEffects.FLIP_VERTICAL);
          original_img = ImageEffects.flip(original_img, ImageEffects.FLIP_VERTICAL);
          filtered_blur_bmp = ImageEffects.flip(filtered_blur_bmp, ImageEffects.FLIP_VERTICAL);
          back_view.setImageBitmap(filtered_edited_blur_bmp);
          mAttacher.update();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    flip_h_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same as the vertical flip, but along the horizontal axis and applied to the same six
        // bitmaps.
        try {
          filtered_img = ImageEffects.flip(filtered_img, ImageEffects.FLIP_HORIZONTAL);
          image_view.setImageBitmap(filtered_img);
          filtered_edited_blur_bmp = ImageEffects.flip(filtered_edited_blur_bmp, ImageEffects.FLIP_HORIZONTAL);
          edited_blur_bmp = ImageEffects.flip(edited_blur_bmp, ImageEffects.FLIP_HORIZONTAL);
          filtered_blur_bmp = ImageEffects.flip(filtered_blur_bmp, ImageEffects.FLIP_HORIZONTAL);
          blur_bmp = ImageEffects.flip(blur_bmp, ImageEffects.FLIP_HORIZONTAL);
          original_img = ImageEffects.flip(original_img, ImageEffects.FLIP_HORIZONTAL);
          back_view.setImageBitmap(filtered_edited_blur_bmp);
          mAttacher.update();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }

      }
    });

    text_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Adding text is capped at total_texts. The dialog refuses empty input (the false
          // argument), and matches("") guards the callback again. The new single-line label starts
          // at 33 sp in the sub colour, wears the border drawable that marks it as selected, and
          // becomes current_text after other labels lose their borders.
          if (current_texts_in_array < total_texts) {

            new MaterialDialog.Builder(DashActivity.this)
                .content(R.string.enter_your_text)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .theme(Theme.LIGHT)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(R.string.enter_text,
                    R.string.empty,
                    false,
                    new MaterialDialog.InputCallback() {
                      @Override
                      public void onInput(MaterialDialog dialog, CharSequence input) {
                        String added_text = input.toString();
                        if (added_text.matches("")) {
                          Toast.makeText(DashActivity.this,
                              R.string.text_empty, Toast.LENGTH_SHORT).show();
                        } else {
                          removeButtonsColors();
                          setButtonColor(text_b, getResources().getColor(R.color.sub_color));
                          unselectTexts();
                          hideAll();
                          showView(fonts_nav);
                          showView(text_nav);
                          final TextView t = new TextView(DashActivity.this);
                          t.setText(added_text);
                          t.setSingleLine(true);
                          t.setIncludeFontPadding(false);
                          t.setTextSize(mRatio + 32);
                          t.setTextColor(getResources().getColor(R.color.sub_color));
                          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                          layoutParams.topMargin = -5;
                          t.setLayoutParams(layoutParams);
                          t.setOnTouchListener(new DashTextTouchListener());

                          // The label goes onto the canvas after the frame image, so it is drawn
                          // above it; later frame rebuilds call bringToFront to keep it there.
                          root_layout.addView(t);
                          t.setBackgroundResource(R.drawable.text_border);
                          current_text = t;
                          current_texts_in_array++;
                          text_array.add(t);
                        }
                      }
                    }).callback(new MaterialDialog.ButtonCallback() {

            }).show();
          }
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    // Usually only shows the strip, because onCreate has already loaded the pips and set
    // pips_loaded.
    pip_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        unselectTexts();
        removeButtonsColors();
        setButtonColor(pip_btn, getResources().getColor(R.color.sub_color));
        hideAll();
        if (!pips_loaded) {
          showPips();
          pips_loaded = true;
        }
        showView(pip_nav);
      }
    });

    // Fills the font strip once and shows it. The text panel stays as it is, and
    // removeButtonsColors first resets every button highlight.
    text_font_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeButtonsColors();
        setButtonColor(text_b, getResources().getColor(R.color.sub_color));
        setButtonColor(text_font_b,
            getResources().getColor(R.color.sub_color));

        if (!fonts_loaded) {
          showFonts();
          fonts_loaded = true;
        }

        showView(fonts_nav);

      }
    });

    // Opens the colour picker with alpha for destination 3, the text colour of current_text, after
    // hiding the font strip.
    text_color_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {

          hideView(fonts_nav);
          openDialog(true, 3);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    text_type_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no label yet, current_text is null and getText throws; the catch below then leaves
        // the dialog unopened. The old text is read first so the dialog can prefill it.
        try {
          hideView(fonts_nav);
          removeButtonsColors();
          setButtonColor(text_b, getResources().getColor(R.color.sub_color));
          final String old_text = current_text.getText().toString();

          new MaterialDialog.Builder(DashActivity.this)
              .content(R.string.enter_your_text)
              .positiveText(R.string.ok)
              .negativeText(R.string.cancel)
              .theme(Theme.LIGHT)
              .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
              .input("", old_text,
                  new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                      current_text.setText(input.toString());
                    }
                  }).callback(new MaterialDialog.ButtonCallback() {
          }).show();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    text_plus_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // getTextSize returns pixels, so the new size is set in pixel units; each tap adds 3 px,
          // e.g. 99 px (33 sp at density 3) becomes 102 px.
          text_size = current_text.getTextSize();
          current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
              text_size + 3);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    text_minus_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Takes 3 px off the pixel size per tap, e.g. 102 px becomes 99 px.
          text_size = current_text.getTextSize();
          current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
              text_size - 3);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    text_remove_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Removal only sets the label GONE. It stays in text_array, still counts toward the
          // limit, and current_text still points at it.
          current_text.setVisibility(View.GONE);
          hideAll();
          removeButtonsColors();
          setButtonColor(text_b,
              getResources().getColor(R.color.sub_color));
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    });

    // Created before the loader below so that its onPostExecute can hand the decoded photo to
    // gpuImage.
    gpuImage = new GPUImage(this);

    // In the background it reads the image_uri extra, decodes the foreground to fit the canvas
    // square and builds the background variants from a half-size copy. On the UI thread it then
    // builds the masked frame with the default pip and opens the pip strip.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();
      }

      @Override
      protected Void doInBackground(Void... arg0) {
        try {

          // getExtras is null when the activity is started without extras; the exception that
          // follows is caught below, which ends the activity.
          uri = getIntent().getExtras().getParcelable("image_uri");
          original_img = Provider.decodeSampledBitmapFromUri(context, uri, root_width, root_width, image_res);
          filtered_img = original_img;

          // The background is a half-size copy, e.g. a 1080 x 1440 decode gives 540 x 720, which
          // makes the blur cheaper.
          blur_bmp = Bitmap.createScaledBitmap(original_img, original_img.getWidth() / 2, original_img.getHeight() / 2, true);
          // Two blurred copies start out identical: the unfiltered one used as filter input, and
          // the filtered one shown. filtered_blur_bmp, the unblurred slot described at the filter
          // code, starts as the unblurred source.
          edited_blur_bmp = Blurer.fastblur(context, blur_bmp, current_blur);
          filtered_edited_blur_bmp = Blurer.fastblur(context, blur_bmp, current_blur);
          filtered_blur_bmp = blur_bmp;

        } catch (final Exception e) {
          e.printStackTrace();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(DashActivity.this, R.string.cant_get_image,
                  Toast.LENGTH_LONG).show();
            }
          });

          finish();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {

        // Tiles for the strips are one fifth of the screen width square, e.g. 216 px on a 1080 px
        // screen.
        aparams = new LinearLayout.LayoutParams(
            screen_width / 5, screen_width / 5);

        image_layout = new MaskableFrameLayout(DashActivity.this);


        image_view = new PhotoView(DashActivity.this);

        frame_img = new ImageView(DashActivity.this);

        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

        frame_img.setLayoutParams(l);

        // The attacher adds pinch-zoom and panning to the photo view with centre-crop scaling.
        mAttacher = new PhotoViewAttacher(image_view);

        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);

        image_view.setImageBitmap(original_img);

        image_layout.mDrawableMask = null;
        image_layout.mFinalMask = null;

        // The default frame and mask come from bundled assets. The window literals below (565 x
        // 520 at 108, 140) are used only for this first layout; later rebuilds take their numbers
        // from current_object, which showPips sets to pip entry 0.
        Bitmap b = ImageLoader.getInstance().loadImageSync("assets://pip/pip1.png");
        Drawable d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("assets://pip/pip1_mask.png"));

        image_layout.init(d, 5);
        frame_img.setImageBitmap(b);
        gpuImage.setImage(original_img);
        // The order of addView calls sets drawing order: the masked photo goes in first and the
        // frame image is added at the end, so the frame is drawn over the photo's edges.
        image_layout.addView(image_view);
        root_layout.addView(image_layout);
        image_view.setScaleX(1);
        image_view.setScaleY(1);
        image_view.setRotation(0);
        float layout_height = 520;
        float layout_width = 565;
        // With a 1080 px canvas the scale is 1.35, giving a 702 x 762 px window placed at x 145.8
        // and y 189.
        int pip_height = (int) (screenScale * layout_height);
        int pip_width = (int) (screenScale * layout_width);
        image_layout.getLayoutParams().height = pip_height;
        image_layout.getLayoutParams().width = pip_width;
        image_layout.setX(108 * screenScale);
        image_layout.setY(140 * screenScale);
        image_layout.invalidate();
        image_view.invalidate();

        root_layout.addView(frame_img);
        try {
          // back_view starts out showing the blurred, unfiltered background.
          back_view.setImageBitmap(edited_blur_bmp);
          is_blurred = true;
        } catch (NullPointerException e) {
          e.printStackTrace();
        }

        // Loads the pip strip straight away and sets pips_loaded, so the pip button does not add a
        // second set; the pip panel is the first panel shown, with its button highlighted.
        showPips();
        pips_loaded = true;
        showView(pip_nav);
        setButtonColor(pip_btn, getResources().getColor(R.color.sub_color));
        hideLoading();
      }
    }.execute();
  }

  /**
   * Loads the pip list in the background, then adds one thumbnail button per pip to pip_layout.
   * Each call appends a full set, so the store branch clears pip_layout before calling it again.
   */
  public void showPips() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {

      }

      @Override
      protected Void doInBackground(Void... arg0) {
        try {
          pips = Provider.loadPip(context);
          // Until a pip is chosen, the current pip is the default one shown at start.
          if (current_object == null) current_object = pips.getJSONObject(0);
          for (int i = 0; i < pips.length(); i++) {
            JSONObject pip = pips.getJSONObject(i);
            Log.i(TAG, "pip: " + pip.getString("frame"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {

        for (int i = 0; i < pips.length(); i++) {

          JSONObject pip = null;

          try {
            pip = pips.getJSONObject(i);
            Log.i(TAG, "json: " + pip.toString());
          } catch (JSONException e) {
            e.printStackTrace();
          } catch (NullPointerException e1) {
            e1.printStackTrace();
          }

          ImageView b_button = new ImageView(DashActivity.this);

          LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
          int marg = (int) (5 * density);
          aparams.setMargins(marg, marg, marg, marg);
          b_button.setLayoutParams(aparams);
          b_button.setBackgroundColor(Color.TRANSPARENT);
          b_button.setScaleType(ImageView.ScaleType.CENTER_CROP);

          try {
            // An assets value of "1" marks a bundled pip. Its thumbnail is taken from
            // Constants.pips_res by array position, so bundled entries must sit at positions that
            // array covers. Other pips load their thumb file from the app's files directory,
            // synchronously on the UI thread.
            if (pip.getString("assets").equals("1")) {

              b_button.setImageResource(Constants.pips_res[i]);
            } else {
              b_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath()
                  + "/" + pip.getString("thumb")));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          final JSONObject finalPip = pip;
          b_button.setOnClickListener(new View.OnClickListener() {
            // A tap rebuilds the frame from scratch. The old layout and frame image are removed,
            // and a new masked layout and photo view are made with the current filtered
            // foreground. They are sized and placed from this pip's numbers, and the mask and
            // frame come from assets or files. Zoom and pan restart because the attacher is new.
            @Override
            public void onClick(View view) {
              current_object = finalPip;

              image_layout.removeAllViews();
              root_layout.removeView(image_layout);
              root_layout.removeView(frame_img);

              image_layout = new MaskableFrameLayout(DashActivity.this);


              image_view = new PhotoView(DashActivity.this);
              mAttacher = new PhotoViewAttacher(image_view);

              mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);

              image_view.setImageBitmap(filtered_img);

              // Defaults of 0 stay for any key that is missing; keys read before a missing one
              // keep their values, because getInt throws at the first missing key.
              float layout_height = 0, layout_width = 0;
              int layout_top = 0, layout_left = 0;

              try {
                layout_height = finalPip.getInt("height");
                layout_width = finalPip.getInt("width");
                layout_top = finalPip.getInt("top");
                layout_left = finalPip.getInt("left");
              } catch (JSONException e) {
                e.printStackTrace();
              }

              int pip_height = (int) (screenScale * layout_height);
              int pip_width = (int) (screenScale * layout_width);
              // Both mask fields are set to null before init receives the new mask drawable.
              image_layout.mDrawableMask = null;
              image_layout.mFinalMask = null;
              Bitmap b = null;
              try {
                if (finalPip.getString("assets").equals("1")) {
                  b = ImageLoader.getInstance().loadImageSync("assets://" + finalPip.getString("frame"));
                } else {
                  b = ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath()
                      + "/" + finalPip.getString("frame"));
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              Drawable d = null;

              try {
                if (finalPip.getString("assets").equals("1")) {

                  d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync(
                      "assets://" + finalPip.getString("mask")));
                } else {
                  d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync(
                      "file:///" + context.getFilesDir().getAbsolutePath() + "/" + finalPip.getString("mask")));
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
              image_layout.init(d, 5);
              frame_img.setImageBitmap(b);
              image_layout.addView(image_view);
              // The photo layout is re-added before the frame image so the frame stays on top;
              // bringToFront then lifts stickers and labels above both.
              root_layout.addView(image_layout);
              image_view.setScaleX(1);
              image_view.setScaleY(1);
              image_view.setRotation(0);
              // The pivot is the centre of the original bitmap in pixels, e.g. 540, 540 for a 1080
              // x 1080 decode.
              image_view.setPivotX(original_img.getWidth() / 2);
              image_view.setPivotY(original_img.getHeight() / 2);
              image_layout.setX(layout_left * screenScale);
              image_layout.setY(layout_top * screenScale);
              image_layout.getLayoutParams().height = pip_height;
              image_layout.getLayoutParams().width = pip_width;
              root_layout.addView(frame_img);
              image_layout.invalidate();
              image_view.invalidate();
              bringToFront();

            }
          });
          pip_layout.addView(b_button);
        }
      }
    }.execute();
  }

  /**
   * Lists the fonts asset folder in the background, then adds one "Az" tile per file drawn in that
   * file's typeface. Tapping a tile loads the typeface and applies it to current_text.
   */
  private void showFonts() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();
      }

      @Override
      protected Void doInBackground(Void... arg0) {
        try {
          fonts_list = getAssets().list("fonts");

        } catch (IOException e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Each font gets an "Az" tile drawn in that font. current_font is overwritten by every
        // tile, so after the loop it holds the last font in the list until a tile is tapped.
        for (final String font_name : fonts_list) {
          TextView font_txt = new TextView(DashActivity.this);
          AssetManager am = getAssets();
          InputStream inputStream = null;
          try {
            // Opens and closes each font file. An unreadable file only prints a stack trace, and
            // its tile is still added.
            inputStream = am.open("fonts/" + font_name);
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          font_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              // The typeface is built on a worker thread into the shared current_font and applied
              // to the label in onPostExecute on the UI thread.
              new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                  try {
                    current_font = Typeface.createFromAsset(getAssets(), "fonts/"
                        + font_name);
                  } catch (NullPointerException e) {
                    e.printStackTrace();
                  }
                  return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                  current_text.setTypeface(current_font);
                }
              }.execute();
            }
          });
          try {
            font_txt.setText("Az");
            font_txt.setPadding(10, 0, 10, 0);
            font_txt.setTextSize(24);
            font_txt.setTextColor(Color.WHITE);
            font_txt.setBackgroundColor(Color.TRANSPARENT);
            current_font = Typeface.createFromAsset(getAssets(),
                "fonts/" + font_name);
            font_txt.setTypeface(current_font);
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
          fonts_board.addView(font_txt);
        }

        hideLoading();
      }
    }.execute();
  }

  /**
   * The picker opens on current_background_color, or on white while that is 0. dest_color 1
   * animates the canvas background colour, 2 sets the label background, 3 the label text colour
   * and 5 draws a 10 px border around the photo; other values only record the colour. Every OK
   * stores the picked colour in current_background_color, so the next picker opens on it whatever
   * the destination.
   */
  void openDialog(boolean supportsAlpha, final int dest_color) {
    AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, current_background_color == 0 ? Color.WHITE : current_background_color,
        supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
      @Override
      public void onOk(AmbilWarnaDialog dialog, int color) {
        // Logs the RGB part without alpha, e.g. 0x80FF8800 is logged as #FF8800.
        Log.i("color is: ", String.format("#%06X", (0xFFFFFF & color)));
        if (dest_color == 1) {
          // A 600 ms ARGB fade from the old colour to the new one. Each frame clears the back
          // image, so the background turns from the blurred photo into a plain colour.
          ValueAnimator anim = new ValueAnimator();
          anim.setIntValues(current_background_color, color);
          anim.setEvaluator(new ArgbEvaluator());
          anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
              is_blurred = false;
              back_view.setImageBitmap(null);
              back_view.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
              current_background_color = (Integer) valueAnimator.getAnimatedValue();
            }
          });
          anim.setDuration(600);
          anim.start();
        } else if (dest_color == 2) {
          try {
            current_text.setBackgroundColor(color);
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
        } else if (dest_color == 3) {
          try {
            current_text.setTextColor(color);
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
        } else if (dest_color == 5) {
          GradientDrawable border = new GradientDrawable();
          border.setColor(0x00000000);
          border.setStroke(10, color);
          // setBackgroundDrawable is used below API 16, where setBackground does not exist.
          if (Build.VERSION.SDK_INT < 16) {
            image_view.setBackgroundDrawable(border);
          } else {
            image_view.setBackground(border);
          }
        }
        current_background_color = color;
      }

      @Override
      public void onCancel(AmbilWarnaDialog dialog) {
      }

    });
    dialog.show();
  }

  /**
   * On API 16 and up, fades alpha to 1 over 100 ms and only sets VISIBLE when the fade ends, so
   * visibility checks in checkBack and onKeyDown still see the old state during that time. Older
   * versions switch visibility at once, without touching alpha.
   */
  public static void showView(final View v) {
    if (Build.VERSION.SDK_INT >= 16) {
      v.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          v.setVisibility(View.VISIBLE);
        }
      });
    } else {
      v.setVisibility(View.VISIBLE);
    }
  }

  // Filters
  ArrayList<Bitmap> filters_bmps;

  /**
   * Lists the filters asset folder in the background, then adds one button per curve file. Its
   * thumbnail is Constants.filters_res at the same index as the listing, so that array must match
   * the folder in count and order. A tap applies that curve file through its own task.
   */
  public void showFilters() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();
      }

      @Override
      protected Void doInBackground(Void... arg0) {
        try {
          filters_list = getAssets().list("filters");
        } catch (IOException e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        for (int i = 0; i < filters_list.length; i++) {
          final int finalI = i;
          ImageView b_button = new ImageView(DashActivity.this);

          LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
          int marg = (int) (5 * density);
          aparams.setMargins(marg, marg, marg, marg);
          b_button.setLayoutParams(aparams);
          b_button.setBackgroundColor(Color.TRANSPARENT);
          b_button.setScaleType(ImageView.ScaleType.CENTER);

          b_button.setImageResource(Constants.filters_res[i]);
          b_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected void onPreExecute() {
                  showLoading();
                }

                @Override
                protected Bitmap doInBackground(Void... arg0) {

                  AssetManager as = getAssets();
                  try {
                    // Loads the tone curves into the shared filter; on an IOException the curves
                    // from the previous tap stay in place.
                    InputStream is = as.open("filters/" + filters_list[finalI]);
                    filter.setFromCurveFileInputStream(is);
                    is.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }

                  // Filters always start from unfiltered sources, so a second filter replaces the
                  // first instead of stacking on it. Background mode makes a blurred and an
                  // unblurred filtered copy so that the blur bar can later re-blur the filtered
                  // background.
                  try {
                    if (current_effect_type == 1) {
                      gpuImage.setImage(original_img);
                      gpuImage.setFilter(filter);
                      filtered_img = gpuImage.getBitmapWithFilterApplied();
                    } else {
                      gpuImage.setImage(edited_blur_bmp);
                      gpuImage.setFilter(filter);
                      filtered_edited_blur_bmp = gpuImage.getBitmapWithFilterApplied();

                      gpuImage.setImage(blur_bmp);
                      gpuImage.setFilter(filter);
                      filtered_blur_bmp = gpuImage.getBitmapWithFilterApplied();
                    }
                  } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                  }

                  return current_effect_type == 1 ? filtered_img : filtered_edited_blur_bmp;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                  // The foreground result goes to the zoomable photo view and the background
                  // result to back_view; mAttacher.update refreshes the zoom matrix afterwards.
                  if (current_effect_type == 1) {
                    image_view.setImageBitmap(result);
                  } else {
                    back_view.setImageBitmap(result);
                  }
                  mAttacher.update();
                  hideLoading();
                }
              }.execute();
            }
          });
          effects_board.addView(b_button);
        }
        // Closes the loading dialog opened for building the strip; each filter tap opens and
        // closes its own.
        hideLoading();
      }

    }.execute();
  }

  /**
   * Lists the emoji/symbols asset folder in the background, then gives the grid a StickerAdapter
   * over that listing. Tapping an item adds that image as a sticker and closes the panels; the
   * other emoji loaders below follow the same steps with their own folders.
   */
  private void showSymbolsEmoji() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();

      }

      @Override
      protected Void doInBackground(Void... arg0) {

        try {
          symbols_emojis_list = getAssets().list("emoji/symbols");

        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        StickerAdapter symbols_emojis_adapter = new StickerAdapter(
            DashActivity.this, symbols_emojis_list, "emoji/symbols/");

        symbols_emojis_grid.setAdapter(symbols_emojis_adapter);

        symbols_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
            // The sticker bitmap is loaded synchronously from the same listing the adapter shows,
            // so a grid position maps to the item the user tapped.
            addStickerItem(
                ImageLoader.getInstance().loadImageSync(
                    "assets://emoji/symbols/" + symbols_emojis_list[position]));

            hideAll();
            removeButtonsColors();
          }
        });

        hideLoading();
      }
    }.execute();
  }

  private void showSmileyEmoji() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();

      }

      @Override
      protected Void doInBackground(Void... arg0) {

        try {
          smiley_emojis_list = getAssets().list("emoji/smiley");

        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        StickerAdapter smiley_emojis_adapter = new StickerAdapter(
            DashActivity.this, smiley_emojis_list, "emoji/smiley/");

        smiley_emojis_grid.setAdapter(smiley_emojis_adapter);

        smiley_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
            addStickerItem(
                ImageLoader.getInstance().loadImageSync(
                    "assets://emoji/smiley/" + smiley_emojis_list[position]));

            hideAll();
            removeButtonsColors();
          }
        });

        hideLoading();
      }
    }.execute();
  }

  private void showNatureEmoji() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();

      }

      @Override
      protected Void doInBackground(Void... arg0) {

        try {
          nature_emojis_list = getAssets().list("emoji/nature");

        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        StickerAdapter nature_emojis_adapter = new StickerAdapter(
            DashActivity.this, nature_emojis_list, "emoji/nature/");

        nature_emojis_grid.setAdapter(nature_emojis_adapter);

        nature_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
            addStickerItem(
                ImageLoader.getInstance().loadImageSync(
                    "assets://emoji/nature/" + nature_emojis_list[position]));

            hideAll();
            removeButtonsColors();
          }
        });

        hideLoading();
      }
    }.execute();
  }

  private void showObjectsEmoji() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();

      }

      @Override
      protected Void doInBackground(Void... arg0) {

        try {
          objects_emojis_list = getAssets().list("emoji/objects");

        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        StickerAdapter objects_emojis_adapter = new StickerAdapter(
            DashActivity.this, objects_emojis_list, "emoji/objects/");

        objects_emojis_grid.setAdapter(objects_emojis_adapter);

        objects_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
            addStickerItem(
                ImageLoader.getInstance().loadImageSync(
                    "assets://emoji/objects/" + objects_emojis_list[position]));

            hideAll();
            removeButtonsColors();
          }
        });

        hideLoading();
      }
    }.execute();
  }

  private void showPlacesEmoji() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showLoading();

      }

      @Override
      protected Void doInBackground(Void... arg0) {

        try {
          places_emojis_list = getAssets().list("emoji/places");

        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        StickerAdapter places_emojis_adapter = new StickerAdapter(
            DashActivity.this, places_emojis_list, "emoji/places/");

        places_emojis_grid.setAdapter(places_emojis_adapter);

        places_emojis_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
            addStickerItem(
                ImageLoader.getInstance().loadImageSync(
                    "assets://emoji/places/" + places_emojis_list[position]));

            hideAll();
            removeButtonsColors();
          }
        });

        hideLoading();
      }
    }.execute();
  }

  // Loading Animation
  public void showLoading() {
    // Each call makes a new dialog. pd keeps only the latest one; hideLoading dismisses it and
    // clears pd, so further hide calls do nothing.
    pd = new ProgressDialog(this, R.style.progress_dialog);
    pd.show();
    pd.setContentView(R.layout.progress_dialog);
  }

  public void hideLoading() {
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
  }

  /**
   * Reports the screen's start and stop to the Google Analytics library so that it can track the
   * activity.
   */
  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  /**
   * Reads the platform dimen status_bar_height, returning 0 when the resource id is not found.
   */
  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height",
        "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Clears the focus flag on every sticker; called before adding a sticker, on each touch down,
   * and before capturing the canvas.
   */
  private void resetStickersFocus() {
    for (StickerView view : mStickers) {
      view.setFocusable(false);
    }
  }

  /**
   * Raises stickers and then labels within the canvas, so after a frame rebuild labels sit above
   * stickers and both sit above the frame image.
   */
  private void bringToFront() {
    for (StickerView stickerView: mStickers) {
      stickerView.bringToFront();
    }

    for (TextView t: text_array) {
      t.bringToFront();
    }
  }

  /**
   * Each sticker is a full-canvas overlay aligned to the canvas, with the bitmap drawn inside it,
   * and added last so it is on top. The delete listener drops it from mStickers so that
   * hit-testing and raising skip it.
   */
  private void addStickerItem(final Bitmap bmp) {
    resetStickersFocus();
    final StickerView stickerView = new StickerView(this);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_BOTTOM, root_layout.getId());
    params.addRule(RelativeLayout.ALIGN_TOP, root_layout.getId());
    root_layout.addView(stickerView, params);
    stickerView.setWaterMark(bmp);

    mStickers.add(stickerView);
    stickerView.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
      @Override
      public void onDelete(StickerView stickerView) {
        if (mStickers.contains(stickerView)) {
          mStickers.remove(stickerView);
        }
      }
    });
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_dash, menu);
    return true;
  }

  /**
   * The home button runs checkBack; since its id has no case in the switch, it also reaches the
   * default branch and the superclass handler. Save passes NONE as the id, and a failed reset only
   * shows a toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    if (item.getItemId() == android.R.id.home) {
      checkBack();
    }

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.share_on_instagram_btn:
        shareOnInstagram();
        break;
      case R.id.save_image_btn:
        savePhoto(NONE);
        break;
      case R.id.share_other_btn:
        shareOnOther();
        break;
      case R.id.reset_image_btn:
        try {
          resetImage();
        } catch (IOException e) {
          Toast.makeText(context,
              R.string.cant_get_image, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;

  }

  /**
   * With no editing panel visible, asks for confirmation and returns true; Yes shows the
   * interstitial if one is loaded and finishes. With a panel open it closes all panels, clears
   * highlights and selections, and returns false.
   */
  public Boolean checkBack() {
    if (effects_v.getVisibility() != View.VISIBLE
        && text_nav.getVisibility() != View.VISIBLE
        && fonts_nav.getVisibility() != View.VISIBLE
        && image_config_nav.getVisibility() != View.VISIBLE
        && pip_nav.getVisibility() != View.VISIBLE
        && emojis_nav.getVisibility() != View.VISIBLE
        && blur_bar.getVisibility() != View.VISIBLE) {

      new AlertDialog.Builder(DashActivity.this).setMessage(R.string.confirm_close_body).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          displayInterstitial();
          finish();
        }
      }).setNegativeButton(R.string.no, null).show();

      unselectTexts();
      resetStickersFocus();
      return true;
    } else {
      hideAll();
      removeButtonsColors();
      unselectTexts();
      resetStickersFocus();
      return false;
    }
  }

  /**
   * Applies the same rule as checkBack to the first press of the back key (repeat count 0). When a
   * panel is open it closes it and returns false without passing the key to the superclass. Every
   * other key goes to the superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (effects_v.getVisibility() != View.VISIBLE
          && text_nav.getVisibility() != View.VISIBLE
          && fonts_nav.getVisibility() != View.VISIBLE
          && image_config_nav.getVisibility() != View.VISIBLE
          && pip_nav.getVisibility() != View.VISIBLE
          && emojis_nav.getVisibility() != View.VISIBLE
          && blur_bar.getVisibility() != View.VISIBLE) {

        new AlertDialog.Builder(DashActivity.this).setMessage(R.string.confirm_close_body).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            displayInterstitial();
            finish();
          }
        }).setNegativeButton(R.string.no, null).show();
        resetStickersFocus();
        handled = true;
      } else {
        hideAll();
        resetStickersFocus();
        removeButtonsColors();
        unselectTexts();
        handled = false;
      }
    } else {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  /**
   * Hides every panel and every emoji grid, including the blur bar, each with the 100 ms fade on
   * API 16 and up.
   */
  public static void hideAll() {
    hideView(text_nav);
    hideView(fonts_nav);
    hideView(effects_v);
    hideView(image_config_nav);
    hideView(emojis_nav);
    hideView(pip_nav);
    hideView(smiley_emojis_grid);
    hideView(objects_emojis_grid);
    hideView(places_emojis_grid);
    hideView(nature_emojis_grid);
    hideView(symbols_emojis_grid);
    hideView(blur_bar);
  }

  /**
   * Clearing each label's background removes the selection border drawable.
   */
  public void unselectTexts() {
    try {
      for (TextView t : text_array) {
        t.setBackgroundResource(0);
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows the ad only when it has loaded; otherwise nothing happens, and the close path finishes
   * anyway.
   */
  public void displayInterstitial() {
    if (interstitial.isLoaded()) {
      interstitial.show();
    }
  }

  public void displayVideoInter() {
    if (videoInter.isLoaded()) {
      videoInter.show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Crop result: the result extra holds the uri of the cropped file, which becomes the new
    // unfiltered foreground and is deleted after decoding. The background and uri are left as they
    // were, so a later reset returns to the uncropped photo.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        try {
          Uri file_uri = data.getParcelableExtra("result");
          original_img = Provider.decodeSampledBitmapFromUri(context, file_uri, root_width, root_width, image_res);
          image_view.setImageBitmap(original_img);
          filtered_img = original_img;
          try {
            back_view.setImageBitmap(edited_blur_bmp);
            is_blurred = true;
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
          gpuImage.setImage(filtered_img);
          mAttacher.update();

          is_blurred = false;
          // The uri's path is used directly as a file path, so the crop screen must return a file
          // uri.
          new File(file_uri.getPath()).delete();
        } catch (NullPointerException e) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              Toast.makeText(DashActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
            }
          });
          e.printStackTrace();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else if (requestCode == RESULTS_LOAD_FORE) {
      // New foreground from the gallery. It replaces uri, so reset reloads this photo, and the
      // photo view is rebuilt inside the existing masked layout using current_object's numbers.
      // Filter mode returns to foreground.
      if (resultCode == Activity.RESULT_OK && data != null) {
        try {
          uri= data.getData();

          original_img = Provider.decodeSampledBitmapFromUri(context, uri, root_width, root_width, image_res);
          filtered_img = original_img;

          // The existing masked layout is reused here after its children are cleared, unlike the
          // pip-change paths, which create a new one.
          image_layout.removeAllViews();
          root_layout.removeView(image_layout);
          root_layout.removeView(frame_img);

          // Initialize new views
          image_view = new PhotoView(DashActivity.this);
          mAttacher = new PhotoViewAttacher(image_view);
          mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
          image_view.setImageBitmap(filtered_img);
          gpuImage.setImage(filtered_img);

          current_effect_type = 1;
          setButtonColor(effects_fore_btn, getResources().getColor(R.color.main_color));
          setButtonColor(effects_back_btn, getResources().getColor(R.color.sub_color));

          image_layout.addView(image_view);
          root_layout.addView(image_layout);
          root_layout.addView(frame_img);

          float layout_height = 0, layout_width = 0;
          int layout_top = 0, layout_left = 0;

          try {
            // current_object is the default pip until a pip is tapped or comes from the store.
            layout_height = current_object.getInt("height");
            layout_width = current_object.getInt("width");
            layout_top = current_object.getInt("top");
            layout_left = current_object.getInt("left");
          } catch (JSONException e) {
            e.printStackTrace();
          }

          int pip_height = (int) (screenScale * layout_height);
          int pip_width = (int) (screenScale * layout_width);
          Log.i(TAG, "pip_height: " + pip_height);
          Log.i(TAG, "pip_width: " + pip_width);

          image_layout.getLayoutParams().height = pip_height;
          image_layout.getLayoutParams().width = pip_width;
          image_layout.mDrawableMask = null;
          image_layout.mFinalMask = null;

          Bitmap b = null;
          try {
            if (current_object.getString("assets").equals("1")) {
              b = ImageLoader.getInstance().loadImageSync("assets://" + current_object.getString("frame"));
            } else {
              b = ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath()
                  + "/" + current_object.getString("frame"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Drawable d = null;
          try {
            if (current_object.getString("assets").equals("1")) {

              d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync(
                  "assets://" + current_object.getString("mask")));
            } else {
              d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync(
                  "file:///" + context.getFilesDir().getAbsolutePath() + "/" + current_object.getString("mask")));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          image_layout.setX(layout_left * screenScale);
          image_layout.setY(layout_top * screenScale);

          image_layout.init(d, 5);
          frame_img.setImageBitmap(b);
          image_view.setScaleX(1);
          image_view.setScaleY(1);
          image_view.setRotation(0);
          image_view.setPivotX(original_img.getWidth() / 2);
          image_view.setPivotY(original_img.getHeight() / 2);
          image_layout.invalidate();
          image_view.invalidate();
          mAttacher.update();

          // Lifts stickers and labels back above the frame image that was just re-added.
          bringToFront();
        } catch (Exception e) {
          Toast.makeText(DashActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
        }

      }
    } else if (requestCode == RESULTS_LOAD_BACK) {
      // New background from the gallery: decoded, halved and blurred into all four background
      // variants, which drops any background filter; the foreground is untouched.
      if (resultCode == Activity.RESULT_OK && data != null) {
        try {
          Uri file_uri = data.getData();
          Bitmap b = Provider.decodeSampledBitmapFromUri(context, file_uri, root_width, root_width, image_res);
          blur_bmp = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, true);
          edited_blur_bmp = Blurer.fastblur(context, blur_bmp, current_blur);
          filtered_blur_bmp = blur_bmp;
          filtered_edited_blur_bmp = Blurer.fastblur(context, blur_bmp, current_blur);

          try {
            back_view.setImageBitmap(edited_blur_bmp);
            is_blurred = true;
          } catch (NullPointerException e) {
            e.printStackTrace();
          }

          mAttacher.update();
        } catch (Exception e) {
          Toast.makeText(DashActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
        }
      }

    } else if (requestCode == PIP_STORE_RESULTS) {
      if (resultCode == Activity.RESULT_OK && data != null) {

        String pip_id = data.getStringExtra("result");
        Log.i(TAG, "pip id: " + pip_id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String store_in_json = prefs.getString("store_in", "[]");
        Log.i(TAG, "store_in_json: " + store_in_json);
        try {
          // Searches the stored store_in list for the entry whose id equals the returned string.
          // equals compares the stored object, so the id must be stored as a string. With no
          // match, current_object stays as it was and the current frame is rebuilt.
          JSONArray store_in = new JSONArray(store_in_json);
          for (int index = 0; index < store_in.length(); index++) {
            JSONObject j = store_in.getJSONObject(index);
            if (j.get("id").equals(pip_id)) {
              current_object = j;
              break;
            }
          }

          image_layout.removeAllViews();
          root_layout.removeView(image_layout);
          root_layout.removeView(frame_img);

          image_layout = new MaskableFrameLayout(DashActivity.this);
          image_view = new PhotoView(DashActivity.this);

          mAttacher = new PhotoViewAttacher(image_view);
          mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
          image_view.setImageBitmap(filtered_img);

          float layout_height = 0, layout_width = 0;
          int layout_top = 0, layout_left = 0;
          try {
            layout_height = current_object.getInt("height");
            layout_width = current_object.getInt("width");
            layout_top = current_object.getInt("top");
            layout_left = current_object.getInt("left");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          int pip_height = (int) (screenScale * layout_height);
          int pip_width = (int) (screenScale * layout_width);
          image_layout.mDrawableMask = null;
          image_layout.mFinalMask = null;

          Bitmap b = null;
          try {

            // Store pips are always read from the files directory, without the assets check used
            // in the other paths.
            File outputFile = new File(context.getFilesDir().getAbsolutePath(), current_object.getString("frame"));
            b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Drawable d = null;
          try {
            File outputFile = new File(context.getFilesDir().getAbsolutePath(), current_object.getString("mask"));
            d = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath()));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The counter shows the video interstitial on the 3rd, 6th, 9th and later multiples of
          // three store picks, resetting to 0 each time.
          downloads_times += 1;
          Log.i(TAG, "DOWNLOADS TIMES: " + downloads_times);
          if (downloads_times == 3) {
            downloads_times = 0;
            displayVideoInter();
          }
          image_layout.init(d, 5);
          frame_img.setImageBitmap(b);
          image_layout.addView(image_view);
          root_layout.addView(image_layout);
          image_view.setScaleX(1);
          image_view.setScaleY(1);
          image_view.setRotation(0);
          image_view.setPivotX(original_img.getWidth() / 2);
          image_view.setPivotY(original_img.getHeight() / 2);
          image_layout.setX(layout_left * screenScale);
          image_layout.setY(layout_top * screenScale);
          image_layout.getLayoutParams().height = pip_height;
          image_layout.getLayoutParams().width = pip_width;
          root_layout.addView(frame_img);
          image_layout.invalidate();
          image_view.invalidate();

          bringToFront();

          // The pip strip is cleared before reloading so that the new pip appears without
          // duplicating the existing buttons.
          pip_layout.removeAllViews();
          showPips();

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

  }



  /**
   * On each press, clears focus on all stickers, then focuses every sticker whose content, delete
   * or control area holds the point, unless the emoji panel is open. y is made canvas-relative,
   * e.g. raw 600 minus status 72, toolbar 150 and ad 150 gives 228; x is left as it is. The event
   * is always passed on.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      resetStickersFocus();
      int x = (int) ev.getX();
      int y = (int) ev.getY() - mStatusBarHeight - mToolBarHeight - ad_layout.getHeight();

      for (StickerView stickerView : mStickers) {
        boolean isControl = stickerView.isInController(x, y);
        boolean isDelete = stickerView.isInDelete(x, y);
        boolean isContains = stickerView.getContentRect().contains(x, y);

        if (isContains || isDelete || isControl) {
          if (emojis_nav.getVisibility() == View.VISIBLE) {
            continue;
          }
          unselectTexts();
          // Focusing a sticker clears label selection and hides the text panel.
          hideView(text_nav);

          stickerView.setFocusable(true);
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Resets every toolbar button to its state drawable; callers then highlight the active ones with
   * setButtonColor.
   */
  public void removeButtonsColors() {
    effects_b.setBackgroundResource(R.drawable.button_change_color);
    flip_h_b.setBackgroundResource(R.drawable.button_sub_change_color);
    flip_v_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    image_crop_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    text_color_b.setBackgroundResource(R.drawable.button_change_color);
    text_type_b.setBackgroundResource(R.drawable.button_change_color);
    text_minus_b.setBackgroundResource(R.drawable.button_change_color);
    text_plus_b.setBackgroundResource(R.drawable.button_change_color);
    text_remove_b.setBackgroundResource(R.drawable.button_change_color);
    image_config_b.setBackgroundResource(R.drawable.button_change_color);
    text_b.setBackgroundResource(R.drawable.button_change_color);
    stickers_b.setBackgroundResource(R.drawable.button_change_color);
    pip_btn.setBackgroundResource(R.drawable.button_change_color);
    smiley_emoji_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    symbols_emoji_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    places_emoji_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    nature_emoji_b
        .setBackgroundResource(R.drawable.button_sub_change_color);
    objects_emoji_b
        .setBackgroundResource(R.drawable.button_sub_change_color);

    blur_btn.setBackgroundResource(R.drawable.button_change_color);
  }

  /**
   * Removes the background from each direct child of root.
   */
  public void unselectButtons(ViewGroup root) {
    for (int i = 0; i < root.getChildCount(); i++) {
      root.getChildAt(i).setBackgroundResource(0);
    }
  }

  /**
   * Color.parseColor accepts strings like "#FF0000" and throws IllegalArgumentException for
   * unknown ones.
   */
  public void setButtonColor(View v, String color) {
    v.setBackgroundColor(Color.parseColor(color));
  }

  public void setButtonColor(View v, int color) {
    v.setBackgroundColor(color);
  }

  /**
   * Mirror of showView: fades to 0 over 100 ms on API 16 and up and sets INVISIBLE at the end.
   * Views are kept in the layout rather than GONE, so the layout does not shift.
   */
  public static void hideView(final View v) {
    if (Build.VERSION.SDK_INT >= 16) {
      v.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          v.setVisibility(View.INVISIBLE);
        }
      });
    } else {
      v.setVisibility(View.INVISIBLE);
    }
  }

  // Share On Instagram
  public void shareOnInstagram() {
    // Captures the canvas in the background and scales it to an image_size square, e.g. 1080 px
    // down to 512 x 512. Provider.sharePhoto writes it and returns a path, or null on failure, and
    // a share chooser opens on that path. onPreExecute removes label borders and sticker focus
    // before the capture.
    new AsyncTask<RelativeLayout, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(RelativeLayout... arg0) {
        Bitmap bmp = null;
        try {
          bmp = Provider.getCacheBitMap(arg0[0]);
          // A null capture makes the scaling throw NullPointerException, which is caught, so null
          // is passed on to sharePhoto.
          bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);

        } catch (NullPointerException e) {
          e.printStackTrace();

        }
        return bmp;
      }

      @Override
      protected void onPreExecute() {
        showLoading();
        unselectTexts();
        resetStickersFocus();
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        try {
          String path = Provider.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
          if (path == null) {
            Toast.makeText(context,
                R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          } else {
            Intent intent = Provider.shareIntent("image/*", path, "#pipinstapic", true);
            startActivity(Intent.createChooser(intent, "Share to"));
          }
        } catch (NullPointerException e) {
          Toast.makeText(context,
              R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
        hideLoading();

      }

    }.execute(root_layout);
  }

  /**
   * Same capture, scale and write steps as shareOnInstagram; it differs only in the false last
   * argument to Provider.shareIntent.
   */
  public void shareOnOther() {

    new AsyncTask<RelativeLayout, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(RelativeLayout... arg0) {
        Bitmap bmp = null;
        try {
          bmp = Provider.getCacheBitMap(arg0[0]);

          bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);

        } catch (NullPointerException e) {
          e.printStackTrace();

        }
        return bmp;
      }

      @Override
      protected void onPreExecute() {
        showLoading();
        unselectTexts();
        resetStickersFocus();
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        try {
          String path = Provider.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
          if (path == null) {
            Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          } else {
            Intent intent = Provider.shareIntent("image/*", path, "#pipinstapic",
                false);
            startActivity(Intent.createChooser(intent, "Share to"));
          }
        } catch (NullPointerException e) {
          Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
        hideLoading();
      }
    }.execute(root_layout);
  }

  /**
   * Re-decodes the foreground from uri and shows it unfiltered. The background keeps its blur,
   * filter and flips, and an IOException propagates to the menu handler.
   */
  public void resetImage() throws IOException {
    original_img = Provider.decodeSampledBitmapFromUri(context, uri, root_width, root_width, image_res);
    image_view.setImageBitmap(original_img);
    filtered_img = original_img;

    gpuImage.setImage(filtered_img);

    mAttacher.update();
    is_blurred = false;
  }

  /**
   * Captures and scales the canvas like the share methods, then Provider.savePicture writes it
   * with the chosen quality, type and id; a null path or NullPointerException gives the failure
   * toast.
   */
  public void savePhoto(final int id) {

    new AsyncTask<RelativeLayout, Void, Bitmap>() {

      @Override
      protected Bitmap doInBackground(RelativeLayout... arg0) {
        Bitmap bmp = null;
        try {
            bmp = Provider.getCacheBitMap(arg0[0]);
            bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);

        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());

        }
        return bmp;
      }

      @Override
      protected void onPreExecute() {
        showLoading();
        unselectTexts();
        resetStickersFocus();
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        try {
          String filepath = Provider.savePicture(getApplicationContext(), result, image_quality, photo_type, id);
          if (filepath == null) {
            Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, R.string.saved_success, Toast.LENGTH_SHORT).show();
          }
        } catch (NullPointerException e) {
          Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
        hideLoading();
      }

    }.execute(root_layout);
  }

}
