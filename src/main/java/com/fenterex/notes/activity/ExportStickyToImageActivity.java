/*
 * Renders a note's text as an image and shares it. onCreate reads the extras and refuses empty
 * text. drawNote then lays the text out with a StaticLayout onto a bitmap in the note's colour.
 * That bitmap is shown in the ImageView and written by saveImage. Only a file that was written
 * goes to shareImage, which sends it through a FileProvider content uri.
 */
package com.fenterex.notes.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.fenterex.notes.MainActivity;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the "data" text on the sticky colour "colorid" into a bitmap, shows it, writes it as a PNG
 * under StickyNotes/temp (emptied by MainActivity.onDestroy) and offers it to share.
 */
public class ExportStickyToImageActivity extends AppCompatActivity {

    /**
     * Both sizes are in pixels: a 720-pixel-wide image with a 48-pixel margin on each side leaves
     * 624 pixels for the text.
     */
    private static final int IMAGE_WIDTH = 720;
    private static final int PADDING = 48;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("data");
        // Empty text is refused the same way sharing refuses it.
        if (TextUtils.isEmpty(data)) {
            Utils.showToast(getApplicationContext(), R.string.empty_text);
            finish();
            return;
        }
        FlurryAgent.logEvent(Utils.FLURRY_EVENT_IMAGEEXPORT);
        // colorid indexes MainActivity.COLOR_PICK_BG; a missing extra gives 0, the first colour.
        int colorId = getIntent().getIntExtra("colorid", 0);

        setContentView(R.layout.activity_export_image);
        Bitmap bitmap = drawNote(data, getResources().getColor(MainActivity.COLOR_PICK_BG[colorId]));
        ((ImageView) findViewById(R.id.export_image)).setImageBitmap(bitmap);

        File file = saveImage(bitmap);
        if (file != null) {
            shareImage(file);
        }
    }

    private Bitmap drawNote(String text, int color) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        // Lines wrap at IMAGE_WIDTH - 2 * PADDING = 624 pixels, in a 40-pixel black anti-aliased
        // font with no extra line spacing.
        StaticLayout layout = new StaticLayout(text, paint, IMAGE_WIDTH - 2 * PADDING,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        // At least square, like a sticky; longer text makes it taller.
        int height = Math.max(IMAGE_WIDTH, layout.getHeight() + 2 * PADDING);
        // For example, a layout 1000 pixels tall gives max(720, 1000 + 96) = 1096 pixels of
        // height, while a single short line stays at 720 by 720.
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Canvas canvas = new Canvas(bitmap);
        // StaticLayout draws from (0, 0), so shifting the canvas by the padding puts the text
        // inside the margins.
        canvas.translate(PADDING, PADDING);
        layout.draw(canvas);
        return bitmap;
    }

    private File saveImage(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StickyNotes/temp");
        dir.mkdirs();
        // The millisecond timestamp gives each export its own name, so an earlier image still
        // being shared is not overwritten.
        File file = new File(dir, "sticky_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void shareImage(File file) {
        // A content uri, since file uris may not leave the app from Android N on.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the content uri without holding a permission of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
    }
}
