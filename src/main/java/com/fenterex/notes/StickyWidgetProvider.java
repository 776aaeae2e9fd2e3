/*
 * Keeps each home-screen sticky widget showing one note from DBManager's list, with that note's
 * text, position, modified time, reminder mark and color. Every redraw path (a system update, a
 * reload broadcast or a prev/next tap) loads the notes on a new background thread and then calls
 * updateWidgetId for each widget. The note each widget shows is remembered in the
 * "widget_mappings" preferences, keyed by the widget id as a string. That mapping is written
 * whenever a note is drawn and removed in onDeleted. Taps on the arrows come back to onReceive as
 * the custom paging broadcasts that updateWidgetId itself builds.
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
import com.fenterex.notes.activity.AlarmNoteActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StickyWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "StickyWidgetProvider";
    

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // updateView returns at once, and the drawing happens later on its own thread, with no
        // paging step for any id.
        updateView(context, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Utils.Log("Small Widget provider - "+intent.getAction());
        
        // Paging actions carry the target widget id in the "appwidgetid" extra. Only that one widget
        // is redrawn, and only after the notes are loaded off the main thread.
        if( "com.fenterex.notes.SHOW_PREV_NOTE".equals(intent.getAction())  ||  "com.fenterex.notes.SHOW_NEXT_NOTE".equals(intent.getAction())){
            // The id comes from the extra that updateWidgetId put on the arrow intents;
            // Bundle.getInt yields 0 if that extra is missing.
            final int appWidgetId = intent.getExtras().getInt("appwidgetid");
            // Exactly one of these two flags is true here, since the action matched one of the two
            // names.
            final boolean next = "com.fenterex.notes.SHOW_NEXT_NOTE".equals(intent.getAction());
            final boolean prev = "com.fenterex.notes.SHOW_PREV_NOTE".equals(intent.getAction());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DBManager dm = DBManager.getIntance(context);
                    // Runs before updateWidgetId, which reads dm.mNotesList.
                    dm.loadSynchronous();
                    updateWidgetId(context, dm, appWidgetId, prev, next);
                }

            }).start();
        }
        else if( "com.fenterex.notes.RELOAD_ALL_NOTES".equals(intent.getAction())){
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

            // Widgets are redrawn only when at least one instance of this provider exists; the
            // reload action is sent by Utils.reloadWidgets.
            if (widgetManager.getAppWidgetIds(new ComponentName(context, StickyWidgetProvider.class)).length > 0) {
                updateView(context, widgetManager.getAppWidgetIds(new ComponentName(context, StickyWidgetProvider.class)));
            }
        }
        // AppWidgetProvider's onReceive dispatches the standard widget actions to onUpdate,
        // onDeleted and similar callbacks; the custom actions above match none of them.
        super.onReceive(context, intent);       
    }
    
    /**
     * Loads the notes once per call and reuses that list for every id in appWidgetIds; an empty
     * array still loads the notes but draws nothing.
     */
    private void updateView(final Context context, final int[] appWidgetIds){
        
        new Thread(new Runnable(){
            @Override
            public void run() {
                DBManager dbManager = DBManager.getIntance(context);
                dbManager.loadSynchronous();
                for( int i=0; i<appWidgetIds.length; i++ ){
                    updateWidgetId(context, dbManager, appWidgetIds[i], false, false);
                }
            }
            
        }).start();
    }

    /**
     * Divides a pixel size by the display's scaledDensity to get sp, so 36 px at a scaledDensity
     * of 2.0 gives 18.
     */
    public static float pixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }
    
    /**
     * Draws a single widget. It starts at the remembered note, or at the first note when no
     * mapping exists or the note is gone. It then steps one note back or forward when prev or next
     * is set. At either end of the list, a step returns early and leaves both the widget and the
     * mapping unchanged. An empty list shows a blank widget whose taps open a new note.
     */
    public void updateWidgetId(final Context context, final DBManager dbManager, final int appWidgetId, boolean prev, boolean next){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences prefs = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);
        // -1 is the default when no mapping is stored for this widget.
        int selectedNoteId = prefs.getInt(appWidgetId+"", -1);
        if(dbManager.mNotesList.size() > 0){
            // Defaults to the first note at index 0. If no note has the remembered id, the loop
            // ends without a match and takes no prev or next step, so a paging tap then just shows
            // the first note.
            Note item = dbManager.mNotesList.get(0);
            int index = 0;
            for( int i=0; i<dbManager.mNotesList.size(); i++){
                if(dbManager.mNotesList.get(i).mNoteId != selectedNoteId){
                    continue;
                }
                item = dbManager.mNotesList.get(i);
                index = i;
                // The local i is moved rather than the loop index, because break follows right
                // after. For example, a remembered note at index 2 with prev set ends at index 1.
                if(prev==true ){
                    if(i > 0){
                        item = dbManager.mNotesList.get(--i);
                        index = i;
                    }
                    else{
                        return;
                    }
                }
                else if(next==true){
                    if(i < dbManager.mNotesList.size()-1){
                        item = dbManager.mNotesList.get(++i);
                        index = i;
                    }
                    else{
                        return;
                    }
                    
                }
                break;                  
            }
            // The mapping is saved even when no step was taken, so a widget that fell back to the
            // first note now remembers it; commit writes synchronously on this worker thread.
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt(appWidgetId+"", item.mNoteId);
            edt.commit();

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.sticky_widget);

            rv.setTextViewText(R.id.widget_content, item.mContent);
            SharedPreferences preferences = context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE);
            // The font size comes from the app's shared prefs file, 18 when unset, and is treated
            // as dp.
            int fontsize = preferences.getInt("fontsizevalue", 18);
            TextView tv = new TextView(context);
            // A throwaway TextView converts the dp value to pixels, so with density 2.0, 18 dp
            // becomes 36 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
            
            // RemoteViews calls TextView.setTextSize(float), which reads the value as sp, so the
            // pixels are turned back into sp. With density 2.0 and scaledDensity 2.4, 36 px
            // becomes 15 sp and renders as 36 px again, so the system font scale does not enlarge
            // the note text.
            rv.setFloat(R.id.widget_content, "setTextSize", pixelsToSp(context, tv.getTextSize()));
            // index is zero-based, so the third of five notes shows "3 / 5".
            rv.setTextViewText(R.id.widget_number, (index+1)+" / "+dbManager.mNotesList.size());

            Date d = new Date(item.mLastModified);

            // Formats in the default locale as 12-hour time with an AM/PM marker, then the
            // abbreviated month and the day of month.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM d");
            String modi = sdf.format(d);                
            rv.setTextViewText(R.id.widget_modified, modi );

            Intent actIntent = new Intent(context, AlarmNoteActivity.class);
            // Every PendingIntent here uses request code 0, and intents that differ only in extras
            // count as equal under Intent.filterEquals, so a unique data URI keeps each widget's
            // intent apart. The number is built by string concatenation, so time 1000 and widget 7
            // give the path "10007".
            actIntent.setData(Uri.parse("http://www.f.com/"+System.currentTimeMillis()+appWidgetId));
            actIntent.putExtra("appwidgetid", appWidgetId);
            actIntent.putExtra("id", item.mNoteId.intValue());
            PendingIntent activityChooseIntent = PendingIntent.getActivity(context, 0, actIntent, 0);  

            Intent newNoteIntent = new Intent(context, NewNoteActivity.class);
            newNoteIntent.putExtra("appwidgetid", appWidgetId);
            // Here the widget id is multiplied before it is appended, so widget 7 adds "21" after
            // the time; the empty-list branch uses a factor of 2 for its own new-note intent.
            newNoteIntent.setData(Uri.parse("http://www.g.com/"+System.currentTimeMillis()+(appWidgetId*3)));
            PendingIntent newNoteChooseIntent = PendingIntent.getActivity(context, 0, newNoteIntent, 0);    

            rv.setOnClickPendingIntent(R.id.widget_content, activityChooseIntent);
            rv.setOnClickPendingIntent(R.id.add_note_sticky, newNoteChooseIntent);

            Intent nextIntent = new Intent(context, StickyWidgetProvider.class);
            nextIntent.setAction("com.fenterex.notes.SHOW_NEXT_NOTE");
            nextIntent.setData(Uri.parse("http://www.i.com/"+System.currentTimeMillis()+appWidgetId));
            nextIntent.putExtra("appwidgetid", appWidgetId);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the arrow carries this widget's id.
            rv.setOnClickPendingIntent(R.id.next_note, PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // The copy keeps the data URI and the widget id extra and changes only the action.
            // That alone makes it a different PendingIntent from the next arrow's and lets
            // onReceive tell the two apart.
            Intent prevIntent = new Intent(nextIntent).setAction("com.fenterex.notes.SHOW_PREV_NOTE");
            rv.setOnClickPendingIntent(R.id.prev_note, PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            
            if( item.mReminderEnabled == 1 ){
                rv.setViewVisibility(R.id.reminder_indicator, View.VISIBLE);
            }
            else{
                // INVISIBLE hides the indicator but keeps its space, so the layout does not shift
                // between notes.
                rv.setViewVisibility(R.id.reminder_indicator, View.INVISIBLE);
            }

            // Color ids 0 to 7 pick one of eight backgrounds; any other id leaves the background
            // the layout itself sets.
            if( item.mColorId == 0 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg);
            }
            else if( item.mColorId == 1 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_1);
            }
            else if( item.mColorId == 2 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_2);
            }
            else if( item.mColorId == 3 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_3);
            }
            else if( item.mColorId == 4 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_4);
            }
            else if( item.mColorId == 5 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_5);
            }
            else if( item.mColorId == 6 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_6);
            }
            else if( item.mColorId == 7 ){
                rv.setImageViewResource(R.id.widget_bg, R.drawable.new_widget_bg_7);
            }
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        else{
            // With no notes, both the content area and the add button open a new note, and
            // every text field is cleared.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.sticky_widget);            
            
            Intent actIntent = new Intent(context, NewNoteActivity.class);
            actIntent.putExtra("appwidgetid", appWidgetId);
            actIntent.setData(Uri.parse("http://www.h.com/"+System.currentTimeMillis()+(appWidgetId*2)));
            
            PendingIntent activityChooseIntent = PendingIntent.getActivity(context, 0, actIntent, 0);    

            rv.setOnClickPendingIntent(R.id.add_note_sticky, activityChooseIntent);
            rv.setOnClickPendingIntent(R.id.widget_content, activityChooseIntent);
            
            
            rv.setTextViewText(R.id.widget_content, "");                
            rv.setTextViewText(R.id.widget_number, "");
            rv.setTextViewText(R.id.widget_modified, "");
            
            rv.setViewVisibility(R.id.reminder_indicator, View.INVISIBLE);     

            appWidgetManager.updateAppWidget(appWidgetId, rv);               
        }        
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops each deleted widget's remembered note so that no mapping outlives its widget.
        SharedPreferences prefs = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();

        for( int i=0; i<appWidgetIds.length; i++ ){
            edt.remove(appWidgetIds[i]+"");
            // commit runs once per id, so each removal is written before the next one.
            edt.commit();
        }

        super.onDeleted(context, appWidgetIds);
    }
}
