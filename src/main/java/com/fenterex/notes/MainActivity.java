package com.fenterex.notes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.fenterex.notes.activity.AboutActivity;
import com.fenterex.notes.activity.AuthenticationActivity;
import com.fenterex.notes.activity.BaseActivity;
import com.fenterex.notes.activity.EmailSetupActivity;
import com.fenterex.notes.activity.ExportStickyToImageActivity;
import com.fenterex.notes.activity.ManageLabelsActivity;
import com.fenterex.notes.activity.NewDropboxBackupActivity;
import com.fenterex.notes.activity.NewNoteActivity;
import com.fenterex.notes.activity.NewSettingsActivity;
import com.fenterex.notes.activity.AlarmNoteActivity;
import com.fenterex.notes.activity.ReminderActivity;
import com.fenterex.notes.activity.SettingsActivity;
import com.fenterex.notes.activity.TrashActivity;
import com.fenterex.notes.activity.WebViewActivity;
import com.fenterex.notes.views.ColorPickerView;
import com.fenterex.notes.views.OptionsView;
import com.fenterex.notes.views.SetReminderView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for toolbar clicks, for the date and time pickers of the
 * reminder dialog and for the overflow popup menu, so those callbacks all land here and read the
 * note under action from mLongPressedNote and mLongPressedNotePosition.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Opened from the "sticky_prefs" file at the start of onCreate; it carries the selected label,
	 * sort option, first-launch and install stamps, PIN, ad counters and the rating and backup
	 * timestamps that the methods below compare against the clock.
	 */
	SharedPreferences mPrefs;
	//views
	ListView mTagsListView;
	/**
	 * Grid of note cards; its column count and spacing decoration are rebuilt by setUpGridView on
	 * creation and on each configuration change.
	 */
	RecyclerView mNoteGrid;
	ImageView mLockButton;
	TextView mNoteCount;
	TextView mNoteLabel;
	View mSort;
	RelativeLayout mTopToolbar;
	RelativeLayout mBottomBar;
	RelativeLayout mSortHolder1;
	RelativeLayout mSortHolder2;
	GridLayoutAnimationController mGridLayoutAnimationController;
	//adaptors
	TagAdapter mTagAdapter;
	//fields
	public static int[] COLOR_PICK_BG = new int[] {R.color.color_1,
												   R.color.color_2,
												   R.color.color_3,
												   R.color.color_4,
												   R.color.color_5,
												   R.color.color_6,
												   R.color.color_7,
												   R.color.color_8};
	/**
	 * Indexed by note.mColorId in the grid binder and in every picker and dialog that shows a
	 * note's color, so valid color ids are 0 to 7, the same range showColorPicker hands out; the
	 * order stays in step with the color1 to color8 buttons.
	 */
	public static int[] COLOR_PICK_BG_DRAW = new int[] {R.drawable.color_pick_round_1,
			   R.drawable.color_pick_round_2,
			   R.drawable.color_pick_round_3,
			   R.drawable.color_pick_round_4,
			   R.drawable.color_pick_round_5,
			   R.drawable.color_pick_round_6,
			   R.drawable.color_pick_round_7,
			   R.drawable.color_pick_round_8};
	LinearLayout mAdHolder;
	LinearLayout mAdHolder1;
	AdView mAdView;
	Handler mHandler;
	AlertDialog mOptionsDialog;
	SetReminderView mRemindersView;
	AlertDialog mReminderDialog;
	AlertDialog mColorPickerDialog;
	/**
	 * Grid position to highlight in NoteAdapter, or -1 for none; set to 0 by the receiver's
	 * NOTES_ADDED branch, and reset to -1 after a delete fade ends or two seconds after a note
	 * update.
	 */
	int mCurrentSelectionPos = -1;
	/**
	 * Static, so every screen in the process sees the same value; onCreate refreshes it and
	 * logAdData sends events only while it is true.
	 */
	public static boolean USAGE_TRACKING = true;
	//dialogs
	DatePickerDialog mDatePickerDialog;
	TimePickerDialog mTimePickerDialog;
	
	/**
	 * Request codes for startActivityForResult and ids for showDialog reach separate callbacks, so
	 * a request code may share a number with a dialog id, as ACTIVITY_COLOR_PICKER and
	 * DIALOG_CONFIRM_DELETE both use 102; only values within one group must differ.
	 */
	private static final int ACTIVITY_COLOR_PICKER = 102;
	private static final int ACTIVITY_NEW_STICKY = 105;
	private static final int PERMISSION_FILE_ACCESS = 106;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private static final int DIALOG_IMPORT = 104;
	private static final int DIALOG_NO_STICKY_FOUND = 105;
	private static final int DIALOG_UPGRADE_OLD_STICKY = 106;
	private static final int DIALOG_SORT_OPTION = 103;
	private static final int DIALOG_CONFIRM_REPLACE = 107;
	private static final int DIALOG_IMPORTING = 108;
	private static final int DIALOG_IMPORT_SUCCESSS = 109;
	private static final int ACTIVITY_AUTHENTICATE_LP_UNLOCK = 110;
	private static final int DIALOG_LINK_DROPBOX = 112;
	private static final int ACTIVITY_PIN_SETUP= 109;
	private static final int ACTIVITY_TRASH = 111;
	 
	
	/**
	 * MENU_ADD_NOTE is compared in onMenuItemClick next to resource ids from R.menu.main_screen,
	 * so its value, Menu.FIRST, must not equal any of those resource ids.
	 */
	public static final int MENU_ADD_NOTE = Menu.FIRST;
	public static final int MENU_ABOUT = Menu.FIRST + 1;
	public static final int CONTEXT_MENU_SHARE = Menu.FIRST;
	public static final int CONTEXT_MENU_SET_REMINDER = Menu.FIRST + 1;
	public static final int CONTEXT_MENU_COLOR = Menu.FIRST + 2;
	public static final int CONTEXT_MENU_DELETE = Menu.FIRST + 3;
	
	
	/**
	 * Default for the "max" preference, the number of interstitials loadAdMobInterstitial allows
	 * per calendar day.
	 */
	public static final int MAX_AD_LIMIT = 2;
	/**
	 * Filled by setUpGridView; the height copies the width, so cells are sized as squares.
	 */
	float mItemWidth;
	float mItemHeight;
	
	private InterstitialAd mInterstitial;
	
	/**
	 * Static so the loaded lists outlive a recreated activity; it stays null until loadData runs,
	 * which is why onResume, onDestroy and updateGridAdapter test it first.
	 */
	static DBManager mDbManager;
	
	boolean mReadyForEntryAnimation;
	
	Label mCurrentTag;
	
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * The grid cell fading out during deleteNote; cleared when the fade ends.
	 */
	View mTemporaryAnimatedView;
	public static Typeface mTypeface;

	public static final int ACTIVITY_NOTE_VIEW = 100;
	private static final int ACTIVITY_AUTHENTICATE= 108;
	private static final int ACTIVITY_MANAGE_TAGS= 107;
	private static final int ACTIVITY_ABOUT = 104;
	private static final int ACTIVITY_REMINDER = 101;
	
	public static final int DIALOG_OPTION = 101;
	private static final int DIALOG_UPGRADE = 123423;
	
	/**
	 * Static and process-wide: unlockSuccess sets it, while checkPIN, hideLockedNotes and
	 * onDestroy clear it; the binders show locked notes' text, and the lock menu entry the open
	 * icon, only while it is true.
	 */
	public static boolean sUnlocked = false;
	
	/**
	 * Filled by readOldStickies and consumed on a worker thread by startImporting after the user
	 * confirms.
	 */
	public ArrayList<Note> mImportedNotesList = new ArrayList<Note>();
	String mFoundStickiesMessage;
	
	/**
	 * The note the options dialog acts on, set by onLongPressed; mLongPressedNotePosition indexes
	 * the adapter's mLocalList and is also set by onItemClicked.
	 */
	Note mLongPressedNote = null;
	int mLongPressedNotePosition;
	public static boolean IS_TABLET = false;
	SimpleRecyclerAdapter mNoteAdapter;
	 /**
	  * Highest adapter position that has received the fade-in from setAnimation; nothing resets
	  * it.
	  */
	 int lastPosition;
	 
	 /**
	  * Read at each layout by SpacesItemDecoration, so a change made by setUpGridView takes effect
	  * on the next layout pass.
	  */
	 int mColumnCount = 2;
	 
	 DrawerLayout drawer;

	int mCurrentAdCount = 0;
	boolean mAdLoaded = false;
	/**
	 * Saved under "paused" by onSaveInstanceState and restored in onCreate, so a recreated
	 * activity keeps the value it had before.
	 */
	boolean mPaused = false;
	 
	/**
	 * Key of the install timestamp written by checkForFirstLaunch and read by remindDropboxBackup
	 * to hold back the backup prompt.
	 */
	public static String PREFS_INSTALL = "install_date";
	
	/**
	 * Startup order matters: the preferences are read before the theme, the theme is applied
	 * before super.onCreate, the receiver is registered before loading starts so a NOTES_LOADED
	 * broadcast can reach it, and setUpViews runs before checkVersionAndRemind because it creates
	 * mHandler.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		setTheme(mPrefs);
		super.onCreate(savedInstanceState);
				
		// Taken from a boolean resource, so its value follows the resource qualifiers of the
		// current configuration.
		IS_TABLET = getResources().getBoolean(R.bool.is_tablet);
		// The usage statistics choice stored by the settings lasts across launches.
		USAGE_TRACKING = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(SettingsActivity.PREFERENCES_USAGE_STATS, true);
		  
		// Only a restored instance carries the flag; a fresh start leaves it false.
		if(savedInstanceState != null) {
			mPaused = savedInstanceState.getBoolean("paused");
		}
		
		checkForTOS();
		setUpReceiver();
		
		// Without write permission nothing is loaded here; the dialog's proceed button asks the
		// system, and loading resumes in onRequestPermissionsResult if the permission is granted.
		if(!MainActivity.hasStoragePermission(this)) {
			showError(getString(R.string.app_name),
					  getString(R.string.permission_request),
					  getString(R.string.proceed),
					  new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermission(PERMISSION_FILE_ACCESS); 
						}
			},
			getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing firstlaunch stops checkForFirstLaunch from adding sample notes on a
					// later launch.
					mPrefs.edit().putBoolean("firstlaunch", false).commit();
					Utils.showToast(MainActivity.this, R.string.provide_permission_bye);
					MainActivity.this.finish();
				}
			});
		} else {
			// The grid is not filled here; it is built when the receiver handles NOTES_LOADED.
			loadData();
		}

		//sending a broadcast to stop playing alarm
		sendBroadcast(new Intent("com.fenterex.notes.REMINDER_STOP"));
		// The layout is inflated after the permission branch; neither branch touches views, so
		// they do not depend on it.
		setContentView(R.layout.main_holder);
		setUpViews();
		
		//loading ad after some time; the one-shot timer ends its thread once it has fired
		final Timer adTimer = new Timer();
		// A TimerTask runs on the timer's own thread, so loadAds, which creates and attaches
		// views, is posted back to the UI thread; the banner request comes 1000 ms after startup.
		adTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						loadAds();
					}
				});
				adTimer.cancel();
			}
		}, 1000);

		// The Mobile Ads library is initialized here, before the interstitial request below.
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		// Callers can pass an "ad" extra of false to skip the interstitial load; by default one is
		// requested.
		if(getIntent().getBooleanExtra("ad", true)) {
			loadAdMobInterstitial();
		}

		// The channel must exist before any reminder notification can show on API 26 and later.
		createNotificationChannel(this);

		// Relies on mHandler, which setUpViews created, to post the delayed rating prompt.
		checkVersionAndRemind();
	}
	
	
	/**
	 * Home-screen widgets are reloaded so they pick up edits made here, and a queued rating prompt
	 * is dropped so the dialog fragment is not committed while the activity is leaving the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		Utils.reloadWidgets(this);
		mHandler.removeMessages(SHOW_RATE_US);
		super.onPause();
	}

	/**
	 * Shows the bundled terms page when the terms are not yet accepted; it is started without a
	 * request code, so this screen keeps initializing underneath.
	 */
	void checkForTOS(){
    	if(!WebViewActivity.isTOSAccepted(this)){
    		Intent i = new Intent(this, WebViewActivity.class);
    		i.putExtra("url", "file:///android_asset/tos_sticky.html");
    		i.putExtra("title", getString(R.string.tos_title));
    		i.putExtra("tos", true);
    		startActivity(i);
    	}
    }



	/**
	 * What-code of the rating prompt message; setupHandler treats what 1 as the request to rebuild
	 * the grid spacing.
	 */
	private static final int SHOW_RATE_US = 2;
	/**
	 * Called on each onCreate; creating a channel with an existing id is allowed and only updates
	 * its name and description, leaving the user's importance choice intact. Below API 26 channels
	 * do not exist, so nothing is done.
	 */
	static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel("sticky_notes",
					"Reminders",
					NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Alarm");
			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Each return to the screen silences a ringing reminder, retries the first-launch setup, which
	 * needs mDbManager and so may only succeed after permission was granted, and asks the manager
	 * to refresh reminders.
	 */
	@Override
	protected void onResume() {
		mPaused = false;
		sendBroadcast(new Intent("com.fenterex.notes.REMINDER_STOP"));
		checkForFirstLaunch(mPrefs);
		if(mDbManager != null) {
			mDbManager.updateReminders(this);
		}
		super.onResume();
	}
		
	/**
	 * The drawer is closed first, so back only leaves the screen when the drawer is already shut.
	 */
	@Override
	public void onBackPressed() {
		if(drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState .putBoolean("paused", mPaused);
		super.onSaveInstanceState(outState);
	}

	/**
	 * While firstlaunch is true, each call rewrites the install time, adds sample content if the
	 * note list is empty, and clears the flag only once the terms were accepted, so the setup is
	 * retried on each resume until that happens.
	 */
	private void checkForFirstLaunch(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean firstlaunch = prefs.getBoolean("firstlaunch", true);
		// A missing key also gets the current time, so PREFS_INSTALL is present after the first
		// call.
		if(firstlaunch || !prefs.contains(PREFS_INSTALL)) {
			editor.putLong(PREFS_INSTALL, System.currentTimeMillis()).commit(); 
		}
		// mDbManager is null until loadData has run, so until then only the timestamp is written.
		if(firstlaunch && mDbManager != null) {
			if(mDbManager.mNotesList.size() == 0) {
				addsampleNote();
				editor.commit();
			}
			if(WebViewActivity.isTOSAccepted(this)) {
				showHelp(prefs);
				editor.putBoolean("firstlaunch", false);
				editor.commit();
			}
		}
	}
	
	private void showHelp(SharedPreferences prefs) {
	}

	
	/**
	 * Checks write access only; requestPermission asks for read and write together.
	 */
	public static boolean hasStoragePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The preferences are not consulted; the same no-title style is applied on every launch.
	 */
	private void setTheme(SharedPreferences prefs) {
		setTheme(R.style.NewAppTheme3_NoTitle);
	}

	/**
	 * One receiver handles several app broadcasts by action; it is registered for NOTES_LOADED,
	 * REMINDER_PLAYING and QUIT, and onDestroy unregisters it.
	 */
	private void setUpReceiver(){
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// A reminder starting while this screen is resumed is stopped at once by answering
				// with REMINDER_STOP.
				if("com.fenterex.notes.REMINDER_PLAYING".equals(intent.getAction())) {
					// In the background the reminder rings on; onResume silences it.
					if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
					sendBroadcast(new Intent("com.fenterex.notes.REMINDER_STOP"));
					return;
				}
				// Lets other components close the main screen with a QUIT broadcast.
				if("com.fenterex.notes.QUIT".equals(intent.getAction())) {
					finish();
					return;
				}
				if("com.gs.note.NOTES_ADDED".equals(intent.getAction())) {
					// Marks the first grid position for highlighting.
					mCurrentSelectionPos = 0;
				}

				// Loading finished: the grid and the drawer's labels are rebuilt from the fresh
				// lists, then the one-time reminder scheduling runs.
				if("com.gs.note.NOTES_LOADED".equals(intent.getAction())) {
					updateGridAdapter();
					updateLabelsAdapter();
					loadNewAlarms();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gs.note.NOTES_LOADED");
		filter.addAction("com.fenterex.notes.REMINDER_PLAYING");
		filter.addAction("com.fenterex.notes.QUIT");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * The instance from DBManager.getIntance is kept in the static field so a recreated activity
	 * reuses it.
	 */
	private void loadData(){
		mDbManager = DBManager.getIntance(this);
		mDbManager.startLoading();
	}
	
	
	/**
	 * Runs after setContentView; it looks up the views, wires their listeners, shares one typeface
	 * with both adapters, checks the Dropbox backup state and ends with the grid and the handler,
	 * so mHandler is null during the earlier steps.
	 */
	private void setUpViews() {
		mTypeface = Typeface.createFromAsset(getAssets(), "ProductSans-Regular.ttf");
		mTopToolbar = (RelativeLayout) findViewById(R.id.new_toolbar);
		mBottomBar = (RelativeLayout) findViewById(R.id.bottom_main_toolbar);
		mAdShown = false;
		mAdHolder = (LinearLayout)findViewById(R.id.ad_holder);
		mAdHolder1 = (LinearLayout)findViewById(R.id.ad_holder_1);
		mTagsListView = (ListView) findViewById(R.id.tags_list);
		// With a 400 ms fade, a row delay of 0.5 and a column delay of 0.1 start each row 200 ms
		// and each column 40 ms after the previous one; startImporting starts this controller
		// after an import.
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(400);
		
		mGridLayoutAnimationController = new GridLayoutAnimationController(aa);
		mGridLayoutAnimationController.setRowDelay(0.5f);
		mGridLayoutAnimationController.setDirection(GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT);
		mGridLayoutAnimationController.setColumnDelay(0.1f);
		mNoteCount = (TextView) findViewById(R.id.count);
		mNoteLabel = (TextView) findViewById(R.id.title);
		mNoteGrid = (RecyclerView) findViewById(R.id.note_grid);		
		mNoteAdapter = new SimpleRecyclerAdapter();
						
		findViewById(R.id.new_toolbar).setOnClickListener(this);
		findViewById(R.id.bottom_main_toolbar).setOnClickListener(this);
		mLockButton = (ImageView) findViewById(R.id.lock);
		mLockButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPIN();
			}
		});
		mTagAdapter = new TagAdapter();
		mTagAdapter.mFont = mTypeface;

		((TextView)findViewById(R.id.manage_tags_label)).setTypeface(mTagAdapter.mFont);
		mTagAdapter.mLayoutInflater = getLayoutInflater();
		// The drawer selection is restored from "label", where 0 stands for the All entry.
		mTagAdapter.mCurrentSelection = mPrefs.getInt("label", 0);
		mTagsListView.setAdapter(mTagAdapter);
		mTagsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									  int position, long id) {
				drawer.closeDrawer(GravityCompat.START);
				// Position 0 is the All entry that updateLabelsAdapter inserts with id 0, so
				// choosing it stores 0 and shows every note.
				Label tag = mTagAdapter.mTags.get(position);
				MainActivity.this.mCurrentTag = tag;
				MainActivity.this.mTagAdapter.mCurrentSelection = tag.mId;
				// The preference is written before updateGridAdapter because that method reads the
				// label from preferences, not from mCurrentTag.
				MainActivity.this.mPrefs.edit().putInt("label", tag.mId).commit();
				updateGridAdapter();
				mTagAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.manage_tags).setOnClickListener(this);
		findViewById(R.id.add_note).setOnClickListener(this);
		((TextView)findViewById(R.id.add_note)).setTypeface(mTypeface);
		((TextView)findViewById(R.id.title)).setTypeface(mTypeface);
		findViewById(R.id.search_note).setOnClickListener(this);
		
		mSort = findViewById(R.id.sort_note);
		mSort.setOnClickListener(this);
		
		mSortHolder1 = (RelativeLayout)findViewById(R.id.sort_button_holder_1);
		mSortHolder2 = (RelativeLayout)findViewById(R.id.sort_button_holder_2);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		findViewById(R.id.menu_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.openDrawer(GravityCompat.START);
				}
			}
		});

		// A PopupMenu does not go through the activity's menu preparation, so onPrepareOptionsMenu
		// is called by hand to remove store-specific entries and set the lock icon before showing.
		findViewById(R.id.menu_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context wrapper = new ContextThemeWrapper(MainActivity.this, R.style.PopupMenuStyle);
				PopupMenu menu = new PopupMenu(wrapper, v);
				MenuInflater inflater = menu.getMenuInflater();
				inflater.inflate(R.menu.main_screen, menu.getMenu());
				menu.setOnMenuItemClickListener(MainActivity.this);
				onPrepareOptionsMenu(menu.getMenu());
				menu.show();
			}
		});

		// Decides between prompting to link Dropbox and starting the weekly backup; it does not
		// need mHandler, so it can run before setupHandler.
		remindDropboxBackup();

		setUpGridView();
		setupHandler();
	}

	/**
	 * The handler is created on the UI thread and so posts to the main looper; what 1 restores the
	 * grid spacing after a row removal, and SHOW_RATE_US opens the rating dialog and stamps when
	 * it was shown so checkVersionAndRemind waits another day.
	 */
	void setupHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1) {
					int padding = getResources().getDimensionPixelSize(R.dimen.small_grid_padding);
					// Only one decoration is kept at index 0; removing it before adding stops
					// offsets from piling up.
					if(mNoteGrid.getItemDecorationCount() > 0) {
						mNoteGrid.removeItemDecorationAt(0);
					}
					mNoteGrid.addItemDecoration(new SpacesItemDecoration(padding));
				} else if(msg.what == SHOW_RATE_US) {
					RateUsDialog fragment = new RateUsDialog();
					// A weak reference lets the fragment outlive the activity without keeping it
					// in memory; the button handler checks it for null.
					fragment.mReference = new WeakReference<MainActivity>(MainActivity.this);
					fragment.show(MainActivity.this.getSupportFragmentManager(), "");
					mPrefs.edit().putLong("rating_reminder", System.currentTimeMillis()).commit();
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Returns early when the bar is already gone or an animation is running; the end listener
	 * clears the animation, so a later show or hide is not blocked. The bar slides up by its own
	 * height over 500 ms and becomes GONE only when the slide ends.
	 */
	void hideToolbar() {
		if(mTopToolbar.getVisibility() == View.GONE || mTopToolbar.getAnimation() != null) {
			return;
		}

		Animation slideUp = new TranslateAnimation(0, 0, 0, -mTopToolbar.getHeight());
		slideUp.setDuration(500);
		slideUp.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTopToolbar.setVisibility(View.GONE);
				mTopToolbar.setAnimation(null);
			}
		});
		mTopToolbar.startAnimation(slideUp);
	}

	/**
	 * Same pattern as hideToolbar for the bottom bar: skip if hidden or moving, slide down over
	 * 500 ms, then set GONE and clear the animation.
	 */
	void hideBottomBar() {
		if(mBottomBar.getVisibility() == View.GONE || mBottomBar.getAnimation() != null) {
			return;
		}
		Animation slideDown = new TranslateAnimation(0, 0, 0, mTopToolbar.getHeight());
		slideDown.setDuration(500);
		slideDown.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomBar.setVisibility(View.GONE);
				mBottomBar.setAnimation(null);
			}
		});
		mBottomBar.startAnimation(slideDown);
	}

	/**
	 * Slides the top bar in from one bar height above; the guard skips a bar already visible or
	 * mid-animation.
	 */
	void showToolBar() {
		if(mTopToolbar.getVisibility() == View.VISIBLE || mTopToolbar.getAnimation() != null) {
			return;
		}

		Animation slideup = new TranslateAnimation(0, 0, -mTopToolbar.getHeight(), 0);

		slideup.setDuration(500);
		slideup.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTopToolbar.setVisibility(View.VISIBLE);
				mTopToolbar.setAnimation(null);
			}
		});
		mTopToolbar.startAnimation(slideup);
	}

	/**
	 * Slides the bottom bar up into place from one bar height below, with the same visibility and
	 * running-animation guard.
	 */
	void showBottomBar() {
		if(mBottomBar.getVisibility() == View.VISIBLE || mBottomBar.getAnimation() != null) {
			return;
		}
		Animation slideup = new TranslateAnimation(0, 0, mBottomBar.getHeight(), 0);
		slideup.setDuration(500);
		slideup.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomBar.setVisibility(View.VISIBLE);
				mBottomBar.setAnimation(null);
			}
		});
		mBottomBar.startAnimation(slideup);
	}
	
	/**
	 * Computes columns and item width from the big_grid_width dimension, so a rotation can change
	 * the column count; the decoration is replaced rather than added and the adapter reattached.
	 */
	void setUpGridView() {
		int size = (int) getResources().getDimension(R.dimen.big_grid_width);
		mColumnCount = Utils.calculateColumnCount(this, size);
		mItemWidth = Utils.calculateItemsWidth(this, size);
		mItemHeight = mItemWidth;
		mNoteGrid.setLayoutManager(new GridLayoutManager(this, mColumnCount));
		if(mNoteGrid.getItemDecorationCount() > 0) {
			mNoteGrid.removeItemDecorationAt(0);
		}
		int padding = getResources().getDimensionPixelSize(R.dimen.small_grid_padding);
		mNoteGrid.setAdapter(mNoteAdapter);
		mNoteGrid.addItemDecoration(new SpacesItemDecoration(padding));

		mNoteGrid.setOnFlingListener(new RecyclerView.OnFlingListener() {
			@Override
			public boolean onFling(int velocityX, int velocityY) {
				// Returning false leaves fling handling to the RecyclerView's default scrolling.
				return false;
			}
		});
	}
	
	/**
	 * One-time pass that schedules a reminder for every loaded note on a background thread; the
	 * "newalarms" flag is set only after the loop, and only when the list exists.
	 */
	void loadNewAlarms() {
		if(!mPrefs.getBoolean("newalarms", false)) {
			new Thread() {
				
				public void run() {
					
					if(mDbManager.mNotesList != null) {
						for(Note note : mDbManager.mNotesList) {
							ReminderHelper.addReminder(MainActivity.this, note);
						}
						
						mPrefs.edit().putBoolean("newalarms", true).commit();
					}
				};
			}.start();
		}
	}

	/**
	 * Plays R.anim.santa on the spotlight image together with a fade that starts 3000 ms in and
	 * lasts 1000 ms, so the image is hidden about 4 s after starting.
	 */
	private void startSantaAnim() {
		final View view = findViewById(R.id.spotlight_image);
		view.setVisibility(View.VISIBLE);
		
		AlphaAnimation aa = new AlphaAnimation(1f, 0f);
		aa.setDuration(1000);
		aa.setStartOffset(3000);
		aa.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
			}
		});
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(AnimationUtils.loadAnimation(this, R.anim.santa));
		as.addAnimation(aa);
		
		view.startAnimation(as);
	}

	/**
	 * Managed dialogs are built once per id and cached by the activity until removeDialog, so a
	 * dialog built from current state, such as DIALOG_OPTION, has to be removed after use to be
	 * rebuilt next time.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
			case DIALOG_SORT_OPTION:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String[] items = new String[]
						{
						 	getString(R.string.color),
				 			getString(R.string.date_created),
				 			getString(R.string.date_modified),
							getString(R.string.alphabetical)
				 		 };
				// The default 1 preselects date created; the chosen index is stored as is, so the
				// items' order defines the stored sort values: 0 color, 1 created, 2 modified, 3
				// alphabetical.
				int sortby = mPrefs.getInt("sort_option", 1);
				 	builder.setTitle(R.string.sort_by).setSingleChoiceItems(items, sortby,
                      new DialogInterface.OnClickListener() {
						 @Override
						public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							 // The new option is committed before both lists and the grid are
							 // re-sorted.
							 SharedPreferences prefs = MainActivity.this.getSharedPreferences("sticky_prefs", MODE_PRIVATE);
							 prefs.edit().putInt("sort_option", which).commit();
							 mDbManager.sortNotes(mDbManager.mNotesList);
							 mDbManager.sortNotes(mDbManager.mLockedList);
							 updateGridAdapter();
							 // Setting the adapter again makes the grid drop its views and bind
							 // every row afresh.
							 mNoteGrid.setAdapter(mNoteAdapter);
						 }
					 }
                  );
				return builder.create();
				
			case DIALOG_IMPORT:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_import)
				.setMessage(R.string.import_desc)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.continue_option, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						readOldStickies();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				return builder.create();
				
			case DIALOG_NO_STICKY_FOUND:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.import_failed)
				.setMessage(R.string.no_stickies_found)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, null);
				return builder.create();
				
			case DIALOG_UPGRADE_OLD_STICKY:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_import)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.upgrade_old_sticky)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
				
			case DIALOG_IMPORTING:
				// Not cancelable, so the user waits for startImporting to dismiss it on the UI
				// thread.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.importing));
				return dialog; 
				
			case DIALOG_IMPORT_SUCCESSS:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_import);
				builder.setMessage(R.string.import_successful)
				.setPositiveButton(R.string.ok, null);
				return builder.create();
				
			// The message is the found-count text from readOldStickies; OK runs startImporting,
			// which replaces all current notes.
			case DIALOG_CONFIRM_REPLACE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_import)
				.setMessage(mFoundStickiesMessage)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startImporting();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				return builder.create();
			
			case DIALOG_CONFIRM_DELETE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirm_delete)
				.setMessage(R.string.confirm_delete_msg)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteNote();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(DIALOG_CONFIRM_DELETE);
					}
				});
				return builder.create();
				
			// The title shows the note text, an icon is set only for color ids 0 to 3, and the
			// list rows come from OptionsAdapter, whose positions 0 to 5 match the cases below.
			case DIALOG_OPTION:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(mLongPressedNote.mContent);
				if(mLongPressedNote.mColorId == 0)
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1)), this));
				else if(mLongPressedNote.mColorId == 1)
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2)), this));
				else if(mLongPressedNote.mColorId == 2)
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3)), this));
				else if(mLongPressedNote.mColorId == 3)
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4)), this));
				
				builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Log.d("StickyNotes", "option: " + which);
						// The dialog is removed, not merely dismissed, so the next long press
						// builds it again for the new note.
						removeDialog(DIALOG_OPTION);
						HashMap<String, String> param = new HashMap<String, String>(1);
						param.put("screen", "0");
						switch (which) {
						case 0:
							copyNotetoClipBoard();
							break;
							
						case 1:
							shareNote();
							break;
							
						case 2:
							launchReminder();
							break;
							
						case 3:
							showColorPicker();
							break;
							
						case 4:
							deleteNote();
							break;
						case 5:
							Note note = mLongPressedNote;
							String data = note.mContent;
							Intent i  = new Intent(MainActivity.this, ExportStickyToImageActivity.class);
							i.putExtra("data", data);
							i.putExtra("colorid", note.mColorId);
							startActivity(i);
							break;
			
						default:
							break;
						}
					}
					
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_OPTION);
					}
				});
				return builder.create();

			case DIALOG_UPGRADE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.upgrade)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.go_adfree_msg)
					.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							launchMarketForUpgrade();
						}
					})
					.setNegativeButton(R.string.i_love_ads, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
				return builder.create();
			
			// The reminder time is stamped when the dialog is built, so the next prompt waits 15
			// days whether the user links or cancels.
			case DIALOG_LINK_DROPBOX:
				mPrefs.edit().putLong(PREFS_DROPBOX_REMINDER, System.currentTimeMillis()).commit();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(null)
						.setMessage(R.string.take_backup)
						.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(MainActivity.this, NewDropboxBackupActivity.class);
								startActivity(i);
							}
						})
						.setNegativeButton(R.string.cancel, null);
				return builder.create();
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Uses the android.text ClipboardManager, which holds plain text only.
	 */
	private void copyNotetoClipBoard() {
		Note note = mLongPressedNote;
		String data = note.mContent;
		ClipboardManager clipboard = (ClipboardManager)  getSystemService(CLIPBOARD_SERVICE);
		Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
		clipboard.setText(data);
	}
	
	private void shareNote() {
		Note note = mLongPressedNote;
		String data = note.mContent;
		if(TextUtils.isEmpty(data))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
			return;
		}
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/*");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, data);
	    startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)));
		
	}
	
	/**
	 * The note is removed from the database first; if its cell is on screen it fades for 500 ms
	 * and the grid is rebuilt when the fade ends, otherwise the grid is rebuilt at once. Any
	 * enabled reminder is cancelled and the label counts refreshed.
	 */
	private void deleteNote() {
		Note toDelete = mLongPressedNote;
		mDbManager.deleteNote(toDelete);
		// findViewByPosition returns null for a position not laid out, such as one scrolled off
		// screen.
		mTemporaryAnimatedView = mNoteGrid.getLayoutManager().findViewByPosition(mLongPressedNotePosition);
		if(mTemporaryAnimatedView != null){
			AlphaAnimation aa = new AlphaAnimation(1f, 0);
			aa.setDuration(500);
			aa.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mTemporaryAnimatedView = null;
					mCurrentSelectionPos = -1;
					updateGridAdapter();
				}
			});
			mTemporaryAnimatedView.startAnimation(aa);
		} else {
			updateGridAdapter();
		}
		if(mLongPressedNote.mReminderEnabled == 1)
			ReminderHelper.removeReminder(this, mLongPressedNote);

		updateLabelsAdapter();
		
		Toast.makeText(this, getString(R.string.notes_moved_to_trash), 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The default time is 10 minutes ahead, 600,000 ms after now; a note whose reminder time is
	 * not -1 keeps its own. E.g. a note with time -1 opened at 9:00 shows 9:10 in the dialog.
	 */
	private void launchReminder() {
		long time = System.currentTimeMillis() + 1000 * 60 * 10; //10 mins ahead

		Intent i = new Intent(this, ReminderActivity.class);
		Note note = mLongPressedNote;
		if(note != null)
		{
			if(note.mReminderTime != -1)
				time = note.mReminderTime;
			
			i.putExtra("reminderenabled", note.mReminderEnabled);
			i.putExtra("reminder", time);
		}
		
		showReminderDialog(time, note.mReminderEnabled == 1);
	}

	/**
	 * Shows bg while a finger is down and fades it out over 500 ms on release; the listener
	 * returns false so click and long-click handling still receive the touch.
	 */
	private void setAnim(final View view, final View bg) {
		view.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						bg.setAnimation(null);
						bg.setVisibility(View.VISIBLE);
						break;
						
					case MotionEvent.ACTION_UP:
						final AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
						aa.setDuration(500);
						aa.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								bg.setVisibility(View.INVISIBLE);
							}
						});
						bg.startAnimation(aa);
						break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Every result first clears mPaused, then each request code refreshes the grid, drawer or ad
	 * state it affects.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		mPaused = false;
		switch(requestCode)
		{
			// The note view reports one of deletednoteid, addednoteid or updatednoteid, checked in
			// that order, where -1 means the extra is absent; without an intent only the labels
			// are refreshed.
			case ACTIVITY_NOTE_VIEW:
				Log.d("", "onActivityResult");
				if(intent != null)
				{
					Log.d("", intent.toString());
					int deletednotedid = intent.getIntExtra("deletednoteid", -1);
					if(deletednotedid != -1) {
						// notifyItemRemoved is called before the row leaves mLocalList. Both must
						// use the same index i. The loop breaks right after the removal, so len
						// never goes stale. The rows after i are bound again, so that their
						// position tags follow the shift.
						int len = mNoteAdapter.mLocalList.size();

						for(int i = 0; i < len; i++) {
							if(mNoteAdapter.mLocalList.get(i).mNoteId == deletednotedid) {
								mNoteAdapter.notifyItemRemoved(i);
								mNoteAdapter.mLocalList.remove(i);
								mNoteAdapter.notifyItemRangeChanged(i, len - 1 - i);
								mNoteCount.setText("" + mNoteAdapter.getItemCount());
								// Message 1 rebuilds the spacing decoration 100 ms later, so
								// offsets are recomputed for cells whose column changed after the
								// shift.
								mHandler.sendEmptyMessageDelayed(1, 100);
								break;
							}
						}

					} else {
						int addednoteid = intent.getIntExtra("addednoteid", -1);
						if(addednoteid != -1) {
							updateGridAdapter();
							mNoteGrid.setAdapter(mNoteAdapter);
						} else {
							int updatednoteid = intent.getIntExtra("updatednoteid", -1);
							if(updatednoteid != -1) {
								updateGridAdapter();
								// The highlight index is cleared two seconds later from a plain
								// thread; nothing is redrawn for it.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Thread.sleep(2 * 1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										mCurrentSelectionPos = -1;
									}
								}).start();
								// At most one interstitial per activity instance, and the extended
								// check also waits four days since the last one.
								if(!mAdShown)
									showAdMobInterstitialExtended();
							}
						}
					}
					invalidateOptionsMenu();
				}
				
				updateLabelsAdapter();
				
				break;

			case ACTIVITY_TRASH:
				updateGridAdapter();
				updateLabelsAdapter();
				break;

			// Unlocks only the long-pressed note after a successful check; a failure just reports
			// it.
			case ACTIVITY_AUTHENTICATE_LP_UNLOCK:
				if(resultCode == RESULT_OK) {
					Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
					unLockNote();
				} else {
					Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			// Unlocks the whole grid for the session through unlockSuccess.
			case ACTIVITY_AUTHENTICATE:
				if(resultCode == RESULT_OK) {
					Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
					unlockSuccess();
				} else {
					Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			case ACTIVITY_REMINDER:
				if(resultCode == RESULT_OK)
				{
					// A missing reminder extra reads as 0; reminderenabled defaults to 1.
					long time = intent.getLongExtra("reminder", 0);
					
					Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);
					note.mReminderEnabled = intent.getIntExtra("reminderenabled", 1);
					note.mReminderTime = time;
					mDbManager.updateNote(this, note);
					updateGridAdapter();
					if(!mAdShown)
						showAdMobInterstitial();
				}
				break;
				
			case ACTIVITY_COLOR_PICKER:
				if(resultCode == RESULT_OK)
				{
					int colorid = intent.getIntExtra("colorid", -1);
					
					Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);
					note.mColorId = colorid;
					mDbManager.updateNote(this, note);
					mNoteAdapter.refreshNotes();
					mNoteAdapter.notifyDataSetChanged();
					if(!mAdShown)
						showAdMobInterstitial();
				}
				break;
				
				// The add screen reports the new note's id; -1 means nothing was added, and the
				// labels are refreshed either way.
				case ACTIVITY_NEW_STICKY:
					if(intent != null)
					{
						int addednoteid = intent.getIntExtra("addednoteid", -1);
						if(addednoteid != -1)
						{
							updateGridAdapter();
							mNoteGrid.setAdapter(mNoteAdapter);
						}
						if(!mAdShown)
							showAdMobInterstitialExtended();
						updateLabelsAdapter();
					}
					break;

				case ACTIVITY_ABOUT:
					if(!mAdShown)
						showAdMobInterstitial();
					break;

				case ACTIVITY_MANAGE_TAGS:
					//If a tag is renamed or deleted, it will impact the main ui
					//we must do integrity check
					int storedTagId = mPrefs.getInt("label", 0);

					// If the stored label still exists, only its name and counts may have changed;
					// otherwise the selection falls back to All and the grid is rebuilt, since the
					// filtered list was built for a removed label.
					boolean tagFound = false;
					for(Label tag : mDbManager.mTagsList) {
						if(tag.mId == storedTagId) {
							tagFound = true;
							break;
						}
					}

					if(tagFound) {
						updateLabelsAdapter();
						updateSubtitle();
					} else {
						mPrefs.edit().putInt("label", 0).commit();
						updateLabelsAdapter();
						updateGridAdapter();
					}
					if(!mAdShown)
						showAdMobInterstitial();
					break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The cast fails when menuInfo is another kind of ContextMenuInfo, and then no item is
		// added and the superclass is skipped.
		try
		{
			AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
			menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Share").setIcon(R.drawable.share_fly);

		} catch (ClassCastException e) {
			return;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Only the grid geometry is recomputed; this callback runs for changes the manifest declares
	 * as handled by the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setUpGridView();
		super.onConfigurationChanged(newConfig);
	}
	
	/**** ADS ****/


	private void loadAds()
	{

		// A new banner view is made on each call with the smart size and the unit id from Utils.
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(Utils.getBannerId(this));


		AdRequest ar = new AdRequest.Builder().build();

		// Clearing the holder first keeps a repeated call from stacking banners.
		mAdHolder1.removeAllViews();
		mAdView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAdHolder1.addView(mAdView);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The banner holder becomes visible only after an ad has actually loaded.
				mAdHolder1.setVisibility(View.VISIBLE);
				mAdLoaded = true;
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				if(mAdHolder != null) {
					mAdHolder.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		});

		mAdView.loadAd(ar);
	}

	/**** ADS ****/

	protected void onDestroy() {
		// The session unlock ends with the activity, and the banner is destroyed to release its
		// resources.
		sUnlocked = false;
		if(mAdView != null)
			mAdView.destroy();
		
		// Unregistering a receiver that is not registered throws, so the error is only logged and
		// the rest of teardown still runs.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mPaused is set in onItemClicked just before AlarmNoteActivity is started, and cleared in
		// onResume and onActivityResult. The flush runs only when the activity is destroyed
		// without a note view pending, and is skipped if the state was restored as paused.
		if(!mPaused && mDbManager != null) {
			mDbManager.flush();
		}

		// File work runs on a new thread, and only when external storage is mounted: the temp
		// folder is deleted and the database copied.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					deleteFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StickyNotes/temp"));
					if(mDbManager != null) {
						startBackUp();
					}
				}
			}).start();
		}
		
		mInterstitial = null;
		


		super.onDestroy();
	}

	/**
	 * Deletes the direct children and then the folder; File.delete fails on a folder that is not
	 * empty, so nested folders and their parent stay.
	 */
	private void deleteFiles(File dir)
	{
		if(dir.exists())
		{
			String[] children = dir.list();
			if(children != null)
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			dir.delete();
		}
		
	}
	
	/**
	 * Removes the upgrade entry when the store is not valid and the app-lock entry unless the
	 * store code is "gp"; removing an id that is not in the menu does nothing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		
		if(!Utils.isStoreValid(this)) {
			menu.removeItem(R.id.menu_upgrade);
		}
		
		if(!"gp".equalsIgnoreCase(getString(R.string.store_code))) {
			menu.removeItem(R.id.menu_lock);
		}
		
		// After unlocking, the lock-note entry shows the open-lock icon. Only the popup menu has
		// the entry; the options menu that the menu key opens is left empty by onCreateOptionsMenu.
		if(sUnlocked && menu.findItem(R.id.menu_lock_note) != null) {
			menu.findItem(R.id.menu_lock_note).setIcon(R.drawable.ic_lock_open_white_24dp);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}

	public void changeTheme(View v) {

	}
			
	/**
	 * Called by the popup menu; after the switch it returns what onOptionsItemSelected returns for
	 * the same item.
	 */
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch(menuItem.getItemId())
		{
		case MENU_ADD_NOTE:
			Intent i = new Intent(this, NewNoteActivity.class);
			startActivityForResult(i, ACTIVITY_NOTE_VIEW);
			break;
			
		case R.id.menu_upgrade:
			showDialog(DIALOG_UPGRADE);
			break;
			
			
		case R.id.menu_lock:
			launchAppLock();
			break;
			

		case R.id.menu_trash:
			launchtrash();
			break;

		case R.id.menu_import:
			showDialog(DIALOG_IMPORT);
			break;
			
		case R.id.menu_settings:
			// Devices below Honeycomb get the older settings screen.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				startActivity(new Intent(this, SettingsActivity.class));
			else
				startActivity(new Intent(this, NewSettingsActivity.class));
			
			break;
			
		case R.id.about_menu:
			startActivityForResult(new Intent(this, AboutActivity.class), ACTIVITY_ABOUT);
			break;
			
			
		case R.id.menu_rate_us:

			launchMarket();

			break;
			
		case R.id.menu_change_theme:
			changeTheme(null);
			break;

			case R.id.menu_lock_note:
				checkPIN();
				break;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}
	
	boolean mAdShown = false;

	/**
	 * "rated" is saved before trying, so the rating prompt stops even when no market app can open
	 * the link; the URI is the market_link prefix followed by this package name.
	 */
	private void launchMarket() {
		this.mPrefs.edit().putBoolean("rated", true).commit();
		Uri uri = Uri.parse(this.getString(R.string.market_link) + getPackageName());
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without a PIN the user is sent to set one up; with a PIN the button toggles: an unlocked
	 * session is locked again at once, while unlocking first requires AuthenticationActivity,
	 * whose result arrives as ACTIVITY_AUTHENTICATE.
	 */
	private void checkPIN() {
		String pin = mPrefs.getString("pin", null);
		if(TextUtils.isEmpty(pin)) {
			showError(getString(R.string.setup_pin),
					getString(R.string.setup_now),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(MainActivity.this, EmailSetupActivity.class);
							startActivityForResult(i, ACTIVITY_PIN_SETUP);
						}
					});
		} else {
			if(sUnlocked) {
				sUnlocked = false;
				hideLockedNotes();
			} else {
				displayBiometricPrompt();
			}
		}
	}

	private void displayBiometricPrompt() {
		Intent i = new Intent(MainActivity.this, AuthenticationActivity.class);
		startActivityForResult(i, ACTIVITY_AUTHENTICATE);
	}
	
	

	/**
	 * Returns without adding anything when external storage is not mounted or the
	 * Notes/backup/noteit folder exists; otherwise it adds four labels and two notes.
	 */
	private void addsampleNote() {
		String state = Environment.getExternalStorageState();
		File noteDir = new File(Environment.getExternalStorageDirectory().
				getAbsolutePath(), "Notes/backup/noteit");
			
		if(!Environment.MEDIA_MOUNTED.equals(state) || (noteDir != null && noteDir.exists()))
			return;
		
		Label lbl = null;
		lbl= new Label(0, "Work");
		lbl.mId = mDbManager.addTag(lbl); 

		lbl= new Label(0, "Personal");
		lbl.mId = mDbManager.addTag(lbl);

		lbl = new Label(0, "ToDo");
		lbl.mId = mDbManager.addTag(lbl);

		lbl= new Label(0, "Inspiration");
		lbl.mId = mDbManager.addTag(lbl);


		Note note = new Note();
		note.mContent = getString(R.string.sample_sticky_features);
		note.mColorId = 1;
		// The cast keeps only the low 32 bits of the clock, so this id may be negative. The second
		// sample adds 1, so the two never share an id when made in the same millisecond.
		note.mNoteId = (int) System.currentTimeMillis();
		note.mCreatedTime = System.currentTimeMillis();
		note.mLastModified = System.currentTimeMillis();
		// The tag ids 1 and 2 are literals, not the ids returned by addTag above.
		note.mTagIds.add(1);
		note.mLocked = false;
		
		mDbManager.addNote(note);

		note = new Note();
		note.mContent = getString(R.string.sample_sticky_sample);
		note.mColorId = 0;
		note.mNoteId = (int) System.currentTimeMillis() + 1;
		note.mCreatedTime = System.currentTimeMillis();
		note.mLastModified = System.currentTimeMillis();
		note.mTagIds.add(2);
		note.mLocked = false;


		mDbManager.addNote(note);
	}
	

	/**
	 * Opens an external store page; any failure to start it only shows a toast.
	 */
	private void launchAppLock() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.lock.security"));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "Try again later", Toast.LENGTH_SHORT).show();
		}
	}
			
	private void launchtrash() {

		startActivityForResult(new Intent(this, TrashActivity.class), ACTIVITY_TRASH);
	}

	/**
	 * Handles clicks on toolbar buttons; other ids, such as the toolbars registered in setUpViews,
	 * fall through with no action.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		
		case R.id.sort_note:
			showDialog(DIALOG_SORT_OPTION);
			break;
			
		case R.id.add_note:
			startActivityForResult(new Intent(this, NewNoteActivity.class), ACTIVITY_NEW_STICKY);
			break;

			case R.id.manage_tags:
				startActivityForResult(new Intent(this, ManageLabelsActivity.class), ACTIVITY_MANAGE_TAGS);
				drawer.closeDrawer(GravityCompat.START);
				break;

			case R.id.search_note:
				// Starts the activity's search as configured for it.
				onSearchRequested();
				break;
		}
	}
	
	/**
	 * Reads notes from another app's content provider: a null cursor shows the upgrade dialog,
	 * zero rows show the not-found dialog, and otherwise each row becomes a Note held until the
	 * user confirms.
	 */
	private void readOldStickies () {
		final String sURL = "content://com.gs.stickit.stickyprovider/notes";
		
		Uri notes = Uri.parse(sURL);
		
		Cursor cursor = getContentResolver().query(notes, null, null, null, null);
		
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				mImportedNotesList.clear();
				
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks any
				// of these columns.
				int _idIndex = cursor.getColumnIndexOrThrow("_id");
				int contentIndex = cursor.getColumnIndexOrThrow("content");
				int customIconIndex = cursor.getColumnIndexOrThrow("customiconfilename");
				int lastmodifiedIndex = cursor.getColumnIndexOrThrow("lastmodified");
				int reminderIndex = cursor.getColumnIndexOrThrow("remindertime");
				int reminderEnabledIndex = cursor.getColumnIndexOrThrow("reminderenabled");
				int colorIdIndex = cursor.getColumnIndexOrThrow("colorid");
				int createdTimeIndex = cursor.getColumnIndexOrThrow("createdtime");
				
				if(cursor.moveToFirst()) {			
					do {
						Note note = new Note();
						
						note.mNoteId = cursor.getInt(_idIndex);
						note.mContent = cursor.getString(contentIndex);
						// The customiconfilename column is read as an int into mFolderId.
						note.mFolderId = cursor.getInt(customIconIndex);
						note.mLastModified = cursor.getLong(lastmodifiedIndex);
						note.mReminderTime = cursor.getLong(reminderIndex);
						note.mReminderEnabled = cursor.getInt(reminderEnabledIndex);
						note.mColorId = cursor.getInt(colorIdIndex);
						note.mCreatedTime = cursor.getLong(createdTimeIndex);
						
						mImportedNotesList.add(note);
					} while(cursor.moveToNext());
				}
				cursor.close();
				mFoundStickiesMessage = getString(R.string.found_x_stickies);
				// The count replaces the "xxx" marker in the resource text, so 12 found notes put
				// "12" where "xxx" stood.
				mFoundStickiesMessage = mFoundStickiesMessage.replace("xxx", "" + mImportedNotesList.size());
								
				showDialog(DIALOG_CONFIRM_REPLACE);
			} else {
				showDialog(DIALOG_NO_STICKY_FOUND);
			}
			cursor.close();
			
		} else {
			showDialog(DIALOG_UPGRADE_OLD_STICKY);
		}
	}
	
	/**
	 * Import replaces rather than merges: every current note is deleted on a worker thread before
	 * the imported ones are added, then the UI steps are posted back to the main thread.
	 */
	private void startImporting()
	{
		showDialog(DIALOG_IMPORTING);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mDbManager.deleteAllAnotes();
				for(Note note : mImportedNotesList) {
					mDbManager.addNote(note);
				}
				
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_IMPORTING);
						updateGridAdapter();
						updateLabelsAdapter();
						mGridLayoutAnimationController.start();
						showDialog(DIALOG_IMPORT_SUCCESSS);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Opens the store page of the paid package, built from the upgrade link prefix and that fixed
	 * package name.
	 */
	private void launchMarketForUpgrade() {
		Uri uri = Uri.parse(this.getString(R.string.market_link_upgrade) + "com.gs.stickitpaid");
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * Requests an interstitial unless today's cap is reached: it loads when the last ad was on
	 * another day or the day's count is below "max". With the default max 2, a count of 2 on the
	 * same day skips the load; a missing last_ad_shown counts as today, so the count alone
	 * decides.
	 */
	public void loadAdMobInterstitial() {
		
		int adCount = mPrefs.getInt("ad_count", 0);
		int max = mPrefs.getInt("max", MAX_AD_LIMIT);
		
		long time = mPrefs.getLong("last_ad_shown", System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int lastDayShown = c.get(Calendar.DAY_OF_YEAR);
		// Only the day of the year is compared, so the same date in another year counts as the
		// same day.
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		
		if(lastDayShown != currentDay || adCount < max) {
			
			mInterstitial = new InterstitialAd(this);
			mInterstitial.setAdUnitId(Utils.getInterstitialId(this));

			AdRequest ar = new AdRequest.Builder().build();
			mInterstitial.loadAd(ar);

			mInterstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}
			});
		}
	}


	/**
	 * Shows only an ad that has finished loading; the day's count restarts at 1 on a new day or
	 * grows by one, the time is stamped, and mAdShown stops further interstitials for this
	 * activity instance.
	 */
	public void showAdMobInterstitial() {
		if (mInterstitial == null || !mInterstitial.isLoaded())
			return;

		long time = mPrefs.getLong("last_ad_shown", System.currentTimeMillis());
		int adCount = mPrefs.getInt("ad_count", 0);
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int day = c.get(Calendar.DAY_OF_YEAR);
		
		if(day != currentDay)
			mPrefs.edit().putInt("ad_count", 1).commit();
		else
			mPrefs.edit().putInt("ad_count", adCount + 1).commit(); 
			
		mPrefs.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit();
		mAdShown = true;
		mInterstitial.show();
	}
	
	/**
	 * Shows an ad only when the last one was over four days ago, 345,600,000 ms; with no stamp
	 * stored the default is now, the difference is about 0, and nothing is shown.
	 */
	public void showAdMobInterstitialExtended() {
		long time = mPrefs.getLong("last_ad_shown", System.currentTimeMillis());
		long diff = System.currentTimeMillis() - time;
		
		if(diff > 4 * 24 * 60 * 60 * 1000) { //4 days
			showAdMobInterstitial();
		}
	}
	
	/**
	 * Once the stored day differs from today, recorded ad clicks are sent as one AD_CLICK event
	 * whose value joins the shown count and the click text with an underscore, and the counters
	 * are reset; the first call only stores today.
	 */
	public void logAdData() {
		if(USAGE_TRACKING)
		{
			SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
			int storedDay = prefs.getInt("day_of_year", -1);

		  	int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

			if(storedDay == -1) {
				prefs.edit().putInt("day_of_year", currentDay).commit();
			} else {
				if(currentDay != storedDay) {
					String locations = prefs.getString("ad_clicks", "");
					if(!TextUtils.isEmpty(locations)) {
						int adsShown = prefs.getInt("ads_shown", 0);

						Map<String, String> params = new HashMap<String, String>();
						params.put("ad_clicks", adsShown + "_" + locations);
						FlurryAgent.logEvent("AD_CLICK", params);
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("ad_clicks", "");
					editor.putInt("ads_shown", 0);
					editor.putInt("day_of_year", 0);
					editor.commit();
				}
			}
		}
	}
	
	 /**
	  * Copies the database file to Notes/backup under its own name at most once per day: a copy
	  * modified less than 86,400,000 ms ago returns true without copying. Returns false when
	  * storage is not mounted or the copy throws.
	  */
	 boolean startBackUp() {
		String state = Environment.getExternalStorageState();
	
			
		Log.d("", mDbManager.getReadableDatabase().getPath() + " -> " + Environment.getExternalStorageDirectory().getAbsolutePath() + " media state: " + state);
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			try {
				
				  long time = System.currentTimeMillis();
				  
				  File source = new File(mDbManager.getReadableDatabase().getPath());
				  
				  File destDir = new File(Environment.getExternalStorageDirectory().
					getAbsolutePath(), "Notes/backup");
			  
			  		  	  
			  	  File dest = new File(destDir, source.getName());
			  	  
			  	  if(dest.exists())
			  	  {
			  		time = dest.lastModified();
			  		long diff = System.currentTimeMillis() - time;
			  		
			  		if(diff < 24 * 60 * 60 * 1000)
			  			return true;
			  	  }
				    
				  if(!destDir.exists())  {
				     destDir.mkdirs();
				  }
				  	    
				  
				  Utils.copyFile(mDbManager.getReadableDatabase().getPath(),
												destDir.getAbsolutePath() + "/" + source.getName());
				  Utils.Log("backup taken");
			      return true;
			         
			    } catch (IOException e) {
			      
			    	Utils.Log(e.getMessage());
			    	e.printStackTrace();
			    }
		}
		
		return false;
	 }

	/**
	 * Asks for read and write together when either is missing and returns true when a request was
	 * sent; the answer arrives in onRequestPermissionsResult with the same code.
	 */
	private boolean requestPermission(int request) {
		boolean permissionRequired = true;
		if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) { 
			permissionRequired  = false;
		} else {
			//request permission
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request);
		}
		return permissionRequired;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the first result, the write permission, decides; a denial clears firstlaunch
			// and finishes the activity.
			case PERMISSION_FILE_ACCESS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadData();
				} else {
					mPrefs.edit().putBoolean("firstlaunch", false).commit();
					finish();
				}
				break;
			}
		}
	}

	/******Dropbox********/
	public static String PREFS_DROPBOX_REMINDER = "dropbox_reminder";

	/**
	 * Without a stored access token, the link dialog appears once the install is more than two
	 * days old, 172,800,000 ms, and then at most every 15 days, 1,296,000,000 ms; with a token the
	 * weekly backup check runs instead.
	 */
	private void remindDropboxBackup() {
		String accessToken = mPrefs.getString("ACCESS_TOKEN", "");

		if(TextUtils.isEmpty(accessToken)) {
			long installDate = mPrefs.getLong(PREFS_INSTALL, System.currentTimeMillis());

			long diff = System.currentTimeMillis() - installDate;

			if(diff > (long) (2 * 24 * 60 * 60 * 1000)) {
				long lastAlertTime = mPrefs.getLong(PREFS_DROPBOX_REMINDER, -1);

				if(lastAlertTime == -1
						|| System.currentTimeMillis() - lastAlertTime
						> (long) (15 * 24 * 3600 * 1000)) {
					showDialog(DIALOG_LINK_DROPBOX);
				}
			}
		} else {
			backToDropBox(accessToken);
		}
	}

	/**
	 * Backs up at most once a week, 604,800,000 ms after LAST_BACKUP; a missing stamp reads as 0,
	 * so the first check backs up. The upload is handed to AutoBackupTask with a client built from
	 * the token and the writable database file.
	 */
	private void backToDropBox(String accessToken) {
		long lastBackupDate = mPrefs.getLong("LAST_BACKUP", 0);

		long lastBackupDiff = System.currentTimeMillis() - lastBackupDate;
		if (lastBackupDiff > (long) 7 * (24 * 60 * 60 * 1000)) { // 7 days
			final String PATH = "";

			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
					.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
					.build();

			DbxClientV2 dropboxClient = new DbxClientV2(requestConfig, accessToken);
			if (mDbManager != null && mDbManager.getWritableDatabase() != null) {
				AutoBackupTask backupTask = new AutoBackupTask(dropboxClient, PATH, getApplication(),
						new File(mDbManager.getWritableDatabase().getPath()));
				backupTask.execute();
			}
		}
	}
	
	/*********************LabelUpdate**************************/
	
	private void updateLabelsAdapter()
	{
		// ArrayList.clone is shallow: inserting All below leaves the manager's list unchanged, but
		// the counts written here land on the same Label objects the manager holds.
		mTagAdapter.mTags = (ArrayList<Label>) mDbManager.mTagsList.clone();
		
		int all = 0, locked = 0;
		if(mDbManager.mNotesList != null) 
		{
			all = mDbManager.mNotesList.size();
			  
			  // Each label counts the unlocked and locked notes carrying its id, a full pass over
			  // both lists per label.
			  for(Label label : mTagAdapter.mTags) {
				  label.mNoteCount = 0;
				  for(int i = 0; i < all; i++)
				  {
					  if(mDbManager.mNotesList.get(i).mTagIds.contains(label.mId))
						  label.mNoteCount++;
				  }
				  
				  locked = mDbManager.mLockedList.size();
				  for(int i = 0; i < locked; i++)
				  {
					  if(mDbManager.mLockedList.get(i).mTagIds.contains(label.mId))
						  label.mNoteCount++;
				  }
				  
			  }
		}
		  
		  Label label = new Label(0, getString(R.string.all_tag));
		  // All shows every note, unlocked and locked; e.g. 5 unlocked and 2 locked give 7.
		  label.mNoteCount = all + locked;
		  mTagAdapter.mTags.add(0, label);
		  
		  mTagAdapter.notifyDataSetChanged();
		  
		  updateSubtitle();
	}
	
	
	/**
	 * Builds the grid's list from the label stored in preferences: 0 takes a copy of all unlocked
	 * notes followed by the locked ones, any other id keeps the notes of both lists tagged with
	 * it. Locked notes are listed either way and the binder hides their text; the list is then
	 * sorted and its size shown.
	 */
	private void updateGridAdapter()
	{		
		Integer selectedLabel = mPrefs.getInt("label", 0);
		
		if(mDbManager != null) {
			
			if(mDbManager.mNotesList != null)
			{
				if(selectedLabel != 0) {
					
					ArrayList<Note> labelledNotes = new ArrayList<Note>();
					for(Note note : mDbManager.mNotesList) {
						// contains compares with equals, so the boxed label id matches Integer tag
						// ids by value.
						if(note.mTagIds.contains(selectedLabel)) {
							labelledNotes.add(note);
						}
					}

					for(Note note : mDbManager.mLockedList) {
						if(note.mTagIds.contains(selectedLabel)) {
							labelledNotes.add(note);
						}
					}

					mNoteAdapter.mLocalList = labelledNotes;
				} else {
					mNoteAdapter.mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
					mNoteAdapter.mLocalList.addAll(mDbManager.mLockedList);
				}
				
				updateSubtitle();
				mDbManager.sortNotes(mNoteAdapter.mLocalList);
				mNoteAdapter.notifyDataSetChanged();

				mNoteCount.setText("" + mNoteAdapter.getItemCount());
			}
		} else {
			// With no manager yet, loading is started and the grid waits for the next
			// NOTES_LOADED.
			loadData();
		}
	}
	
	/**
	 * Label 0 shows "All"; otherwise the cached mCurrentTag supplies the name, or the label is
	 * looked up by id and cached.
	 */
	private void updateSubtitle()
	{
		if(mNoteLabel != null) {
			
			Integer selectedLabel = mPrefs.getInt("label", 0);
			
			String name = "";
			
			if(selectedLabel == 0)
				mNoteLabel.setText("All");
			else {
				if(mCurrentTag == null) {
					for(Label label : mDbManager.mTagsList) {
						if(selectedLabel.equals(label.mId)) {
							mCurrentTag = label;
							break;
						}
					}
					// If the stored label is gone, the preference falls back to 0 ("All") and the
					// method calls itself once. On that second pass, label 0 ends the recursion,
					// and its "All" stays, with no tag cached.
					if(mCurrentTag == null) {
						mCurrentTag = mDbManager.mTagsList.get(0);
						if(mCurrentTag != null) {
							mPrefs.edit().putInt("label", 0).commit();
							name = mCurrentTag.mName;
							mNoteLabel.setText(name);
							updateSubtitle();
							mCurrentTag = null;
							return;
						}
					}

				} else {
					name = mCurrentTag.mName;
				}
				
				if(!TextUtils.isEmpty(name))
					mNoteLabel.setText(name);
				else
					mNoteLabel.setText("");
			}
		}
	}

	/**
	 * REMINDER
	 * 
	 * This section deals with setting reminder for a note
	 */
	void showReminderDialog(long time, boolean enabled) {
		// A fresh view is inflated for each dialog, and the picker dialogs are seeded from its
		// fields, which updateDisplay has to set first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		mRemindersView = (SetReminderView) getLayoutInflater().inflate(R.layout.set_reminder_view, null);
		mRemindersView.findViewById(R.id.image).setBackgroundResource(COLOR_PICK_BG_DRAW[mLongPressedNote.mColorId]);
		mRemindersView.updateDisplay(time, enabled);
		// This activity is the date and time listener, and those callbacks pass the picked values
		// on to mRemindersView; the false flag asks for a 12-hour clock.
		mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, this, mRemindersView.mYear, mRemindersView.mMonth, mRemindersView.mDay);
        mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, this, mRemindersView.mHour, mRemindersView.mMinute, false); 

        mRemindersView.mTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTimePickerDialog.show();
			}
		});
        
        mRemindersView.mDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDatePickerDialog.show();
			}
		});
        
        mRemindersView.mCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mReminderDialog.dismiss();
			}
		});
        
        // Save reads the enabled state and time back from the view and applies them to the
        // long-pressed note before closing.
        mRemindersView.mSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean enabled = mRemindersView.isReminderEnabled();
				long time = mRemindersView.getTime();
				updateReminders(enabled, time);
				mReminderDialog.dismiss();
			}
		});

		Typeface typeface = Typeface.createFromAsset(getAssets(), "ProductSans-Regular.ttf");
		((TextView)mRemindersView.findViewById(R.id.title_text)).setTypeface(typeface);

        builder.setView(mRemindersView);
        mReminderDialog = builder.create();
        mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Closing the dialog shows an interstitial if none was shown in this activity yet.
        mReminderDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!mAdShown)
					showAdMobInterstitial();
			}
		});
        mReminderDialog.show();
	}
	
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth);
	}
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mRemindersView.onTimeSet(view, hourOfDay, minute);
	}
	
	/**
	 * Changes the note at the long-pressed grid position, writes it to the database, rebuilds the
	 * grid and passes the note to ReminderHelper.
	 */
	private void updateReminders(boolean enabled, long time)
	{
		Note note = mNoteAdapter.mLocalList.get(mLongPressedNotePosition);
		note.mReminderEnabled = enabled ? 1 : 0;
		note.mReminderTime = time;
		mDbManager.updateNote(this, note);
		updateGridAdapter();
		ReminderHelper.addReminder(this, note);
	}

	/**
	 * COLOR
	 * 
	 * This section showcases the stickynote color picker
	 */
	void showColorPicker() {
		// Each call inflates a new picker; a button press closes the dialog and maps color1 to
		// color8 to ids 0 to 7, with any other id giving 0.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ColorPickerView colorPickerView = (ColorPickerView) getLayoutInflater().inflate(R.layout.color_picker_new, null);
		colorPickerView.findViewById(R.id.image).setBackgroundResource(COLOR_PICK_BG_DRAW[mLongPressedNote.mColorId]);
		colorPickerView.setClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mColorPickerDialog.dismiss();
				int colorid = 0;
				
				switch(v.getId()) {
				
				case R.id.color1:
					colorid = 0;
					break;
				case R.id.color2:
					colorid = 1;
					break;
				case R.id.color3:
					colorid = 2;
					break;
				case R.id.color4:
					colorid = 3;
					break;
				case R.id.color5:
					colorid = 4;
					break;
				case R.id.color6:
					colorid = 5;
					break;
				case R.id.color7:
					colorid = 6;
					break;
				case R.id.color8:
					colorid = 7;
					break;
				}
				
				udpateColor(colorid);
			}
		});
		
        builder.setView(colorPickerView);
        mColorPickerDialog = builder.create();
        mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mColorPickerDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!mAdShown)
					showAdMobInterstitial();
			}
		});
		mColorPickerDialog.show();
	}
	
	/**
	 * Changes the long-pressed note's color, saves it, redraws the grid, and remembers the choice
	 * in sticky_prefs under "colorid".
	 */
	void udpateColor(int colorid)
	{
		Note note = mNoteAdapter.mLocalList.get(mLongPressedNotePosition);
		note.mColorId = colorid;
		mDbManager.updateNote(this, note);
		mNoteAdapter.refreshNotes();
		mNoteAdapter.notifyDataSetChanged();
		
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("colorid", colorid);
		editor.commit();
	}
	
	/**
	 * OPTION
	 */


	OptionsView mOptionsView;
	/**
	 * The options view and dialog are built once and reused; the click handler reads
	 * mLongPressedNote at click time, so it acts on whichever note was pressed last. The dismiss
	 * listener drops both objects after a locked note, so a view switched by goDeleteMode is not
	 * reused.
	 */
	void showOptionsDialog() {

		if (mOptionsView == null) {
			mOptionsView = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
			mOptionsView.setClickHandler(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mOptionsDialog.dismiss();
					switch (v.getId()) {
						case R.id.copy:
							copyNotetoClipBoard();
							break;
						case R.id.color:
							showColorPicker();
							break;
						case R.id.delete:
							deleteNote();
							break;
						case R.id.share:
							shareNote();
							break;
						case R.id.export:
							exportNote();
							break;
						case R.id.alarm:
							launchReminder();
							break;
						// A locked note is unlocked directly in an unlocked session, or after
						// AuthenticationActivity returns ACTIVITY_AUTHENTICATE_LP_UNLOCK; locking
						// needs a PIN, and without one the user is offered setup.
						case R.id.lock: {
							if (mLongPressedNote.mLocked) {
								if(sUnlocked) {
									unLockNote();
								} else {
									Intent i = new Intent(MainActivity.this, AuthenticationActivity.class);
									startActivityForResult(i, ACTIVITY_AUTHENTICATE_LP_UNLOCK);
								}
							} else {
								String pin = mPrefs.getString("pin", null);
								if(TextUtils.isEmpty(pin)) {
									showError(getString(R.string.setup_pin),
											getString(R.string.setup_now),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent i = new Intent(MainActivity.this, EmailSetupActivity.class);
													startActivityForResult(i, ACTIVITY_PIN_SETUP);
												}
											});
								} else {
									lockNote();
								}
							}
							break;
						}

						default:
							break;
					}
				}
			});
		}

		if(mLongPressedNote.mLocked) {
			mOptionsView.mLockStatus.setText(R.string.un_lock_note);
		} else {
			mOptionsView.mLockStatus.setText(R.string.lock_note);
		}

		mOptionsView.findViewById(R.id.image).setBackgroundResource(COLOR_PICK_BG_DRAW[mLongPressedNote.mColorId]);
		// A locked note's text stays out of the title until the session is unlocked.
		mOptionsView.setTitle(mLongPressedNote.mLocked && !sUnlocked ? "" : mLongPressedNote.mContent);

		if(mLongPressedNote.mLocked && !sUnlocked) {
			mOptionsView.goDeleteMode();
		}

		if(mOptionsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(mOptionsView);

			mOptionsDialog = builder.create();
			mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mLongPressedNote.mLocked) {
						MainActivity.this.mOptionsDialog = null;
						MainActivity.this.mOptionsView = null;
					}
				}
			});

			mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mLongPressedNote.mLocked) {
						MainActivity.this.mOptionsDialog = null;
						MainActivity.this.mOptionsView = null;
					}
				}
			});

			// Window features must be requested before the dialog's content is set up, which
			// happens on its first show.
			mOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		mOptionsDialog.show();
	}

	private void exportNote() {
		Note note = mLongPressedNote;
		String data = note.mContent;
		Intent i  = new Intent(MainActivity.this, ExportStickyToImageActivity.class);
		i.putExtra("data", data);
		i.putExtra("colorid", note.mColorId);
		startActivity(i);
	}

	/**
	 * Sets the session flag, swaps the lock icon, rebinds the grid so locked notes show their
	 * text, and refreshes the menu's lock icon.
	 */
	private void unlockSuccess() {
		sUnlocked = true;
		mLockButton.setImageResource(R.drawable.ic_lock_open_white_48dp);
		updateGridAdapter();
		invalidateOptionsMenu();
	}

	/**
	 * Reverses unlockSuccess, so locked notes' text is blanked on the next bind.
	 */
	private void hideLockedNotes() {
		sUnlocked = false;
		mLockButton.setImageResource(R.drawable.ic_lock_outline_white_48dp);
		updateGridAdapter();
		invalidateOptionsMenu();
	}

	/**
	 * Moves the matching note from the unlocked list to the locked list, saves it on a background
	 * thread and rebuilds the grid; the loop breaks right after removing, since a for-each that
	 * went on after a removal would throw ConcurrentModificationException.
	 */
	private void lockNote() {
		for(final Note n : mDbManager.mNotesList) {
			if(mLongPressedNote.mNoteId.equals(n.mNoteId)) {
				mDbManager.mNotesList.remove(n);
				n.mLocked = true;
				mDbManager.mLockedList.add(n);
				new Thread() {
					@Override
					public void run() {
						mDbManager.updateNote(MainActivity.this, n);
						super.run();
					}
				}.start();
				updateGridAdapter();
				break;
			}
		}
	}

	/**
	 * Mirror of lockNote: moves the note from the locked list back, clears the flag on both the
	 * list entry and mLongPressedNote, and saves mLongPressedNote on a background thread.
	 */
	private void unLockNote() {
		for(Note n : mDbManager.mLockedList) {
			if(mLongPressedNote.mNoteId.equals(n.mNoteId)) {
				mDbManager.mLockedList.remove(n);
				if(mLongPressedNote != null) {
					mLongPressedNote.mLocked = false;
				}

				n.mLocked = false;

				mDbManager.mNotesList.add(n);
				new Thread() {
					@Override
					public void run() {
						mDbManager.updateNote(MainActivity.this, mLongPressedNote);
						super.run();
					}
				}.start();
				updateGridAdapter();
				break;
			}
		}
	}

	void onLongPressed(View view) {
		// The tag is the adapter position stored at bind; the size check skips a tag left over
		// from a list that has since shrunk.
		Integer position = (Integer) view.getTag();
		if(position < mNoteAdapter.mLocalList.size()) {
			mLongPressedNotePosition = position;
			mLongPressedNote = mNoteAdapter.mLocalList.get(position);
			showOptionsDialog();
		}
	}

	/**
	 * Opens the note by id with the session's unlock state; the result returns as
	 * ACTIVITY_NOTE_VIEW.
	 */
	void onItemClicked(View view) {
		Integer position = (Integer) view.getTag();
		if(position < mNoteAdapter.mLocalList.size()) {
			mLongPressedNotePosition = position;
			Note note = mNoteAdapter.mLocalList.get(position);
			mPaused = true;
			Intent i = new Intent(this, AlarmNoteActivity.class);
			i.putExtra("id", note.mNoteId);
			i.putExtra("unlocked", sUnlocked);
			startActivityForResult(i, ACTIVITY_NOTE_VIEW);
		}
	}

	/******************RECYCLER VIEW***************************/

	public static class ItemHolder extends RecyclerView.ViewHolder {

		public ImageView mImage;
		public ImageView mRipple;
		TextView mTitle;
		TextView mBody;
		public ImageView mReminder;
		public ImageView mLock;
		View mRoot;

		/**
		 * Looks up the card's child views once, so binding only sets values.
		 */
		public ItemHolder(View v) {
			super(v);

			mRoot = v;
			mImage = (ImageView) v.findViewById(R.id.image);
			mRipple = (ImageView) v.findViewById(R.id.ripple);
			mTitle = (TextView) v.findViewById(R.id.title);
			mBody = (TextView) v.findViewById(R.id.body);
			mReminder = (ImageView) v.findViewById(R.id.reminder_indicator);
			mLock = (ImageView) v.findViewById(R.id.lock_indicator);
		}
	}
	
	/**
	 * Holds the grid's rows in mLocalList, which updateGridAdapter replaces wholesale; each bound
	 * card carries its position as its tag for the click handlers.
	 */
	class SimpleRecyclerAdapter extends RecyclerView.Adapter<ItemHolder> {

		 private ArrayList<Note> mLocalList = new ArrayList<Note>();

		 @Override
		 public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	         View view = LayoutInflater.from(parent.getContext())
	                 .inflate(R.layout.note, parent, false);

			 view.getLayoutParams();

			 ItemHolder viewHolder = new ItemHolder(view);
			 viewHolder.mImage.getLayoutParams();
			 viewHolder.mRipple.getLayoutParams();
			 viewHolder.mTitle.getLayoutParams();

			viewHolder.mRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			// The long-click returns true so no click follows it, then all rows are rebound.
			viewHolder.mRoot.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					onLongPressed(view);
					mNoteAdapter.notifyDataSetChanged();
					return true;
				}
			});

			viewHolder.mRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClicked(view);
				}
			});

			 viewHolder.mBody.setTypeface(mTypeface);

			 Utils.Log("oncreateViewHolder");
	         return viewHolder;
	     }

		 @Override
	     public void onBindViewHolder(ItemHolder holder, int position) {
			 Note note = mLocalList.get(position);
			 
			 holder.mRoot.getLayoutParams();
			 // onLongPressed and onItemClicked read this tag to find the note behind a card.
			 holder.mRoot.setTag(position);
			 
			 int colorId = note.mColorId;
			 holder.mImage.setBackgroundResource(MainActivity.COLOR_PICK_BG_DRAW[colorId]);
			 if(note.mReminderEnabled == 1) {
				 holder.mReminder.setVisibility(View.VISIBLE);
			 } else {
				 holder.mReminder.setVisibility(View.INVISIBLE);
			 }

			 // A locked card keeps its lock badge: full opacity with a blank body while locked,
			 // half opacity with the text once the session is unlocked.
			 if(note.mLocked) {
				 holder.mLock.setVisibility(View.VISIBLE);
				 if(sUnlocked) {
					 holder.mBody.setText(note.mContent);
					 holder.mLock.setAlpha(0.5f);
				 } else {
					 holder.mLock.setAlpha(1f);
					 holder.mBody.setText("");
				 }
			 } else {
				 holder.mBody.setText(note.mContent);
				 holder.mLock.setVisibility(View.GONE);
			 }

			 setAnimation(holder.itemView, position);
			 
			 Utils.Log("onbind position : " + position);
	     }

		 @Override
	     public int getItemCount() {

			 Utils.Log("getItemCount : " + mLocalList.size());
			 return mLocalList.size();
		 }

	     /**
	      * Only a position above every one bound before fades in. lastPosition starts at 0 and only
	      * grows, so position 0 never fades in, and scrolling back shows rows without animation.
	      */
	     private void setAnimation(View viewToAnimate, int position)
	     {
			// If the bound view wasn't previously displayed on screen, it's animated
			 if (position > lastPosition)
			 {
				 Animation animation = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in);
				 animation.setDuration(1000);
				 viewToAnimate.startAnimation(animation);
				 lastPosition = position;
			 }
	     }
		 
		 /**
		  * Notifies a full data change and nothing more.
		  */
		 public void refreshNotes() {
			 notifyDataSetChanged();
		 }
	 }
	
	/*******************************************/
	
	class NoteAdapter extends BaseAdapter
	{
		/**
		 * Copy of the manager's notes for an adapter of NoteIconView cells; it stays null, and
		 * getCount returns 0, when the manager was not loaded at construction.
		 */
		ArrayList<Note> mLocalList;
		
		public NoteAdapter()
		{
			super();
			
			if(mDbManager != null && mDbManager.mNotesList != null)
			{
				mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
				mLocalList.addAll(mDbManager.mLockedList);
				mDbManager.sortNotes(mLocalList);
			}
		}

		public int getCount() {
			
			return mLocalList == null ? 0 : mLocalList.size();
		}

		public Object getItem(int position) {
			
			return mLocalList.get(position);
		}

		public long getItemId(int position) {
			
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Note note = mLocalList.get(position);
			
			NoteIconView nav;
			
			if(convertView == null)
				nav = (NoteIconView) getLayoutInflater().inflate(R.layout.note_iconview, null);
			else
				nav = (NoteIconView) convertView;
			
			// Unlike the grid cards, this tag is the note id, not the position.
			nav.setTag(note.mNoteId);

			Utils.Log("locked : " + note.mLocked);

			if(note.mLocked) {
				nav.mLockIndicator.setVisibility(View.VISIBLE);
				if(sUnlocked) {
					nav.setText(note.mContent);
					nav.mLockIndicator.setAlpha(0.5f);
				} else {
					nav.setText("");
					nav.mLockIndicator.setAlpha(1f);
				}
			} else {
				nav.setText(note.mContent);
				nav.mLockIndicator.setVisibility(View.GONE);
			}

			if(note.mReminderEnabled == 1) {
				nav.mReminderIndicator.setVisibility(View.VISIBLE);
			} else {
				nav.mReminderIndicator.setVisibility(View.INVISIBLE);
			}
			nav.setBackgroundDrawable(null);
			nav.mSnippet.setTypeface(mTypeface);
			nav.mTinySnippet.setTypeface(mTypeface);
			
			// The row at mCurrentSelectionPos plays its entry animation; other rows drop any
			// animation left on a recycled view.
			if(position == mCurrentSelectionPos)
			{
				nav.setBackgroundResource(R.drawable.btn_keyboard_key_light_pressed_holo);
				nav.startEntryAnimation();
			} else {
				nav.setAnimation(null);
			}
			
			// Color ids 0 to 7 pick the dark_1 to dark_8 backgrounds.
			if(note.mColorId == 0)
				nav.setBackgroundResource(R.drawable.dark_1);
			else if(note.mColorId == 1)
				nav.setBackgroundResource(R.drawable.dark_2);
			else if(note.mColorId == 2)
				nav.setBackgroundResource(R.drawable.dark_3);
			else if(note.mColorId == 3)
				nav.setBackgroundResource(R.drawable.dark_4);
			else if(note.mColorId == 4)
				nav.setBackgroundResource(R.drawable.dark_5);
			else if(note.mColorId == 5)
				nav.setBackgroundResource(R.drawable.dark_6);
			else if(note.mColorId == 6)
				nav.setBackgroundResource(R.drawable.dark_7);
			else if(note.mColorId == 7)
				nav.setBackgroundResource(R.drawable.dark_8);
			
			return nav;
		}
		
		public void refreshNotes() {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fixed six-row adapter for DIALOG_OPTION; the rows never change, so observer registration is
	 * ignored. Positions 0 to 5 are copy, share, reminder, color, delete and export, matching that
	 * dialog's switch.
	 */
	class OptionsAdapter implements ListAdapter {

		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}


		public int getCount() {
			return 6;
		}

		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout root;
			
			if(convertView == null) {
				root = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
			} else {
				root = (LinearLayout) convertView;
			}
			
			ImageView icon = (ImageView) root.findViewById(R.id.icon);
			TextView option = (TextView) root.findViewById(R.id.option);
			
			if(position == 0) {
				icon.setImageResource(R.drawable.clipboard_copy3);
				option.setText(R.string.copy_to_clip);
			} else if(position == 1) {
				icon.setImageResource(R.drawable.share_fly);
				option.setText(R.string.share);
			} else if(position == 2) {
				icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
				option.setText(R.string.reminder);
			} else if(position == 3) {
				icon.setImageResource(R.drawable.color_selection);
				option.setText(R.string.color);
			} else if(position == 4) {
				icon.setImageResource(R.drawable.folder_trash);
				option.setText(R.string.delete);
			} else if(position == 5) {
				icon.setImageResource(R.drawable.sticky_to_image);
				option.setText(R.string.export_as_image);
			}
			
			
			return root;
		}
	}

	/**
	 * Records the installed version code, stamps first_launch once, and, unless the user has
	 * rated, queues the rating dialog 4000 ms out when a day, 86,400,000 ms, has passed since
	 * first launch or since the last prompt. E.g. installed 30 hours ago with no prompt yet: 30 h
	 * exceeds 24 h, so it is queued.
	 */
	void checkVersionAndRemind() {
		int storedVersionCode = this.mPrefs.getInt("version", 0);
		int versionCode = 0;
		try {
			// If the package lookup fails, the version stays 0.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(storedVersionCode == 0 || storedVersionCode != versionCode) {
			mPrefs.edit().putInt("version", versionCode).commit();
		}

		long installDate = System.currentTimeMillis();
		if(!mPrefs.contains("first_launch")) {
			mPrefs.edit().putLong("first_launch", System.currentTimeMillis()).commit();
		} else {
			installDate = mPrefs.getLong("first_launch", System.currentTimeMillis());
		}

		boolean rated = mPrefs.getBoolean("rated", false);
		if(!rated) {
			if(!mPrefs.contains("rating_reminder")) {

				long sinceInstall = System.currentTimeMillis() - installDate;
				if(sinceInstall > (long) (24 * 60 * 60 * 1000)) {
					// Going through mHandler lets onPause cancel the prompt with removeMessages
					// before it appears.
					mHandler.sendEmptyMessageDelayed(SHOW_RATE_US, 4000);
				}
			} else {
				long timestamp = mPrefs.getLong("rating_reminder", System.currentTimeMillis());

				long sinceLastPrompt = System.currentTimeMillis() - timestamp;
				if(sinceLastPrompt > (long) (24 * 60 * 60 * 1000)){
					mHandler.sendEmptyMessageDelayed(SHOW_RATE_US, 4000);
				}
			}
		}
	}

	/**
	 * A public static fragment, so the FragmentManager can recreate it with its no-argument
	 * constructor; mReference is then null, which the button handler checks.
	 */
	public static class RateUsDialog extends DialogFragment {

		WeakReference<MainActivity> mReference;

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.rate_us_message)
					.setTitle(R.string.rate_us_title)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity activity = mReference != null ? mReference.get() : null;
							if (activity != null) {
								activity.mPrefs.edit().putBoolean("rated", true).commit();
								activity.launchMarket();
							}
						}
					})
					.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}


	/**
	 * Gives each cell half the space on inner sides and the full space on outer edges, so gaps
	 * between columns match the edges. E.g. space 16 and 2 columns: position 0 gets left 16 and
	 * right 8, position 1 gets left 8 and right 16, meeting in a 16 gap; every cell gets bottom
	 * 16.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		private int space;

		public SpacesItemDecoration(int space) {
			this.space = space;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
								   RecyclerView parent, RecyclerView.State state) {

			// The column comes from the position modulo mColumnCount read at layout time, so it
			// follows a changed column count.
			int position = parent.getChildLayoutPosition(view);
			int column = 0;
			if (position > 0) {
				column = position % mColumnCount;
			}
			if(column != mColumnCount - 1) {
				outRect.right= space / 2;
			} else {
				outRect.right= space;
			}

			if(column != 0) {
				outRect.left= space / 2;
			} else {
				outRect.left= space;
			}
			outRect.bottom = space;
		}
	}

}
