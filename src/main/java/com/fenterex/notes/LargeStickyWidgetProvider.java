/*
 * Shows one note at a time in each large home-screen widget, with previous and next buttons to
 * step through the notes. The note shown in each widget is stored in the "widget_mappings"
 * preferences, keyed by the widget id as a string, so each instance keeps its place across
 * redraws. System updates and the reload broadcast redraw every placed widget. The next and
 * previous broadcasts from a widget's own buttons redraw only the widget named in their extras.
 * Notes are loaded from DBManager on a new thread before each redraw, and deleting widgets removes
 * their mappings.
 */
package com.fenterex.notes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenterex.notes.activity.NewNoteActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LargeStickyWidgetProvider extends AppWidgetProvider{

	private static final String TAG = "StickyWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateView(context, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(final Context ctx, Intent intent) {

		Utils.Log("Large Widget provider - " + intent.getAction());

		if("com.fenterex.notes.SHOW_NEXT_NOTE".equals(intent.getAction()) || 
				"com.fenterex.notes.SHOW_PREV_NOTE".equals(intent.getAction())){

			// The widget id is the "appwidgetid" extra that updateWidgetId put on the button
			// intents.
			final int id =  intent.getExtras().getInt("appwidgetid");
			final boolean isRight =  "com.fenterex.notes.SHOW_NEXT_NOTE".equals(intent.getAction());

			final boolean isLeft =  "com.fenterex.notes.SHOW_PREV_NOTE".equals(intent.getAction());

			// onReceive runs on the main thread, so the synchronous note load and the redraw run
			// on a separate thread.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					DBManager dbManager = DBManager.getIntance(ctx);
					dbManager.loadSynchronous();
					// isLeft is passed as prev and isRight as next, and only one of them can be
					// true for a given action.
					updateWidgetId(ctx, dbManager, id, isLeft, isRight);
				}
			});
			t.start();
		}

		else if("com.fenterex.notes.RELOAD_ALL_NOTES".equals(intent.getAction())){

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			//This retrieves the widgetIds of the widgets that are added
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, LargeStickyWidgetProvider.class));

			// With no large widget placed, the array is empty and nothing is redrawn.
			if(ids.length > 0){
				updateView(ctx, ids);
			}
		}

		super.onReceive(ctx, intent);
	}

	private void updateView(final Context context, final int[] appWidgetIds){

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				DBManager dbManager = DBManager.getIntance(context);
				dbManager.loadSynchronous();

				// Both direction flags are false, so each widget keeps showing its mapped note.
				for(int i = 0; i < appWidgetIds.length; i++)
					updateWidgetId(context, dbManager, appWidgetIds[i], false, false);
			}
		});
		t.start();

	}

	public void updateWidgetId(Context ctx, DBManager dbManager, int appWidgetId, boolean prev, boolean next){

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);

		// -1 is the fallback when this widget has no mapping, and if no note in the list has the
		// saved id, the loop leaves the first note selected.
		int savedNoteId = prefs.getInt(appWidgetId+"", -1);

		if(dbManager.mNotesList.size() > 0){

			Note note = dbManager.mNotesList.get(0);

			int currIndex = 0;
			// Finds the saved note and steps one place from it when a direction is set. For
			// example, with note ids [4, 7, 9], 7 saved and next set, the widget switches to note
			// 9 at index 2 and shows "3 / 3".
			for(int i = 0; i < dbManager.mNotesList.size(); i++){

				if(dbManager.mNotesList.get(i).mNoteId != savedNoteId)continue;

				note = dbManager.mNotesList.get(i);
				currIndex = i;

				if(prev){
					// At either end of the list the method returns without redrawing or changing
					// the mapping, so the widget keeps its current content.
					if(i <=  0)return;
					note = dbManager.mNotesList.get(i-1);
					currIndex = i-1;
				}
				else if(next){
					if(i >= dbManager.mNotesList.size() - 1)return;
					note = dbManager.mNotesList.get(i+1);
					currIndex = i+1;
				}
				break;
			}

			// Each intent gets a data URI made of the current time followed by the widget id, so
			// Intent.filterEquals treats it as distinct and its PendingIntent is not merged with
			// another widget's or an older one.
			Intent intent = new Intent(ctx, LargeStickyWidgetProvider.class);
			//Broadcast back to this provider to show the next note
			intent.setData(Uri.parse("http://www.a.com/" + System.currentTimeMillis() + appWidgetId));
			intent.setAction("com.fenterex.notes.SHOW_NEXT_NOTE");

			Intent backIntent = new Intent(ctx, LargeStickyWidgetProvider.class);
			backIntent.setData(Uri.parse("http://www.b.com/" + System.currentTimeMillis() + appWidgetId));
			backIntent.setAction("com.fenterex.notes.SHOW_PREV_NOTE");

			// Both buttons carry the shown note id and the widget id, but onReceive reads only the
			// widget id and finds the note through the mapping.
			intent.putExtra("noteid", note.mNoteId);
			intent.putExtra("appwidgetid", appWidgetId);

			backIntent.putExtra("noteid", note.mNoteId);
			backIntent.putExtra("appwidgetid", appWidgetId);

			//Put the map in shared pref
			SharedPreferences.Editor editor = prefs.edit();
			// Saving the shown note id lets the next button tap move relative to it, and commit
			// writes synchronously on the worker thread.
			editor.putInt(appWidgetId+"", note.mNoteId);
			editor.commit();

			RemoteViews rv1 = new RemoteViews(ctx.getPackageName(), R.layout.large_sticky_widget);

			rv1.setTextViewText(R.id.widget_content, note.mContent);

			SharedPreferences prefs1 = ctx.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);

			int fonts = 18;

			// Only the default font size key is read here.
			fonts = prefs1.getInt(FontSizeSelectionActivity.FONT_SIZE_VALUE, 18);

			// The stored size is treated as dip: a scratch TextView converts it to pixels and
			// pixelsToSp turns the pixels into sp for RemoteViews. With density and scaledDensity
			// of 2, 18 becomes 36 px and then 18 sp. With scaledDensity 2.4, it becomes 15 sp, so
			// the system font scale does not enlarge widget text.
			TextView measureView = new TextView(ctx);
			measureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fonts);

			rv1.setFloat(R.id.widget_content, "setTextSize", pixelsToSp(ctx, measureView.getTextSize()));

			// The position is one-based, so index 0 of 5 notes shows "1 / 5".
			rv1.setTextViewText(R.id.widget_number, (currIndex+1) + " / "  + dbManager.mNotesList.size());
			Date date=new Date(note.mLastModified);

			SimpleDateFormat df2 = new SimpleDateFormat("h:mm a, MMM d");
			String dateText = df2.format(date);

			rv1.setTextViewText(R.id.widget_modified, dateText);

			//Opens the note when the widget content is tapped
			Intent normalIntent = new Intent(ctx, com.fenterex.notes.activity.AlarmNoteActivity.class);
			normalIntent.setData(Uri.parse("http://www.c.com/" + System.currentTimeMillis() + appWidgetId));
			normalIntent.putExtra("appwidgetid", appWidgetId);
			normalIntent.putExtra("id", note.mNoteId.intValue());

			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, normalIntent, 0);


			Intent addNote = new Intent(ctx, NewNoteActivity.class);
			addNote.putExtra("appwidgetid", appWidgetId);
			addNote.setData(Uri.parse("http://www.d.com/" + System.currentTimeMillis() + appWidgetId));
			PendingIntent addNoteintent = PendingIntent.getActivity(ctx, 0, addNote, 0);

			PendingIntent backPendingIntent = PendingIntent.getBroadcast(ctx, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// FLAG_UPDATE_CURRENT replaces the extras if a matching PendingIntent already exists.
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			rv1.setOnClickPendingIntent(R.id.widget_content, pendingIntent);
			rv1.setOnClickPendingIntent(R.id.prev_note, backPendingIntent);
			rv1.setOnClickPendingIntent(R.id.next_note, nextPendingIntent);
			rv1.setOnClickPendingIntent(R.id.add_note_sticky, addNoteintent);

			int reminderVisibility = note.mReminderEnabled == 1 ? View.VISIBLE : View.INVISIBLE;
			rv1.setViewVisibility(R.id.reminder_indicator, reminderVisibility);
			rv1.setImageViewResource(R.id.widget_bg, R.drawable.note_bg_base);
			// mColorId is used as an index into MainActivity.COLOR_PICK_BG_DRAW, so it must fall
			// within that array's bounds.
			rv1.setImageViewResource(R.id.image, MainActivity.COLOR_PICK_BG_DRAW[note.mColorId]);
			appWidgetManager.updateAppWidget(appWidgetId, rv1);

		}
		else{
			// The empty state clears the three text fields and hides the reminder indicator, and
			// it does not set the background images.
			RemoteViews rv1 = new RemoteViews(ctx.getPackageName(), R.layout.large_sticky_widget);
			Intent intent = new Intent(ctx, NewNoteActivity.class);
			intent.putExtra("appwidgetid", appWidgetId);

			// When there are no notes, the content and add buttons both open NewNoteActivity with
			// only the widget id.
			intent.setData(Uri.parse("http://www.e.com/" + System.currentTimeMillis() + appWidgetId*2));

			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

			rv1.setOnClickPendingIntent(R.id.add_note_sticky, pendingIntent);
			rv1.setOnClickPendingIntent(R.id.widget_content, pendingIntent);

			rv1.setTextViewText(R.id.widget_content, "");
			rv1.setTextViewText(R.id.widget_number, "");
			rv1.setTextViewText(R.id.widget_modified, "");
			rv1.setViewVisibility(R.id.reminder_indicator, View.INVISIBLE);

			appWidgetManager.updateAppWidget(appWidgetId, rv1);
		}
	}

	public void onDeleted(Context context, int[] appWidgetIds) {

		SharedPreferences prefs = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		for(int i = 0; i < appWidgetIds.length; i++){
			// Removes each deleted widget's mapping key, committing once per id.
			editor.remove(appWidgetIds[i]+"");
			editor.commit();
		}
		super.onDeleted(context, appWidgetIds);

	}

	/**
	 * Dividing by scaledDensity, which includes the user's font scale, converts pixels to sp.
	 */
	public static float pixelsToSp(Context context, Float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px/scaledDensity;
	}
}
