/*
 * Shows one stored note when its reminder fires. It first silences the reminder and cancels its
 * notification, then loads the note by id on a background thread. The note is drawn through
 * StickyView once the main-thread handler receives UPDATE_NOTE. StickyView and the option menus
 * send numbered messages to OptionHandler, which dispatches to saving, sharing, copying,
 * reminders, colour, labels, text-to-speech and lock handling. The note field is the shared state:
 * it stays null until loading finishes, and most actions assume it is set. Database writes run on
 * background threads that lock on dbManager, and a locked note stays hidden until an
 * authentication activity returns RESULT_OK.
 */
package com.fenterex.notes.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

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
import com.fenterex.notes.views.OptionsView;
import com.fenterex.notes.views.SetReminderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as the click listener for the colour swatches, the text-to-speech init callback, and the
 * date and time picker callback for the reminder dialog, so those callbacks all land on this
 * activity.
 */
public class AlarmNoteActivity extends AppCompatActivity implements View.OnClickListener,
        TextToSpeech.OnInitListener, android.app.DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Request code whose result carries "reminder" and "reminderenabled" extras, read in
     * onActivityResult.
     */
    private static final int MENU_REMINDER = 10;

    /**
     * Request code whose result carries a "colorid" extra; -1 means no colour was chosen.
     */
    private static final int MENU_COLOR_PICKER = 11;

    /**
     * Request code for FontSizeSelectionActivity. onActivityResult has no case for it; text size
     * is reapplied by the preference listener whenever "fontsizevalue" changes.
     */
    private static final int ACTIVITY_FONT_SIZE = 12;

    /**
     * Result code 1 for this request creates the speech engine; any other result opens the system
     * installer for speech data.
     */
    private static final int ACTIVITY_TTS_CHECK = 13;

    /**
     * Authentication that only reveals a locked note for this activity instance and leaves its
     * lock flag alone.
     */
    private static final int ACTIVITY_AUTHENTICATE = 14;

    /**
     * Authentication that, on success, also clears the note's lock flag through unLockNote.
     */
    private static final int ACTIVITY_AUTHENTICATE_UNLOCK = 15;

    /**
     * Shared manager instance; background writers synchronize on it so their updates do not
     * overlap.
     */
    DBManager dbManager;

    DatePickerDialog datePickerDialog;

    StickyView stickyView;

    LinearLayout adHolder;

    View colorPicker;

    SetReminderView remindersView;

    AlertDialog reminderDialog;

    TimePickerDialog timePickerDialog;

    SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    /**
     * Created as the activity is built on the main thread, so its messages run on the UI thread
     * even when posted from the loader thread.
     */
    OptionHandler optionHandler = new OptionHandler();

    /**
     * Stays null when "prefs_tts" is off or when engine init fails; message 9 then shows a toast
     * instead of speaking.
     */
    private TextToSpeech mTts;

    /**
     * Starts from the caller's "unlocked" extra and becomes true after a successful authentication
     * in this instance; it decides whether a locked note is drawn or hidden.
     */
    boolean mUnlocked;

    /**
     * Ids for showDialog, built in onCreateDialog.
     */
    private static final int DIALOG_FONT_STYLE = 102;

    private static final int DIALOG_FONT_SIZE = 103;

    private static final int DIALOG_MORE_OPTIONS = 104;

    /**
     * Message code that redraws the note; 1000 keeps it apart from codes 1 to 10, which
     * OptionHandler also handles.
     */
    private static final int UPDATE_NOTE = 1000;

    SharedPreferences prefs;

    /**
     * Null until the loader thread finishes. It is written on that thread and read on the UI
     * thread after UPDATE_NOTE arrives.
     */
    Note note = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A locked note stays hidden until authentication succeeds, unless the caller is unlocked.
        mUnlocked = getIntent().getBooleanExtra("unlocked", false);
        prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.NewAppTheme3_NoTitle);
        setContentView(R.layout.new_note);
        stickyView = (StickyView) findViewById(R.id.note_view);
        // From here on, StickyView posts its user actions to optionHandler.
        stickyView.setHandler(optionHandler);
        colorPicker = findViewById(R.id.color_picker);
        // Stops the ringing reminder before the notification is cancelled and the note loaded.
        sendBroadcast(new Intent("com.fenterex.notes.REMINDER_STOP"));
        // The "id" extra is used both as the notification id here and as the note id in loadNote;
        // when it is missing, notification 0 is cancelled.
        int reminderId = getIntent().getIntExtra("id", 0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(reminderId);
        dbManager = DBManager.getIntance(this);
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) || "text/*".equals(type)) {
                final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                stickyView.mNoteEditContent.setText(text);
            }
        }
        adHolder = (LinearLayout) findViewById(R.id.ad_holder);
        // TTS is on unless the default preferences hold "prefs_tts" set to false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_tts", true)) {
            checkForTts();
        }
        setupSharedPrefsListener();
        // Loading starts last, once the view, the handler and the listener are ready to receive
        // its result.
        loadNote();
    }

    private void loadNote() {
        // Database read runs off the UI thread; the result is handed back by message because only
        // the UI thread may touch the views. If getNote returns null, UPDATE_NOTE finishes the
        // activity.
        new Thread() {

            @Override
            public void run() {
                int id = getIntent().getIntExtra("id", 0);
                note = dbManager.getNote(id);
                // The loaded note takes its place in the manager's list, so changes made here
                // show on the main screen.
                if (note != null && dbManager.mNotesList != null) {
                    ArrayList<Note> list = note.mLocked ? dbManager.mLockedList : dbManager.mNotesList;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).mNoteId == id) {
                            list.set(i, note);
                            break;
                        }
                    }
                }
                optionHandler.sendEmptyMessage(UPDATE_NOTE);
                super.run();
            }
        }.start();
    }

    void checkForTts() {
        mTts = new TextToSpeech(this, this);
    }

    /**
     * The listener is kept in a field so onDestroy can unregister the same instance.
     * SharedPreferences holds listeners only weakly, so the field also keeps it alive. Size is
     * applied in dip to both the editor and the display view, defaulting to 18.
     */
    private void setupSharedPrefsListener() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("fontsizevalue".equals(key)) {
                    stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            sharedPreferences.getInt(key, 18));
                    stickyView.mNoteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            sharedPreferences.getInt(key, 18));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Managed dialogs are built once per id and cached until removeDialog. The font style and size
     * dialogs stay cached; the more-options dialog is removed after every choice or cancel, so it
     * is rebuilt with the note's current title and icon.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FONT_STYLE:
                AlertDialog.Builder fontStyleDialog = new AlertDialog.Builder(this);
                // The stored position is an index into Constants.FONTS, saved under "fontstyle".
                int stylePosition = getSharedPreferences(
                        "sticky_prefs", MODE_PRIVATE).getInt(
                        "fontstyle", 0);
                fontStyleDialog.setTitle(R.string.font_style);
                fontStyleDialog.setSingleChoiceItems(
                        new FontStyleAdapter(getApplicationContext()), stylePosition,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Written before calculateFontPrefs reads it back from the same
                                // "sticky_prefs" file.
                                getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit()
                                        .putInt("fontstyle", which).commit();
                                calculateFontPrefs();
                            }
                        }
                );
                return fontStyleDialog.create();
            case DIALOG_FONT_SIZE:
                AlertDialog.Builder fontSizeDialog = new AlertDialog.Builder(this);
                // The chosen index is stored under "fontsize", a different key from the
                // "fontsizevalue" that calculateFontPrefs applies.
                CharSequence fontSizes[] = {
                        AlarmNoteActivity.this.getString(R.string.font_size_small),
                        AlarmNoteActivity.this.getString(R.string.font_size_medium),
                        AlarmNoteActivity.this.getString(R.string.font_size_large),
                        AlarmNoteActivity.this.getString(R.string.font_size_xlarge)
                };
                int selectedPosition = getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt(
                        "fontsize", 0);
                fontSizeDialog.setTitle(R.string.font_size).setSingleChoiceItems(
                        fontSizes, selectedPosition,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit()
                                        .putInt("fontsize", which).commit();
                                calculateFontPrefs();
                            }
                        });
                return fontSizeDialog.create();
            case DIALOG_MORE_OPTIONS:
                final AlertDialog.Builder moreOptionsDialog = new AlertDialog.Builder(this);
                // The title is the note's whole content, so note must already be loaded.
                moreOptionsDialog.setTitle(note.mContent);
                // Only colour ids 0 to 3 get an icon; other ids leave the dialog without one.
                if (note.mColorId == 0) {
                    moreOptionsDialog.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1)), this));
                } else if (note.mColorId == 1) {
                    moreOptionsDialog.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2)), this));
                } else if (note.mColorId == 2) {
                    moreOptionsDialog.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3)), this));
                } else if (note.mColorId == 3) {
                    moreOptionsDialog.setIcon(Utils.createIconThumbnail(
                            new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4)), this));
                }
                // Cases 0 to 6 must match the row order in OptionsAdapter.getView; reordering one
                // without the other runs the wrong action.
                moreOptionsDialog.setAdapter(new OptionsAdapter(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("StickyNotes", "option: " + which);
                                // Removed before acting so the next showDialog rebuilds the dialog
                                // from the current note.
                                removeDialog(DIALOG_MORE_OPTIONS);
                                switch (which) {
                                    case 0:
                                        copyNotetoClipBoard();
                                        break;
                                    case 1:
                                        launchReminder();
                                        break;
                                    case 2:
                                        showColorPicker();
                                        break;
                                    case 3:
                                        Integer colorId = note.mColorId;
                                        String content = note.mContent;
                                        // Empty or null content is replaced by "" so the export
                                        // activity always gets a string extra.
                                        if (TextUtils.isEmpty(content)) {
                                            content = "";
                                        }
                                        Intent stickyShare = new Intent(AlarmNoteActivity.this, ExportStickyToImageActivity.class);
                                        stickyShare.putExtra("data", content);
                                        stickyShare.putExtra("colorid", colorId);
                                        startActivity(stickyShare);
                                        break;
                                    case 4:
                                        Intent sizeIntent = new Intent(AlarmNoteActivity.this, FontSizeSelectionActivity.class);
                                        startActivityForResult(sizeIntent, ACTIVITY_FONT_SIZE);
                                        break;
                                    case 5:
                                        showDialog(DIALOG_FONT_STYLE);
                                        break;
                                    case 6:
                                        labelsDialog();
                                        break;
                                }
                            }
                        }
                );
                moreOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dlg) {
                        removeDialog(DIALOG_MORE_OPTIONS);
                    }

                });
                final Dialog d = moreOptionsDialog.create();
                // An outside touch counts as a cancel, so the cancel listener also removes this
                // dialog.
                d.setCanceledOnTouchOutside(true);
                return d;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the style index and size from prefs, applies them to both text views, and reapplies
     * the note colour. The style index must lie within Constants.FONTS. With no saved values,
     * position 0 and 18 dip are used.
     */
    private void calculateFontPrefs() {
        int fontStylePosition = prefs.getInt("fontstyle", 0);
        int fontSizeValue = prefs.getInt("fontsizevalue", 18);
        stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeValue);
        stickyView.mNoteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeValue);
        stickyView.updateColor(note.mColorId);
        // A null entry in Constants.FONTS stands for the platform default, which setTypeface(null)
        // restores.
        if (Constants.FONTS[fontStylePosition] != null) {
            stickyView.mNoteEditContent.setTypeface(
                    Typeface.createFromAsset(getAssets(), Constants.FONTS[fontStylePosition]));
            stickyView.mNoteView.setTypeface(
                    Typeface.createFromAsset(getAssets(), Constants.FONTS[fontStylePosition]));
        } else {
            stickyView.mNoteEditContent.setTypeface(null);
            stickyView.mNoteView.setTypeface(null);
        }
    }

    private void launchReminder() {
        Intent reminderIntent = new Intent(this, ReminderActivity.class);
        if (note.mReminderTime == -1) {
            // default to ten minutes from now
            reminderIntent.putExtra("reminder", System.currentTimeMillis() + 600000L);
        } else {
            reminderIntent.putExtra("reminder", note.mReminderTime);
        }
        reminderIntent.putExtra("reminderenabled", note.mReminderEnabled);
        // The dialog receives the stored time unchanged and treats mReminderEnabled of 1 as
        // enabled.
        showReminderDialog(note.mReminderTime, (note.mReminderEnabled == 1));
    }

    /**
     * Reached from handler message 2 and from the "yes" button of ConfirmUnLock; the activity
     * finishes in both branches.
     */
    private void saveAndQuit(final String text) {
        if (!TextUtils.isEmpty(text)) {
            note.mContent = text;
            // The stored note keeps its id and its row is updated.
            dbManager.updateNote(this, note);
            Intent data = new Intent();
            data.putExtra("updatednoteid", note.mNoteId.intValue());
            setResult(RESULT_OK, data);
            // The widget mapping stores the note's id.
            updateAppWidgetPrefs();
        } else {
            // Empty text sets no result, so the caller sees the default cancelled result.
            Toast.makeText(this, getString(R.string.empty_note_discarded),
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * On RESULT_OK, each case reads extras from data and assumes it is non-null.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MENU_REMINDER:
                if (resultCode == RESULT_OK) {
                    // Missing extras give a time of 0 and an enabled flag of 1.
                    long reminderTime = data.getLongExtra("reminder", 0);
                    note.mReminderEnabled = data
                            .getIntExtra("reminderenabled", 1);
                    note.mReminderTime = reminderTime;
                    if (note.mReminderEnabled == 1) {
                        stickyView.setAlarmIndicator(true);
                    } else {
                        stickyView.setAlarmIndicator(false);
                    }
                    // Persisted on a background thread.
                    saveNote();
                }
                break;
            case MENU_COLOR_PICKER:
                if (resultCode == RESULT_OK) {
                    int selectedColorId = data.getIntExtra("colorid", -1);
                    if (selectedColorId != -1)
                        stickyView.updateColor(selectedColorId);
                    note.mColorId = selectedColorId;
                }
                break;
            case ACTIVITY_TTS_CHECK:
                // A passed voice data check means the engine may be created; this activity again
                // serves as its init listener.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
                    mTts = new TextToSpeech(this, AlarmNoteActivity.this);
                else {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
                break;
            case ACTIVITY_AUTHENTICATE:
                if (resultCode == RESULT_OK) {
                    // Unlocks for the rest of this instance, and the redraw then shows the
                    // content.
                    mUnlocked = true;
                    Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
                    optionHandler.sendEmptyMessage(UPDATE_NOTE);
                } else {
                    Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTIVITY_AUTHENTICATE_UNLOCK:
                if (resultCode == RESULT_OK) {
                    mUnlocked = true;
                    // The lock flag is cleared in storage as well, not only revealed.
                    unLockNote();
                    Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
                    optionHandler.sendEmptyMessage(UPDATE_NOTE);
                } else {
                    Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reveals the colour picker; onClick hides it again after a swatch is chosen.
     */
    private void showColorPicker() {
        colorPicker.setVisibility(View.VISIBLE);
        final View view1 = findViewById(R.id.yellow),
                view2 = findViewById(R.id.green),
                view3 = findViewById(R.id.blue),
                view4 = findViewById(R.id.pink),
                view5 = findViewById(R.id.note5),
                view6 = findViewById(R.id.note6),
                view7 = findViewById(R.id.note7),
                view8 = findViewById(R.id.note8);
        // Four fades of 400, 700, 1000 and 1300 ms. Each animation is shared by two swatches, so
        // yellow and note5 fade in together, then green and note6, and so on, each pair 300 ms
        // after the previous one.
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0f, 1.0f);
        alphaAnimation1.setDuration(400);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0f, 1.0f);
        alphaAnimation2.setDuration(700);
        AlphaAnimation alphaAnimation3 = new AlphaAnimation(0f, 1.0f);
        alphaAnimation3.setDuration(1000);
        AlphaAnimation alphaAnimation4 = new AlphaAnimation(0f, 1.0f);
        alphaAnimation4.setDuration(1300);
        view1.startAnimation(alphaAnimation1);
        view5.startAnimation(alphaAnimation1);
        view2.startAnimation(alphaAnimation2);
        view6.startAnimation(alphaAnimation2);
        view3.startAnimation(alphaAnimation3);
        view7.startAnimation(alphaAnimation3);
        view4.startAnimation(alphaAnimation4);
        view8.startAnimation(alphaAnimation4);
    }

    /**
     * Hides the editor, display holder, tags and buttons, and shows the lock indicator at full
     * opacity. UPDATE_NOTE dims the indicator to 0.2 once the note is unlocked.
     */
    void hideLockedContents() {
        stickyView.mLockIndicator.setAlpha(1.0f);
        stickyView.mButtonHolder.setVisibility(View.INVISIBLE);
        stickyView.mNoteView.setVisibility(View.VISIBLE);
        stickyView.mTags.setVisibility(View.GONE);
        stickyView.mNoteViewHolder.setVisibility(View.GONE);
        stickyView.mNoteEditContent.setVisibility(View.GONE);
        stickyView.mLockIndicator.setVisibility(View.VISIBLE);
        // Tapping the indicator starts authentication with ACTIVITY_AUTHENTICATE, which reveals
        // the note without unlocking it.
        stickyView.mLockIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAuthentication();
            }
        });
        // Shows the locked message with an underlined, larger prompt below it, parsed from HTML.
        stickyView.mLockIndicator.setText(Html.fromHtml(
                getString(R.string.locked_note)
                        + "<br/><br/><u><big>"
                        + getString(R.string.view_note)
                        + "</big></u>"
        ));
    }

    private void startAuthentication() {
        Intent authIntent = new Intent(this, AuthenticationActivity.class);
        startActivityForResult(authIntent, ACTIVITY_AUTHENTICATE);
    }

    @Override
    protected void onPause() {
        // Saves every time the activity leaves the foreground, then asks widgets to reload.
        saveNote();
        Utils.reloadWidgets(AlarmNoteActivity.this);
        super.onPause();
    }

    /**
     * Writes on a background thread. Synchronizing on dbManager serializes this with updateDB. The
     * null check covers a pause that happens before loadNote has finished.
     */
    private void saveNote() {
        new Thread() {

            @Override
            public void run() {
                synchronized (dbManager) {
                    if (note != null) {
                        dbManager.updateNote(AlarmNoteActivity.this, note);
                    }
                    super.run();
                }
            }
        }.start();
    }

    /**
     * Maps the eight swatch ids to colour ids 0 to 7 in layout order. Each one updates the note
     * and the view, remembers the id under "colorid" in prefs, and hides the picker. The colour
     * reaches the database at the next saveNote, for example in onPause. An unknown id commits an
     * empty edit.
     */
    public void onClick(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit();
        switch (view.getId()) {
            case R.id.yellow:
                updateColor(0);
                editor.putInt("colorid", 0);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.green:
                updateColor(1);
                editor.putInt("colorid", 1);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.blue:
                updateColor(2);
                editor.putInt("colorid", 2);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.pink:
                updateColor(3);
                editor.putInt("colorid", 3);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note5:
                updateColor(4);
                editor.putInt("colorid", 4);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note6:
                updateColor(5);
                editor.putInt("colorid", 5);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note7:
                updateColor(6);
                editor.putInt("colorid", 6);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note8:
                updateColor(7);
                editor.putInt("colorid", 7);
                colorPicker.setVisibility(View.INVISIBLE);
                break;
            default:
        }
        editor.commit();
    }

    /**
     * Copies the editor's current text rather than note.mContent, and only once the note has
     * loaded.
     */
    private void copyNotetoClipBoard() {
        if (note != null) {
            String text = stickyView.mNoteEditContent.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            clipboard.setText(text);
        }
    }

    /**
     * When launched with "appwidgetid", maps that widget to the note in "widget_mappings", using
     * the widget id as a string key; -1 means the extra is absent. For example, widget 42 and note
     * 123 store "42" -> 123. The manager's in-memory notes list is then emptied.
     */
    private void updateAppWidgetPrefs() {
        int appWidgetId = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt("appwidgetid", -1);
        }
        if (appWidgetId != -1) {
            SharedPreferences.Editor editor = getSharedPreferences("widget_mappings", MODE_PRIVATE).edit();
            editor.putInt("" + appWidgetId, note.mNoteId);
            editor.commit();
            dbManager.mNotesList.clear();
        }
    }

    /**
     * Asks whether to save the editor text before leaving.
     */
    public static class ConfirmUnLock extends DialogFragment {

        /**
         * Assigned by whoever creates the fragment; a fragment the system recreates takes its
         * activity in onCreateDialog. The weak reference keeps the fragment from holding on to a
         * destroyed activity.
         */
        WeakReference<AlarmNoteActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mActivity == null)
                mActivity = new WeakReference<>((AlarmNoteActivity) getActivity());
            AlarmNoteActivity activity = mActivity.get();
            // If the activity is gone, the fragment falls back to the default dialog.
            if (activity != null) {
                String msg = getString(R.string.confirm_save);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmNoteActivity activity = mActivity.get();
                        // "Yes" saves the editor text through saveAndQuit, which also finishes the
                        // activity.
                        activity.saveAndQuit(activity.stickyView.mNoteEditContent.getText().toString());
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" finishes without saving.
                        mActivity.get().finish();
                    }
                });
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * An id of -1 leaves the view unchanged but is still stored on the note.
     */
    private void updateColor(int colorId) {
        if (colorId != -1) {
            stickyView.updateColor(colorId);
        }
        note.mColorId = colorId;
        setResult(RESULT_OK, new Intent().putExtra("updatednoteid", note.mNoteId.intValue()));
    }

    @Override
    protected void onDestroy() {
        // Stopping and shutting down the engine releases its service connection.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        // Clearing the view's handler keeps StickyView from posting to this activity once it is
        // destroyed.
        stickyView.mHandler = null;
        // Unregisters the same instance that setupSharedPrefsListener registered.
        getSharedPreferences("sticky_prefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(
                onSharedPreferenceChangeListener);
        super.onDestroy();
    }

    /**
     * Called by the engine after creation. The default locale is set only when it has data and
     * support; otherwise the engine keeps its own language. On failure mTts becomes null, so
     * message 9 reports the failure.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            int result = mTts.isLanguageAvailable(locale);
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
                mTts.setLanguage(locale);
        } else {
            mTts = null;
        }
    }

    /**
     * Builds parallel name and checked arrays from mTagsList, checking a row when note.mTagIds
     * holds that label's id. Each toggle changes note.mTagIds and writes the tags at once on the
     * UI thread. The Done button does nothing itself; closing the dialog fires the dismiss
     * listener, which refreshes the tag text.
     */
    private void labelsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int size = dbManager.mTagsList.size();
        CharSequence tags[] = new CharSequence[size];
        boolean checkedItems[] = new boolean[size];
        for (int i = 0; i < size; i++) {
            Label tag = dbManager.mTagsList.get(i);
            tags[i] = tag.mName;
            checkedItems[i] = false;
            for (Integer tagId : note.mTagIds) {
                if (tagId == tag.mId) {
                    checkedItems[i] = true;
                    break;
                }
            }
        }
        builder.setTitle(R.string.labels).setCancelable(true)
                .setMultiChoiceItems(tags, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Label tag = dbManager.mTagsList.get(which);
                        if (isChecked) {
                            note.mTagIds.add(tag.mId);
                            dbManager.updateNoteTag(AlarmNoteActivity.this, note);
                        } else {
                            note.mTagIds.remove(tag.mId);
                            dbManager.updateNoteTag(AlarmNoteActivity.this, note);
                        }
                        setResult(RESULT_OK, new Intent().putExtra("updatednoteid", note.mNoteId.intValue()));
                    }
                }).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        // Resize mode lets the window shrink if a soft keyboard appears over the list.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                stickyView.mTags.setText(getNoteLabels(note));
            }
        });
        dialog.show();
    }

    /**
     * Joins the attached labels in mTagsList order. For example, with Work and Home attached the
     * result is "#Work #Home " with a trailing space; with no labels it is "".
     */
    private String getNoteLabels(Note tempNote) {
        String labelMessage = "";
        for (Label label : dbManager.mTagsList) {
            if (tempNote.mTagIds.contains(label.mId)) {
                labelMessage += "#" + label.mName + " ";
            }
        }
        return labelMessage;
    }

    /**
     * Builds a fresh view and dialog on each call. updateDisplay must run before the pickers are
     * made, because they are seeded from the year, month, day, hour and minute fields it fills.
     * The pickers use a 12-hour clock and report back to this activity, which forwards to
     * remindersView.
     */
    void showReminderDialog(long reminderTime, boolean isEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        remindersView = (SetReminderView) getLayoutInflater()
                .inflate(R.layout.set_reminder_view, null);
        // The background colour is looked up by note.mColorId, which must be a valid index into
        // COLOR_PICK_BG.
        remindersView.findViewById(R.id.color_bg).setBackgroundColor(
                getResources().getColor(MainActivity.COLOR_PICK_BG[note.mColorId]));
        remindersView.updateDisplay(reminderTime, isEnabled);
        datePickerDialog = new android.app.DatePickerDialog(this,
                R.style.DialogTheme, this, remindersView.mYear, remindersView.mMonth,
                remindersView.mDay);
        timePickerDialog = new android.app.TimePickerDialog(this,
                R.style.DialogTheme, this, remindersView.mHour,
                remindersView.mMinute, false);
        remindersView.mTime.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        remindersView.mDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        remindersView.mCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                reminderDialog.dismiss();
            }
        });
        // Save reads the enabled flag and the chosen time from the view before closing the dialog.
        remindersView.mSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                boolean isSet = remindersView.isReminderEnabled();
                long date = remindersView.getTime();
                updateReminders(isSet, date);
                reminderDialog.dismiss();
            }
        });
        ((TextView) remindersView.findViewById(R.id.title_text)).setTypeface(null);
        builder.setView(remindersView);
        reminderDialog = builder.create();
        // A transparent window background lets only the view's own drawing show.
        reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        reminderDialog.show();
    }


    /**
     * Only pickers made in showReminderDialog call this, so remindersView is set by then.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        remindersView.onDateSet(view, year, monthOfYear, dayOfMonth);
    }


    /**
     * Forwards the picked time in the same way as onDateSet.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        remindersView.onTimeSet(view, hourOfDay, minute);
    }

    /**
     * The time is stored even when the reminder is disabled. The note is then saved in the
     * background and passed to ReminderHelper.addReminder with its updated fields.
     */
    private void updateReminders(boolean isSet, long date) {
        note.mReminderTime = date;
        if (isSet) {
            note.mReminderEnabled = 1;
            stickyView.setAlarmIndicator(true);
        } else {
            note.mReminderEnabled = 0;
            stickyView.setAlarmIndicator(false);
        }
        saveNote();
        ReminderHelper.addReminder(this, note);
        setResult(RESULT_OK, new Intent().putExtra("updatednoteid", note.mNoteId.intValue()));
    }

    /**
     * Options dialog
     */
    AlertDialog mOptionsDialog;

    /**
     * Inflated once and reused across calls; only its contents are refreshed.
     */
    OptionsView mOptionsView;

    /**
     * Does nothing until the note has loaded.
     */
    void showOptionsDialog() {
        if (note != null) {
            if (mOptionsView == null) {
                mOptionsView = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
                mOptionsView.setClickHandler(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before each action so any dialog or activity it
                        // opens appears alone.
                        mOptionsDialog.dismiss();
                        switch (view.getId()) {
                            case R.id.copy:
                                copyNotetoClipBoard();
                                break;
                            case R.id.share:
                                shareNote();
                                break;
                            case R.id.alarm:
                                launchReminder();
                                break;
                            case R.id.color:
                                showColorPicker();
                                break;
                            case R.id.lock:
                                // A locked note that is already revealed unlocks at once;
                                // otherwise authentication comes first with
                                // ACTIVITY_AUTHENTICATE_UNLOCK. An unlocked note is locked
                                // directly.
                                if (note.mLocked) {
                                    if (mUnlocked) {
                                        unLockNote();
                                    } else {
                                        Intent auth = new Intent(AlarmNoteActivity.this, AuthenticationActivity.class);
                                        startActivityForResult(auth, ACTIVITY_AUTHENTICATE_UNLOCK);
                                    }
                                } else {
                                    lockNote();
                                }
                                break;
                            case R.id.text_size:
                                Intent sizeIntent = new Intent(AlarmNoteActivity.this, FontSizeSelectionActivity.class);
                                startActivityForResult(sizeIntent, ACTIVITY_FONT_SIZE);
                                break;
                            case R.id.delete:
                                // Moves the note to the trash and cancels its reminder, as the
                                // main screen's delete does.
                                dbManager.deleteNote(note);
                                if (note.mReminderEnabled == 1)
                                    ReminderHelper.removeReminder(AlarmNoteActivity.this, note);
                                setResult(RESULT_OK, new Intent().putExtra("deletednoteid", note.mNoteId.intValue()));
                                finish();
                                break;
                            case R.id.font:
                                showDialog(DIALOG_FONT_STYLE);
                                break;
                            case R.id.labels:
                                labelsDialog();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            // Colour, title and lock label are refreshed on every call because the view is reused.
            mOptionsView.detailedView();
            mOptionsView.mColorBg.setBackgroundColor(getResources().getColor(MainActivity.COLOR_PICK_BG[note.mColorId]));
            mOptionsView.setTitle(note.mContent);
            if (note.mLocked) {
                mOptionsView.mLockStatus.setText(R.string.un_lock_note);
            } else {
                mOptionsView.mLockStatus.setText(R.string.lock_note);
            }
            // The lock row is hidden when no "pin" is stored.
            if (TextUtils.isEmpty(prefs.getString("pin", null))) {
                mOptionsView.findViewById(R.id.lock).setVisibility(View.GONE);
                mOptionsView.findViewById(R.id.lock_line).setVisibility(View.GONE);
            }
            // The dialog is built once around the reused view.
            if (mOptionsDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(mOptionsView);
                mOptionsDialog = builder.create();
                mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            mOptionsDialog.show();
        }
    }

    /**
     * Shares the stored content, not the editor text; empty content shows a toast instead.
     */
    void shareNote() {
        if (note != null) {
            String shareText = note.mContent;
            if (TextUtils.isEmpty(shareText)) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
        }
    }

    /**
     * Fixed seven-row list for the more-options dialog. Observers are ignored because the rows
     * never change. getItem and getItemId return placeholders because the click handler uses only
     * the position.
     */
    class OptionsAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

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
            LinearLayout layout;
            // Reuses convertView when the list offers one and only resets its icon and text.
            if (convertView == null) {
                layout = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            } else {
                layout = (LinearLayout) convertView;
            }
            ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            TextView text = (TextView) layout.findViewById(R.id.option);
            if (position == 0) {
                icon.setImageResource(R.drawable.clipboard_copy3);
                text.setText(R.string.copy_to_clip);
            } else if (position == 1) {
                icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
                text.setText(R.string.reminder);
            } else if (position == 2) {
                icon.setImageResource(R.drawable.color_selection);
                text.setText(R.string.color);
            } else if (position == 3) {
                icon.setImageResource(R.drawable.sticky_to_image);
                text.setText(R.string.export_as_image);
            } else if (position == 4) {
                icon.setImageResource(R.drawable.text_size);
                text.setText(R.string.font_size);
            } else if (position == 5) {
                icon.setImageResource(R.drawable.font_style);
                text.setText(R.string.font_style);
            } else if (position == 6) {
                icon.setImageResource(R.drawable.labels);
                text.setText(R.string.labels);
            }
            return layout;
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
    }

    /**
     * Dispatches on msg.what: 1 stores text and saves, 7 stores text only, 2 saves and quits, 3
     * copies, 4 shares, 5 opens the reminder dialog, 6 opens the colour picker, 8 opens the
     * options dialog, 9 toggles speech, 10 opens labels, and UPDATE_NOTE redraws.
     */
    class OptionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Text from the view replaces the content and is persisted in the background.
                    String editTextContent = (String) msg.obj;
                    note.mContent = editTextContent;
                    saveNote();
                    setResult(RESULT_OK, new Intent().putExtra("updatednoteid", note.mNoteId.intValue()));
                    break;
                case 7:
                    // Updates content in memory only; it is saved by a later saveNote, for example
                    // in onPause.
                    String tempText = (String) msg.obj;
                    // An edit is reported to the caller as message 1 reports it.
                    if (!tempText.equals(note.mContent))
                        setResult(RESULT_OK, new Intent().putExtra("updatednoteid", note.mNoteId.intValue()));
                    note.mContent = tempText;
                    break;
                case 5:
                    launchReminder();
                    break;
                case 6:
                    showColorPicker();
                    break;
                case 8:
                    showOptionsDialog();
                    break;
                case 3:
                    copyNotetoClipBoard();
                    break;
                case 4:
                    // Shares the text carried in the message, which may differ from note.mContent.
                    String shareText = (String) msg.obj;
                    if (TextUtils.isEmpty(shareText)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/*");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
                    break;
                case 2:
                    String text = (String) msg.obj;
                    saveAndQuit(text);
                    break;
                case 9:
                    // A second request while speaking stops the speech; otherwise QUEUE_FLUSH
                    // drops anything still queued before speaking.
                    String speak = (String) msg.obj;
                    if (mTts != null) {
                        if (mTts.isSpeaking()) {
                            mTts.stop();
                        } else {
                            mTts.speak(speak, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    } else {
                        Toast.makeText(AlarmNoteActivity.this, getString(R.string.tts_init_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 10:
                    labelsDialog();
                    break;
                case UPDATE_NOTE:
                    // A null note means the load found nothing, so the activity closes.
                    if (note != null) {
                        stickyView.updateNote(note, 0, 0);
                        calculateFontPrefs();
                        stickyView.mTags.setText(getNoteLabels(note));
                        stickyView.updateColor(note.mColorId);
                        // Locked and not yet authenticated hides the content. Otherwise a locked
                        // note keeps an empty indicator dimmed to 0.2, and an unlocked note hides
                        // the indicator. In both visible cases the display holder is shown and the
                        // editor stays hidden.
                        if (note.mLocked && !mUnlocked) {
                            hideLockedContents();
                        } else {
                            if (note.mLocked) {
                                stickyView.mLockIndicator.setText("");
                                stickyView.mLockIndicator.setAlpha(0.2f);
                            } else {
                                stickyView.mLockIndicator.setVisibility(View.GONE);
                            }
                            stickyView.mButtonHolder.setVisibility(View.VISIBLE);
                            stickyView.mTags.setVisibility(View.VISIBLE);
                            stickyView.mNoteViewHolder.setVisibility(View.VISIBLE);
                            stickyView.mNoteEditContent.setVisibility(View.GONE);
                        }
                        Utils.Log("labels count : " + note.mTagIds.size() + "" + " locked : " + note.mLocked);
                        Utils.Log("note labels : " + getNoteLabels(note));
                    } else {
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Moves the cached entry from mNotesList to mLockedList, then flags the note, persists it and
     * redraws. Breaking right after remove stops the loop from iterating over the changed list.
     * When mNotesList is null, only the flag, save and redraw happen.
     */
    private void lockNote() {
        if (dbManager.mNotesList != null) {
            for (Note tempNote : dbManager.mNotesList) {
                if (note.mNoteId.equals(tempNote.mNoteId)) {
                    dbManager.mNotesList.remove(tempNote);
                    tempNote.mLocked = true;
                    dbManager.mLockedList.add(tempNote);
                    break;
                }
            }
            note.mLocked = true;
            updateDB();
            optionHandler.sendEmptyMessage(UPDATE_NOTE);
        } else {
            note.mLocked = true;
            updateDB();
            optionHandler.sendEmptyMessage(UPDATE_NOTE);
        }
    }

    /**
     * Reverses lockNote, moving the cached entry back to mNotesList; mLockedList must be non-null.
     */
    private void unLockNote() {
        for (Note tempNote : dbManager.mLockedList) {
            if (note.mNoteId.equals(tempNote.mNoteId)) {
                dbManager.mLockedList.remove(tempNote);
                tempNote.mLocked = false;
                dbManager.mNotesList.add(tempNote);
                break;
            }
        }
        note.mLocked = false;
        updateDB();
        optionHandler.sendEmptyMessage(UPDATE_NOTE);
    }

    /**
     * Writes on a background thread, synchronized with saveNote. The result naming "updatednoteid"
     * is set at once on the calling thread without waiting for the write to finish.
     */
    private void updateDB() {
        new Thread() {

            @Override
            public void run() {
                synchronized (dbManager) {
                    dbManager.updateNote(AlarmNoteActivity.this, note);
                    super.run();
                }
            }
        }.start();
        Intent data = new Intent();
        data.putExtra("updatednoteid", note.mNoteId.intValue());
        setResult(RESULT_OK, data);
    }
}
