/*
 * Holds app-wide constants and static helpers: preference keys and event names, ad unit ids chosen
 * by the store_code string resource, a scaler that fits icons into a 35 dp thumbnail, a file
 * copier, a broadcast that makes both widget providers redraw, and grid sizing from screen width.
 * createIconThumbnail shares one Canvas, one Rect and a lazily computed size across calls, guarded
 * by a lock on the canvas. The other helpers keep no state.
 */
package com.fenterex.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    public final static long       ONE_DAY         = 24 * 60 * 60 * 1000;
    public static final String APP_ID = "YOUR_ADMOB_APP_ID";

    /**
     * isStoreValid accepts only these store codes.
     */
    public static final String[] VALID_STORE_CODES = {"am", "gp"};

    public static final boolean AD_ENABLED      = true;
    

    // compiled settings - should be modified during a release
    public static final boolean IS_EMULATOR = false;
    public static final boolean LOG_ENABLED = false;

    public static final String PREFS_FIRST_LAUNCH = "first_launch";
    public static final String PREFS_RATING_REM = "rating_reminder";
    public static final String PREFS_RATED = "rated";
    public static final String PREFS_CURRENT_VERSION = "version";
    public static final String MY_FLURRY_APIKEY = "";

    private static final String INTER_ADMOB_GENERIC_ID = "";
    private static final String INTER_ADMOB_AMAZON_ID = "";
    private static final String INTER_ADMOB_GOOGLEPLAY_ID = "";
    private static final String INTER_ADMOB_SAMSUNG_ID = "";

    private static final String BANNER_ADMOB_GENERIC_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String BANNER_ADMOB_AMAZON_ID = "";
    private static final String BANNER_ADMOB_GOOGLEPLAY_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String BANNER_ADMOB_SAMSUNG_ID = "";

    // time gap after which the user is prompted again to rate the app
    public static final long RATING_REMINDER_GAP = ONE_DAY;

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    public static final String FLURRY_EVENT_COUNT = "COUNT";
    public static final String FLURRY_EVENT_THEME = "THEME";
    public static final String FLURRY_EVENT_FONT_STYLE = "FONT_STYLE";
    public static final String FLURRY_EVENT_COLOR_PICKER = "COLOR_PICKER";
    public static final String FLURRY_EVENT_FONT_SIZE = "FONT_SIZE";
    public static final String FLURRY_EVENT_NOTE_COUNT = "NOTECOUNT";
    public static final String FLURRY_EVENT_IMAGEEXPORT = "IMG_EXPORT";
    public static final String FLURRY_EVENT_AD_CLICK = "ADCLICK";
    public static final String FLURRY_EVENT_COPY = "COPY";
    public static final String FLURRY_EVENT_SHARE = "SHARE";
    public static final String FLURRY_EVENT_REMINDER = "REMINDER";

    /**
     * Name of the preferences file that StickyWidgetProvider reads fontsizevalue from.
     */
    public static final String PREFS_FILE_NAME = "sticky_prefs";


    public static final void Log(String text) {
    }

    
    /**
     * Maps the build's store_code resource to a banner unit id; unknown codes fall back to the
     * generic id.
     */
    public static String getBannerId(Context context){
        String storeCode = context.getString(R.string.store_code);

        if ("am".equals(storeCode)) {
            return BANNER_ADMOB_AMAZON_ID;
        } else if ("gp".equals(storeCode)) {
            return BANNER_ADMOB_GOOGLEPLAY_ID;
        } else if ("ss".equals(storeCode)) {
            return BANNER_ADMOB_SAMSUNG_ID;
        } else {
            return BANNER_ADMOB_GENERIC_ID;
        }
    }
    
    /**
     * Uses the same store mapping as getBannerId, but for interstitial ids.
     */
    public static String getInterstitialId(Context context){
        String storeCode = context.getString(R.string.store_code);

        if ("am".equals(storeCode)) {
            return INTER_ADMOB_AMAZON_ID;
        } else if ("gp".equals(storeCode)) {
            return INTER_ADMOB_GOOGLEPLAY_ID;
        } else if ("ss".equals(storeCode)) {
            return INTER_ADMOB_SAMSUNG_ID;
        } else {
            return INTER_ADMOB_GENERIC_ID;
        }
    }

    /**
     * Returns true only if store_code exactly equals one of the entries in VALID_STORE_CODES.
     */
    public static boolean isStoreValid(Context context) {
        String storeCode = context.getString(R.string.store_code);

        for (int i = 0; i < VALID_STORE_CODES.length; i++) {
            if (storeCode.equals(VALID_STORE_CODES[i])) {
                return true;
            }
        }

        return false;
    }

    public static int getTheme(int themeIndex) {
        return R.style.Theme_2;
    }

    public static int moveNextTheme(SharedPreferences preferences) {

        SharedPreferences.Editor ed = preferences.edit();
        return 3;
    }

    /**
     * Thumbnail edge in pixels, which stays -1 until the first call computes it from the screen
     * density.
     */
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;

    /**
     * Shared by every call, which is why sCanvas is locked below.
     */
    static private final Canvas sCanvas = new Canvas();
    static private final Rect sOldBounds = new Rect();

    // Fits an icon into a fixed-size square thumbnail, scaling down oversized icons
    // and centering smaller ones.
    public static Drawable createIconThumbnail(Drawable icon, Context context) {

        // The lock keeps two threads from drawing into sCanvas, or overwriting sOldBounds and the
        // size fields, at the same time.
        synchronized (sCanvas) {

            if (sIconWidth == -1) {
                final Resources resources = context.getResources();
                // 35 dp rounded to the nearest pixel: density 2.0 gives 70.5, which truncates to
                // 70.
                sIconHeight = sIconWidth = (int) (35 * resources.getDisplayMetrics().density + 0.5f);
            }
            int width = sIconWidth;
            int height = sIconHeight;

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                // Giving a PaintDrawable the thumbnail size as its intrinsic size makes the checks
                // below see no difference, so it is returned unchanged.
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            // Drawables without an intrinsic size report a non-positive value and are returned as
            // they are. So are icons that match the box in one dimension while being no larger in
            // the other.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // There are intrinsic sizes.
                if (width < sourceWidth || height < sourceHeight) {
                    // It's too big, scale it.
                    final float ratio = (float) sourceWidth / sourceHeight;
                    // Only the shorter side is shrunk, to keep the aspect ratio, while the longer
                    // side stays at the thumbnail edge. A 140 x 70 source into 70 gives a ratio of
                    // 2.0 and a 70 x 35 box, and a square source keeps the full box.
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                    // An opaque icon needs no alpha channel, so it uses the smaller RGB_565
                    // format.
                    final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
                    // The bitmap is the full square and the scaled icon is centered in it, so the
                    // 70 x 35 box above lands at x 0, y 17.
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    sOldBounds.set(icon.getBounds());
                    final int x = (sIconWidth - width) / 2;
                    final int y = (sIconHeight - height) / 2;
                    icon.setBounds(x, y, x + width, y + height);
                    icon.draw(canvas);
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                } else if (sourceWidth < width && sourceHeight < height) {
                    // Don't scale up the icon
                    final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    sOldBounds.set(icon.getBounds());
                    // The icon keeps its own size and is centered, so a 40 x 30 icon in a 70 box
                    // is drawn at x 15, y 20.
                    final int x = (sIconWidth - sourceWidth) / 2;
                    final int y = (sIconHeight - sourceHeight) / 2;
                    icon.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                    icon.draw(canvas);
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                }
            }

            return icon;
        }
    }
    
    /**
     * Overwrites outputPath in 512-byte chunks. Both streams are closed, also when an exception
     * is thrown partway.
     */
    public static void copyFile(String inputPath, String outputPath) throws IOException {

        try (InputStream in = new FileInputStream(inputPath);
                OutputStream out = new FileOutputStream(outputPath, false)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[512];
            int len;
            // read returns -1 at end of file, and the last chunk may be short, so only len bytes
            // are written.
            while ((len = in.read(buf, 0, 512)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    
    public static void showToast(Context context, int strId){
        Toast.makeText(context, context.getString(strId), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Sends the reload broadcast to LargeStickyWidgetProvider and StickyWidgetProvider, by explicit class.
     */
    public static void reloadWidgets(Context context){
        Intent updateIntent = new Intent();
        // The same intent is retargeted with setClass between the two sends;
        // StickyWidgetProvider's onReceive answers this action by redrawing every widget it has.
        updateIntent.setClass(context, LargeStickyWidgetProvider.class);
        updateIntent.setAction("com.fenterex.notes.RELOAD_ALL_NOTES");
        context.sendBroadcast(updateIntent);
        updateIntent.setClass(context, StickyWidgetProvider.class);
        context.sendBroadcast(updateIntent);        
    }

    /**
     * Counts the columns that fit across the screen: widthPixels divided by minwidth, truncated,
     * and at least 1. A 1080 px screen with minwidth 300 gives 3.6, so 3 columns, and a minwidth
     * wider than the screen still gives 1.
     */
    public static int calculateColumnCount( Context context, int minwidth ){
        DisplayMetrics met = context.getResources().getDisplayMetrics();

        float dpw = (float) met.widthPixels / minwidth;

        int nof = (int)dpw;

        if( nof == 0 ){
            nof = 1;
        }
        return nof;
    }
    
    /**
     * The column count is found the same way as in calculateColumnCount.
     */
    public static float calculateItemsWidth( Context context, int minwidth ){
        DisplayMetrics met = context.getResources().getDisplayMetrics();
        
        float dpw = (float) met.widthPixels / minwidth;

        int nof = (int)dpw;

        if( nof == 0 ){
            nof = 1;
        }
        int spacing = 0;
        
        spacing = spacing * (nof+1);
        
        Log("no. "+nof+" minwidth : "+minwidth+" dpw");
        
        
        // Splits the width evenly among nof columns as a float, adding the remainder over nof to
        // the integer quotient. 1000 px in 3 columns gives 333 + 1/3, about 333.33.
        return ((met.widthPixels - spacing)/nof)+( ((met.widthPixels - spacing)%nof)/(float)nof );
    }

}
