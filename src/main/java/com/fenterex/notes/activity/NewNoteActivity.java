/*
 * Runs the screen for writing one new sticky note and saving it. The StickyView sends user actions
 * to OptionHandler as Message codes, and the bottom buttons and dialogs call the same activity
 * methods. Each dialog edits the single Note held in mNote: reminder, colour, labels and content.
 * The colour choice is also written to the "sticky_prefs" store, so the next new note starts with
 * it. saveAndQuit is the only path that stores the note. It adds the note through DBManager, maps
 * it to a launching widget if there is one, schedules its reminder and finishes. Startup also asks
 * for terms acceptance and storage permission, prepares text-to-speech and loads a banner ad.
 */
package com.fenterex.notes.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenterex.notes.Constants;
import com.fenterex.notes.DBManager;
import com.fenterex.notes.FontSizeSelectionActivity;
import com.fenterex.notes.FontStyleAdapter;
import com.fenterex.notes.Label;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.Note;
import com.fenterex.notes.R;
import com.fenterex.notes.ReminderHelper;
import com.fenterex.notes.StickyView;
import com.fenterex.notes.Utils;
import com.fenterex.notes.views.ColorPickerView;
import com.fenterex.notes.views.OptionsView;
import com.fenterex.notes.views.SetReminderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Serves as its own click listener for the inline colour swatches, as the init listener for its
 * TextToSpeech engine, and as the set listener for the reminder's date and time pickers, which
 * forward to the reminder view.
 */
public class NewNoteActivity extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Request code matched in onActivityResult; the chosen colour comes back in the "colorid"
     * extra, with -1 when absent.
     */
    private static final int MENU_COLOR_PICKER = 11;
    private static final int MENU_REMINDER = 10;
    /**
     * Ids passed to showDialog and handled by onCreateDialog, which builds each managed dialog on
     * demand.
     */
    private static final int DIALOG_FONT_STYLE = 102;
    private static final int DIALOG_FONT_SIZE = 103;
    private static final int DIALOG_MORE_OPTIONS = 104;
    /**
     * Request code used when FontSizeSelectionActivity is started. onActivityResult has no case
     * for it; the text size is applied by the preference listener when "fontsizevalue" changes.
     */
    private static final int ACTIVITY_FONT_SIZE = 12;
    /**
     * Shares its value with PERMISSION_FILE_ACCESS, but the two go to different callbacks
     * (onActivityResult and onRequestPermissionsResult), so they are never compared with each
     * other.
     */
    private static final int ACTIVITY_TOS = 14;
    private static final int PERMISSION_FILE_ACCESS = 14;

    /**
     * Stays null when TTS is off in settings or when init failed; speakText checks for null before
     * use.
     */
    private TextToSpeech mTts;
    private static final int ACTIVITY_TTS_CHECK = 13;//Tts activity request code

    /**
     * Held in a field so the options view's click handler can dismiss the dialog that contains it.
     */
    AlertDialog mOptionsDialog;

    /**
     * StickyView holding the editor (mNoteEditContent), the tag line (mTags) and the alarm
     * indicator; every content read goes through it.
     */
    StickyView stickyView; //Main view where all the options are set
    AdView mAdView;
    /**
     * Container for the banner; hidden again if the ad fails to load.
     */
    LinearLayout mAdHolder;
    DBManager mDbManager;
    //mReminderDialog=Alert dialog,mDatePickerDialog=Date picker dialog
    AlertDialog mReminderDialog;
    /**
     * Date and time pickers are rebuilt by each showReminderDialog call, seeded from the reminder
     * view's current fields.
     */
    DatePickerDialog mDatePickerDialog;
    //mTimePickerDialog=Time picker dialog
    TimePickerDialog mTimePickerDialog;
    /**
     * Reminder view of the dialog now open; onDateSet and onTimeSet write into whichever instance
     * was inflated last.
     */
    SetReminderView mRemindersView;

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread,
     * where UI and dialog calls are allowed.
     */
    OptionHandler mOptionHandler = new OptionHandler();
    AlertDialog mColorPickerDialog;
    /**
     * Inline swatch panel; onClick hides it once a colour is chosen.
     */
    View mColorPicker;
    /**
     * The one note being composed. Dialogs fill in tags, colour and reminder, and content and id
     * are set only at save time, except that handler message 7 also updates mContent.
     */
    Note mNote = new Note();
    SharedPreferences mPrefs;
    /**
     * Kept in a field so onDestroy can unregister the same instance that was registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before init calls setContentView, so the inflated views use it.
        setTheme(R.style.NewAppTheme3_NoTitle);
        init();
    }

    /**
     * Order matters here: mPrefs and mDbManager must be ready before getDefaultLabels reads them,
     * and stickyView must be found before calculateFontPrefs or getNoteLabels use it.
     */
    void init() {
        setContentView(R.layout.new_note);
        mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        mDbManager = DBManager.getIntance(this);
        // Preselects the default label unless launched from a widget; see getDefaultLabels.
        mNote.mTagIds = getDefaultLabels();
        stickyView = (StickyView) findViewById(R.id.note_view);
        // From here on the view posts its button actions to OptionHandler.
        stickyView.setHandler(mOptionHandler);
        stickyView.mNoteEditContent.setTypeface(MainActivity.mTypeface);
        mColorPicker = findViewById(R.id.color_picker);
        // In this screen only save is shown; share and edit belong to viewing an existing note.
        findViewById(R.id.share).setVisibility(View.GONE);
        findViewById(R.id.edit).setVisibility(View.GONE);
        findViewById(R.id.save).setVisibility(View.VISIBLE);
        // Applies the stored colour id to both mNote and the view, so a new note starts with the
        // last colour picked.
        calculateFontPrefs();
        stickyView.mNoteEditContent.requestFocus();

        // Shows the preselected labels as "#name " text before any edit.
        stickyView.mTags.setText(getNoteLabels(mNote));
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // When opened from another app's share sheet, only plain text is copied into the editor;
        // other MIME types leave it empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) || "text/*".equals(type)) {
                String mimeText = intent.getStringExtra(Intent.EXTRA_TEXT);
                stickyView.mNoteEditContent.setText(mimeText);
            }
        }

        mAdHolder = (LinearLayout) findViewById(R.id.ad_holder);

        // TTS is on unless the default preferences hold "prefs_tts" set to false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_tts", true)) {
            checkForTts();
        }
        // Must come after mAdHolder is assigned, because loadAds adds the banner into it.
        loadAds();
        setupSharedPrefsListener();

        // Until the terms are accepted, the terms page opens for a result; cancelling it finishes
        // this activity in onActivityResult.
        if (!WebViewActivity.isTOSAccepted(this)) {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("url", "file:///android_asset/tos_sticky.html");
            i.putExtra("title", getString(R.string.tos_title));
            i.putExtra("tos", true);
            startActivityForResult(i, ACTIVITY_TOS);
        }
        // ShortcutManager exists from API 25; reporting use of the "new_note" shortcut lets the
        // launcher rank it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                shortcutManager.reportShortcutUsed("new_note");
            }
        }
    }

    /**
     * Wires the options, speak and save buttons. The edit button is reused as a "done" button that
     * saves and quits with the editor's current text, and delete is hidden because a new note has
     * nothing to delete.
     */
    void setBottomButtons() {
        findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog();
            }
        });
        findViewById(R.id.speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the note_content view at click time, so it speaks the text as edited so
                // far.
                EditText et = (EditText) findViewById(R.id.note_content);
                speakText(et.getText().toString());
            }
        });
        ((ImageView) findViewById(R.id.edit)).setImageResource(R.drawable.ic_done_white_48dp);
        /**
         * Setting onclick listener for save button
         */
        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) findViewById(R.id.note_content);
                saveAndQuit(et.getText().toString());
            }
        });
        findViewById(R.id.delete).setVisibility(View.GONE);
    }


    /**
     * The storage prompt runs only after the terms are accepted, and again on every resume while
     * permission is missing. Proceed requests it; Cancel records "firstlaunch" as false, shows a
     * goodbye toast and closes the screen.
     */
    @Override
    protected void onResume() {
        if (WebViewActivity.isTOSAccepted(this)) {
            if (!MainActivity.hasStoragePermission(this)) {
                showError(getString(R.string.app_name), getString(R.string.permission_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(PERMISSION_FILE_ACCESS);
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putBoolean("firstlaunch", false).commit();
                        Utils.showToast(NewNoteActivity.this, R.string.provide_permission_bye);
                        NewNoteActivity.this.finish();
                    }
                });
            }
        }
        super.onResume();
    }

    /**
     * Generic alert shown by showError. Its fields are set directly by the caller before show(),
     * not through fragment arguments.
     */
    public static class ErrorDialog extends DialogFragment {
        DialogInterface.OnClickListener mClickListener = null;
        DialogInterface.OnClickListener mNegClickListener = null;
        WeakReference<NewNoteActivity> mActivity;
        String mTitle;
        String mMessage;
        String mPosText;
        String mNegText;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // If the activity has already been collected, a default empty dialog is returned
            // instead of building one.
            // A fragment the system recreates has no fields set and takes its activity.
            NewNoteActivity activity = mActivity != null ? mActivity.get() : (NewNoteActivity) getActivity();
            if (activity == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            // With no positive label given, the platform "OK" string is used.
            if (TextUtils.isEmpty(mPosText)) {
                mPosText = getString(android.R.string.ok);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(mMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(mPosText, mClickListener);
            // Title and negative button are added only when their text is non-empty, so an empty
            // or null value hides them.
            if (!TextUtils.isEmpty(mTitle)) {
                builder.setTitle(mTitle);
            }
            if (!TextUtils.isEmpty(mNegText)) {
                builder.setNegativeButton(mNegText, mNegClickListener);
            }
            return builder.create();
        }
    }

    /**
     * Fills an ErrorDialog and shows it; the activity is held weakly so the fragment does not keep
     * it alive.
     */
    public void showError(String title, String message, String posText, DialogInterface.OnClickListener posDialogListener,
                          String negText, DialogInterface.OnClickListener negDialogListener) {
        ErrorDialog ed = new ErrorDialog();
        ed.mMessage = message;
        ed.mTitle = title;
        ed.mActivity = new WeakReference<NewNoteActivity>(this);
        ed.mClickListener = posDialogListener;
        ed.mPosText = posText;
        ed.mNegText = negText;
        ed.mNegClickListener = negDialogListener;
        ed.show(getFragmentManager(), "");
    }

    @Override
    public void onBackPressed() {
        // Any non-empty text, even a single space, asks whether to save; an empty editor closes
        // without a prompt.
        if (!TextUtils.isEmpty(stickyView.mNoteEditContent.getText().toString())) {
            ConfirmUnLock cu = new ConfirmUnLock();
            cu.mActivity = new WeakReference<NewNoteActivity>(NewNoteActivity.this);
            cu.show(getSupportFragmentManager(), "");
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Requests both storage permissions together if either one is missing, and returns true only
     * when a request was sent. The answer arrives in onRequestPermissionsResult with the same
     * code.
     */
    private boolean requestPermission(int code) {
        boolean requestingNew = false;
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestingNew = true;
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, code);
        }
        return requestingNew;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FILE_ACCESS:
                // Only the first result is checked, which is the write permission because it comes
                // first in the request array. An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, getString(R.string.provide_permission_bye), Toast.LENGTH_SHORT).show();
                    // Without storage access the screen is closed after the toast.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    void checkForTts() {
        // Engine start is asynchronous; onInit on this activity decides whether mTts stays usable.
        mTts = new TextToSpeech(this, this);
    }

    private void setupSharedPrefsListener() {
        // The editor text size follows "fontsizevalue" while this screen is open. The value is in
        // dip, and 18 is the fallback when the key is removed.
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("fontsizevalue".equals(key)) {
                    stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sharedPreferences.getInt(key, 18));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Managed dialogs built on first showDialog for each id. The more-options dialog is removed
     * after use, so each showing is rebuilt from the current note.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FONT_STYLE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                SharedPreferences sp = this.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                // The saved "fontstyle" index preselects its row, with 0 when none is saved.
                int val = sp.getInt("fontstyle", 0);
                builder.setTitle(R.string.font_style);
                builder.setSingleChoiceItems(new FontStyleAdapter(getApplicationContext()), val, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        SharedPreferences sp = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                        // commit writes synchronously, so calculateFontPrefs on the next line
                        // reads the new value.
                        sp.edit().putInt("fontstyle", position).commit();
                        calculateFontPrefs();
                    }
                });
                return builder.create();
            }
            case DIALOG_FONT_SIZE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The four labels map to stored indices 0 to 3 under "fontsize", a different key
                // from the dip value in "fontsizevalue".
                String[] fs = new String[]{getString(R.string.font_size_small), getString(R.string.font_size_medium),
                        getString(R.string.font_size_large), getString(R.string.font_size_xlarge)};
                SharedPreferences sp = this.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                int val = sp.getInt("fontsize", 0);
                builder.setTitle(R.string.font_size).setSingleChoiceItems(fs, val, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        SharedPreferences sp = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                        sp.edit().putInt("fontsize", position).commit();
                        calculateFontPrefs();
                    }
                });
                return builder.create();
            }
            case DIALOG_MORE_OPTIONS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (mNote != null) {
                    // The title is the note text as last posted by the view, which can be null for
                    // a new note.
                    builder.setTitle(mNote.mContent);
                }
                int colourId = 0;
                if (mNote != null) {
                    colourId = mNote.mColorId;
                }
                // Only colour ids 0 to 3 get a thumbnail icon; ids 4 to 7 leave the dialog without
                // one.
                if (colourId == 0) {
                    builder.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.post_note_1)), this));
                } else if (colourId == 1) {
                    builder.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.post_note_2)), this));
                } else if (colourId == 2) {
                    builder.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.post_note_3)), this));
                } else if (colourId == 3) {
                    builder.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.post_note_4)), this));
                }
                // Item positions match the row order of OptionsAdapter, positions 0 to 6.
                builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Log.d("StickyNotes", "option: " + item);
                        // Removed before acting so the next showDialog builds a fresh dialog with
                        // the current title and icon.
                        removeDialog(DIALOG_MORE_OPTIONS);
                        switch (item) {
                            case 0:
                                //Copy to clip board
                                copyNotetoClipBoard();
                                break;
                            case 1:
                                //Alarm
                                launchReminder();
                                break;
                            case 2:
                                //Color picker
                                showColorPicker();
                                break;
                            case 3:
                                //Note to image
                                Note n = mNote;
                                String text = n.mContent;
                                // A null content is sent as "" so the image screen always gets a
                                // string extra.
                                if (TextUtils.isEmpty(text)) {
                                    text = "";
                                }
                                Intent i = new Intent(NewNoteActivity.this, ExportStickyToImageActivity.class);
                                i.putExtra("data", text);
                                i.putExtra("colorid", n.mColorId);
                                startActivity(i);
                                break;
                            case 4:
                                //Text size
                                Intent ts = new Intent(NewNoteActivity.this, FontSizeSelectionActivity.class);
                                startActivityForResult(ts, ACTIVITY_FONT_SIZE);
                                break;
                            case 5:
                                showDialog(DIALOG_FONT_STYLE);
                                break;
                            case 6:
                                labelsDialog();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Cancel also removes the dialog, for the same reason as after a choice.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_MORE_OPTIONS);
                    }
                });

                Dialog d = builder.create();
                // Tapping outside closes it like a cancel.
                d.setCanceledOnTouchOutside(true);
                return d;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Applies the saved style and size (18 dip by default) to the editor; style 0, which has no
     * font file, keeps the app's typeface. "colorid" (default 0) goes into mNote and repaints the
     * view.
     */
    private void calculateFontPrefs() {
        SharedPreferences sp = this.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        int val = sp.getInt("fontstyle", 0);
        int fontSize = sp.getInt("fontsizevalue", 18);
        stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        stickyView.mNoteEditContent.setTypeface(Constants.FONTS[val] != null
                ? Typeface.createFromAsset(getAssets(), Constants.FONTS[val]) : MainActivity.mTypeface);
        mNote.mColorId = sp.getInt("colorid", 0);
        stickyView.updateColor(mNote.mColorId);
    }

    /**
     * Picks the reminder time to show. A stored time is used unless it is -1; otherwise one hour
     * from now (1000*60*60 = 3,600,000 ms) is the default. The switch shows on only when
     * mReminderEnabled is 1.
     */
    private void launchReminder() {
        boolean isOn = false;
        if (mNote != null) {
            if (mNote.mReminderEnabled == 1) {
                isOn = true;
            }
            long reminder = System.currentTimeMillis() + (1000 * 60 * 60);
            if (mNote.mReminderTime != -1) {
                reminder = mNote.mReminderTime;
            }
            showReminderDialog(reminder, isOn);
        } else {
            // Fallback for a null mNote: the reminder is proposed as on, one hour ahead.
            isOn = true;
            long reminder = System.currentTimeMillis() + (1000 * 60 * 60);
            showReminderDialog(reminder, isOn);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case MENU_COLOR_PICKER:
                if (resultCode == RESULT_OK) {
                    // -1 marks a missing extra; the view is repainted only for a real id.
                    int id = intent.getIntExtra("colorid", -1);
                    if (id != -1) {
                        stickyView.updateColor(id);
                    }
                    mNote.mColorId = id;
                }
                break;
            case ACTIVITY_TTS_CHECK:
                // A passing voice data check starts an engine; otherwise the platform installer
                // for TTS data is opened.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    //Your app has correct voice data for the text to speech
                    mTts = new TextToSpeech(this, this);
                } else {
                    //No tts voice data so make one
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
                break;
            case ACTIVITY_TOS:
                // Backing out of the terms page means they were not accepted, so the screen
                // closes.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.accept_tos), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MENU_REMINDER:
                // The reminder time defaults to 0 and the enabled flag to 1 when the extras are
                // absent, and the alarm icon follows the flag.
                if (resultCode == RESULT_OK) {
                    long reminder = intent.getLongExtra("reminder", 0);
                    mNote.mReminderEnabled = intent.getIntExtra("reminderenabled", 1);
                    mNote.mReminderTime = reminder;
                    if (mNote.mReminderEnabled == 1) {
                        stickyView.setAlarmIndicator(true);
                    } else {
                        stickyView.setAlarmIndicator(false);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Empty text saves nothing and only shows a toast; either way the activity finishes. The id
     * comes from the clock cast to int, so only the low 32 bits of the millisecond time are kept.
     */
    private void saveAndQuit(String text) {
        if (!TextUtils.isEmpty(text)) {
            mNote.mContent = text;
            mNote.mNoteId = (int) System.currentTimeMillis();
            mDbManager.addNote(mNote);
            Intent i = new Intent();
            // The caller receives the new id as "addednoteid" with RESULT_OK.
            i.putExtra("addednoteid", mNote.mNoteId.intValue());
            setResult(RESULT_OK, i);
            // The widget mapping is written before the widgets are reloaded, so a widget that
            // opened this screen shows the new note.
            updateAppWidgetPrefs();
            Utils.reloadWidgets(this);
            if (mNote.mReminderEnabled == 1) {
                // An alarm is scheduled only for enabled reminders; a disabled one is stored on
                // the note only.
                ReminderHelper.addReminder(this, mNote);
            }
            Toast.makeText(this, getString(R.string.note_added), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Works as a toggle: a tap while speaking stops, otherwise the text is spoken with
     * QUEUE_FLUSH, which drops anything still queued.
     */
    void speakText(String text) {
        if (mTts != null) {
            if (mTts.isSpeaking()) {
                mTts.stop();
            } else {
                mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, getString(R.string.tts_init_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the inline swatches. Each id maps to colour 0 to 7, which is applied and stored, and
     * then the panel is hidden. An unknown view id changes nothing, but the empty edit is still
     * committed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        SharedPreferences sp = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        switch (id) {
            case R.id.yellow:
                // updateColor already stores "colorid"; the put on the shared editor writes the
                // same value again.
                updateColor(0);
                ed.putInt("colorid", 0);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.green:
                updateColor(1);
                ed.putInt("colorid", 1);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.blue:
                updateColor(2);
                ed.putInt("colorid", 2);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.pink:
                updateColor(3);
                ed.putInt("colorid", 3);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note5:
                updateColor(4);
                ed.putInt("colorid", 4);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note6:
                updateColor(5);
                ed.putInt("colorid", 5);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note7:
                updateColor(6);
                ed.putInt("colorid", 6);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note8:
                updateColor(7);
                ed.putInt("colorid", 7);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        ed.commit();
    }

    private void copyNotetoClipBoard() {
        Note n = mNote;
        if (n != null) {
            // Copies the live editor text rather than mNote.mContent, so edits that were not yet
            // posted are included.
            String text = stickyView.mNoteEditContent.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            clipboard.setText(text);
        }
    }

    /**
     * When a widget id came with the intent, the new note id is stored under that widget id as a
     * string key in "widget_mappings", and DBManager's cached note list is cleared. A normal
     * launch, with -1 or no extras, skips all of this.
     */
    private void updateAppWidgetPrefs() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int appWidgetId = -1;
        if (extras != null) {
            appWidgetId = extras.getInt("appwidgetid", -1);
        }
        if (appWidgetId != -1) {
            SharedPreferences sp = getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(appWidgetId + "", mNote.mNoteId);
            editor.commit();
            mDbManager.mNotesList.clear();
        }

    }

    /**
     * Applies a colour to view, preferences and note. -1 skips only the repaint; it is still
     * stored.
     */
    private void updateColor(int colorId) {
        if (colorId != -1) {
            stickyView.updateColor(colorId);
        }
        SharedPreferences sp = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("colorid", colorId);
        edit.commit();
        mNote.mColorId = colorId;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view and the speech engine, detaches the handler from the view so no
        // late message reaches this activity, and unregisters the preference listener.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        // Clears the view's handler reference so the view no longer holds this activity's handler.
        stickyView.mHandler = null;
        SharedPreferences sharedPreferences = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onDestroy();
    }

    private void loadAds() {
        // Builds a fresh banner each time; removeAllViews keeps the holder to a single ad view.
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(Utils.getBannerId(this));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdHolder.removeAllViews();
        mAdHolder.addView(mAdView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The holder is shown only after an ad loads and is hidden on failure.
                mAdHolder.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (mAdHolder != null) {
                    mAdHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                // Logs an analytics event when the user opens the ad.
                FlurryAgent.logEvent("AD_CLICK_ADD_NOTE");
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onInit(int status) {
        // Sets the device locale only when the engine reports it as available. Any other status,
        // or an exception, nulls mTts so speakText falls back to the failure toast.
        if (status == TextToSpeech.SUCCESS) {
            try {
                Locale loc = Locale.getDefault();
                int availability = mTts.isLanguageAvailable(loc);
                if (availability != TextToSpeech.LANG_MISSING_DATA && availability != TextToSpeech.LANG_NOT_SUPPORTED) {
                    mTts.setLanguage(loc);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mTts = null;
            }
        } else {
            mTts = null;
        }
    }

    /**
     * Fixed list of seven option rows for the more-options dialog. The list never changes, so
     * observers are ignored and item ids are unused.
     */
    class OptionsAdapter implements ListAdapter {

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout v;
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                v = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            } else {
                v = (LinearLayout) convertView;
            }
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView option = (TextView) v.findViewById(R.id.option);
            // The order here, from copy to labels, must match the position switch in the
            // DIALOG_MORE_OPTIONS click handler.
            if (position == 0) {
                icon.setImageResource(R.drawable.clipboard_copy3);
                option.setText(R.string.copy_to_clip);
            } else if (position == 1) {
                icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
                option.setText(R.string.reminder);
            } else if (position == 2) {
                icon.setImageResource(R.drawable.color_selection);
                option.setText(R.string.color);
            } else if (position == 3) {
                icon.setImageResource(R.drawable.sticky_to_image);
                option.setText(R.string.export_as_image);
            } else if (position == 4) {
                icon.setImageResource(R.drawable.text_size);
                option.setText(R.string.font_size);
            } else if (position == 5) {
                icon.setImageResource(R.drawable.font_style);
                option.setText(R.string.font_style);
            } else if (position == 6) {
                icon.setImageResource(R.drawable.labels);
                option.setText(R.string.labels);
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Shares mNote.mContent, which only holds what the view last posted with message 7, not
     * necessarily the live editor text. Empty content shows a toast instead.
     */
    void shareNote() {
        String data = mNote.mContent;
        if (TextUtils.isEmpty(data)) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, data);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
        }
    }

    /**
     * Lists every label from DBManager with a checkbox ticked when its id is in mNote.mTagIds. For
     * example, labels with ids 3 and 7 and a note holding [7] give states [false, true]. Each tick
     * changes mTagIds at once, so Done needs no action, and dismissing the dialog redraws the tag
     * line.
     */
    private void labelsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        int size = mDbManager.mTagsList.size();
        final String[] items = new String[size];
        final boolean[] states = new boolean[size];
        for (int i = 0; i < size; i++) {
            Label label = mDbManager.mTagsList.get(i);
            items[i] = label.mName;
            states[i] = false;
            // Stops at the first matching id, so a duplicate id in mTagIds still ticks the box
            // only once.
            for (Integer noteTagId : mNote.mTagIds) {
                if (noteTagId == label.mId) {
                    states[i] = true;
                    break;
                }
            }
        }

        alertDialog.setTitle(R.string.labels)
                .setCancelable(true)
                .setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Label l = mDbManager.mTagsList.get(which);
                        if (isChecked) {
                            // Adds without checking for presence; the checkbox state keeps an id
                            // from being added twice from this dialog.
                            mNote.mTagIds.add(l.mId);
                        } else {
                            // remove by value, not by index
                            mNote.mTagIds.remove(Integer.valueOf(l.mId));
                        }
                    }
                }).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stickyView.mTags.setText(getNoteLabels(mNote));
            }
        });
        // Resizes the dialog when the keyboard opens, so long label lists stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Builds the tag line in the order of mTagsList, each name prefixed with "#" and followed by a
     * space. For example, Work and Home give "#Work #Home ", and no tags give "".
     */
    private String getNoteLabels(Note n) {
        String labels = "";
        for (Label label : mDbManager.mTagsList) {
            if (n.mTagIds.contains(label.mId)) {
                labels += "#" + label.mName + " ";
            }
        }
        return labels;
    }

    /**
     * A widget launch starts with no labels. Otherwise the id stored under "label" (default 0) is
     * used, and it is added only if a label with that id exists, so a stale id gives an empty
     * list.
     */
    private ArrayList<Integer> getDefaultLabels() {
        Intent intent = getIntent();
        int appWidgetId = intent.getIntExtra("appwidgetid", -1);
        ArrayList<Integer> l = new ArrayList<>();
        if (appWidgetId == -1) {//let it load from prefs
            // A null tag list simply yields no default label.
            if (mDbManager.mTagsList != null) {
                Integer labelId = mPrefs.getInt("label", 0);
                for (Label label : mDbManager.mTagsList) {
                    if (label.mId == labelId) {
                        l.add(label.mId);
                        break;
                    }
                }
            }
        }
        return l;
    }

    /**
     * Builds the reminder dialog around a fresh SetReminderView. updateDisplay must run before the
     * pickers are created, because they are seeded from the view's year, month, day, hour and
     * minute fields. Save copies the view's state into mNote through updateReminders; Cancel
     * leaves the note unchanged.
     */
    void showReminderDialog(long time, boolean reminderEnabled) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        mRemindersView = (SetReminderView) inflater.inflate(R.layout.set_reminder_view, null);

        if (mNote != null) {
            // The header background follows the note colour, indexed by mColorId into
            // COLOR_PICK_BG_DRAW.
            mRemindersView.findViewById(R.id.image).setBackgroundResource(MainActivity.COLOR_PICK_BG_DRAW[mNote.mColorId]);
        }
        mRemindersView.updateDisplay(time, reminderEnabled);
        mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme,
                this, mRemindersView.mYear, mRemindersView.mMonth, mRemindersView.mDay);
        mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme,
                this, mRemindersView.mHour, mRemindersView.mMinute, false);

        mRemindersView.mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePickerDialog.show();
            }
        });
        mRemindersView.mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePickerDialog.show();
            }
        });

        mRemindersView.mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderDialog.dismiss();
            }
        });

        mRemindersView.mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean reminderEnabled = mRemindersView.isReminderEnabled();
                long reminderTime = mRemindersView.getTime();
                updateReminders(reminderEnabled, reminderTime);
                mReminderDialog.dismiss();
            }
        });
        TextView tv = (TextView) mRemindersView.findViewById(R.id.title_text);
        tv.setTypeface(null);
        alertDialog.setView(mRemindersView);
        mReminderDialog = alertDialog.create();
        // A transparent window background lets the custom view's own background shape show.
        mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mReminderDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker result goes to the reminder view, which holds the time being edited until
        // Save.
        mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mRemindersView.onTimeSet(view, hourOfDay, minute);
    }

    /**
     * Updates only the note in memory and its alarm icon; the alarm itself is scheduled in
     * saveAndQuit.
     */
    private void updateReminders(boolean isReminderEnabled, long time) {
        mNote.mReminderEnabled = isReminderEnabled ? 1 : 0;
        mNote.mReminderTime = time;
        if (mNote.mReminderEnabled == 1) {
            stickyView.setAlarmIndicator(true);
        } else {
            stickyView.setAlarmIndicator(false);
        }
    }

    /**
     * Shows the colour grid and maps the tapped swatch to colour id 1 to 7. Any other view, the
     * first swatch included, falls to the default of 0. The dialog is dismissed before the colour
     * is applied.
     */
    void showColorPicker() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        ColorPickerView cp = (ColorPickerView) inflater.inflate(R.layout.color_picker_new, null);

        if (mNote != null) {
            cp.findViewById(R.id.image).setBackgroundResource(MainActivity.COLOR_PICK_BG_DRAW[mNote.mColorId]);
        }
        cp.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mColorPickerDialog.dismiss();
                int id = 0;
                switch (view.getId()) {
                    case R.id.color2:
                        id = 1;
                        break;
                    case R.id.color3:
                        id = 2;
                        break;
                    case R.id.color4:
                        id = 3;
                        break;
                    case R.id.color5:
                        id = 4;
                        break;
                    case R.id.color6:
                        id = 5;
                        break;
                    case R.id.color7:
                        id = 6;
                        break;
                    case R.id.color8:
                        id = 7;
                        break;

                    default:
                        break;
                }
                updateColor(id);
            }
        });
        alertDialog.setView(cp);
        mColorPickerDialog = alertDialog.create();
        mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mColorPickerDialog.show();
    }

    /**
     * Shows the detailed options sheet with the note colour as its header. Each action dismisses
     * the sheet first, then runs the same method as the matching handler message.
     */
    void showOptionsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewNoteActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        OptionsView ov = (OptionsView) inflater.inflate(R.layout.options_view, null);
        ov.detailedView();
        ov.findViewById(R.id.image).setBackgroundResource(MainActivity.COLOR_PICK_BG_DRAW[mNote.mColorId]);
        ov.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOptionsDialog.dismiss();
                switch (view.getId()) {
                    case R.id.share:
                        shareNote();
                        break;
                    case R.id.text_size:
                        Intent ts = new Intent(NewNoteActivity.this, FontSizeSelectionActivity.class);
                        startActivityForResult(ts, ACTIVITY_FONT_SIZE);
                        break;
                    case R.id.alarm:
                        launchReminder();
                        break;
                    case R.id.copy:
                        copyNotetoClipBoard();
                        break;
                    case R.id.color:
                        showColorPicker();
                        break;
                    case R.id.labels:
                        labelsDialog();
                        break;
                    case R.id.font:
                        showDialog(DIALOG_FONT_STYLE);
                        break;
                    default:
                        break;
                }
            }
        });
        alertDialog.setView(ov);
        // Lock entries are hidden because locking does not apply to a note that is not saved yet.
        ov.findViewById(R.id.lock).setVisibility(View.GONE);
        ov.findViewById(R.id.lock_line).setVisibility(View.GONE);

        mOptionsDialog = alertDialog.create();
        mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mOptionsDialog.show();
    }

    /**
     * Maps StickyView's message codes to actions: 2 save, 3 copy, 4 share obj text, 5 reminder, 6
     * colour, 7 store obj as content, 8 options, 9 speak, 10 labels. Codes 2, 4, 7 and 9 expect
     * msg.obj to be a String.
     */
    class OptionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    showOptionsDialog();
                    break;
                case 4:
                    String note = (String) msg.obj;
                    if (TextUtils.isEmpty(note)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
                        // The early return on empty text skips super.handleMessage, which matters
                        // only if a base handler behaviour is relied on.
                        return;
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/*");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, note);
                        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
                    }
                    break;
                case 2:
                    String content = (String) msg.obj;
                    saveAndQuit(content);
                    break;
                case 9:
                    String text = (String) msg.obj;
                    speakText(text);
                    break;
                case 5:
                    launchReminder();
                    break;
                case 6:
                    showColorPicker();
                    break;
                case 3:
                    copyNotetoClipBoard();
                    break;
                case 10:
                    labelsDialog();
                    break;
                case 7:
                    String noteStr = (String) msg.obj;
                    mNote.mContent = noteStr;
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Shown on back when the editor has text. Yes saves the current editor text and quits; No
     * finishes without saving. The activity is held weakly and set by the caller before show().
     */
    public static class ConfirmUnLock extends androidx.fragment.app.DialogFragment {
        WeakReference<NewNoteActivity> mActivity;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // With no live activity, a default dialog is returned in place of the prompt.
            if (mActivity == null || mActivity.get() == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            final NewNoteActivity activity = mActivity.get();
            String message = getString(R.string.confirm_save);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            NewNoteActivity nna = mActivity.get();
                            nna.saveAndQuit(nna.stickyView.mNoteEditContent.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mActivity.get().finish();
                        }
                    });

            return builder.create();
        }
    }
}
