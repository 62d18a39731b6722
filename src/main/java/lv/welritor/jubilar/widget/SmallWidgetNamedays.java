/*
 * Drives the home-screen widget that lists contacts' upcoming namedays. Every broadcast this
 * receiver gets, whether a system update, a tap or the refresh button, ends in refreshData.
 * refreshData rebuilds each placed widget's layout, wires its buttons and list template back to
 * this same receiver, and tells the host to reload the list, whose rows come from the namedays row
 * service. A tap launches the main activity with the nameday event type. The refresh button first
 * clears the data manager's widget contact list, then reloads with automaticUpdate false, which
 * also shows a toast.
 */
package lv.welritor.jubilar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.MediaUtils;

public class SmallWidgetNamedays extends AppWidgetProvider {
	
	/**
	 * The list template, content area and empty view all use this action; taps on list rows arrive
	 * with that row's fill-in extras merged in.
	 */
	public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";		/* used in clicks on widget items */
    /**
     * Action of the header refresh button; handled as a user-requested reload.
     */
    public static final String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";
    

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// System updates pass true, so no toast is shown.
		refreshData(context, true);
	}
	
    @Override
    public void onDisabled(Context context) {
        // called when last widget was disabled
        super.onDisabled(context);
    }
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// For update broadcasts the base class dispatches to onUpdate, which already refreshes;
    	// the refresh at the end of this method runs as well.
    	super.onReceive(context, intent);
    	
    	// Runs before the activity launch and the refresh below, so both use whatever locale it
    	// sets.
    	LocaleManager.refreshLocale(context);
    	
    	// Stays true for taps and all other broadcasts; only the refresh action sets it false.
    	boolean isAutomaticUpdate = true;
    	
    	if(intent.getAction() != null) {
	        if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
	        	
	        	Intent launchIntent = new Intent(context, MainActivity.class);

	        	// Row taps carry the fill-in extras (contact id and type), and the type is
	        	// overwritten with the nameday value either way; when there are no extras, a new
	        	// bundle holds only the type.
	        	if(intent.getExtras() != null) {
	        		Bundle idBundle = intent.getExtras();
	        		idBundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
	        		launchIntent.putExtras(idBundle);
	        	} else {
	        		Bundle idBundle = new Bundle();
	        		idBundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
	        		launchIntent.putExtras(idBundle);
	        	}
	        	
	        	// NEW_TASK is needed because the activity is started from a receiver context, not
	        	// from an activity.
	        	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(launchIntent);
	        	
	        	isAutomaticUpdate = true;
	        	
	        } else
	    		if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {						/* refresh data and put toast message */
	    			// Clears the data manager's widget contact list before the reload below
	    			// fetches it again.
	    			DataManager.getInstance().clearWidgetFullContactsList();
	    			
	    			isAutomaticUpdate = false;
	    		}
    		
    	}
        
        // Runs for every broadcast, taps included, so the widget is rebuilt after each action.
        refreshData(context, isAutomaticUpdate);
    }
	    
	
	/**
	 * Refresh data in small widget of namedays.
	 * @param automaticUpdate - false when the refresh was requested by the user, which also shows a toast.
	 */
	private void refreshData(Context c, boolean automaticUpdate) {
		
		// From Android S on, each pending intent must state its mutability; before S, 0 uses the
		// defaults.
		int flag = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	    	flag |= PendingIntent.FLAG_MUTABLE;
	    }
		
		// Fetches, filters by nearest namedays and hidden contact ids, and sorts the same way the
		// row factory does; here the result only decides whether the empty view shows.
		List<ContactDto> allContactsList = ContactsUtils.fetchWidgetFullContactsList(automaticUpdate);
		List<Long> hiddenContactsList = DBMS.getInstance(c).getHiddenContacts();
		List<ContactDto> namedaysContactsList = ContactsUtils.getNamedaysFilteredContactsList(allContactsList,
				DBMS.getInstance(c).fetchNearestNameDays(), hiddenContactsList, ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);
		
		// The toast appears only for a user refresh, and before the views are pushed to the host.
		if(!automaticUpdate) {
			Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
		}
		
		Intent intent;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
		// Finds every placed instance of this provider; with none placed, the loop builds nothing.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(c.getPackageName(),this.getClass().getName()));
		
		// update each of the widgets with the remote adapter
		if(appWidgetIds.length > 0){
			for (int appWidgetId : appWidgetIds) {
				// similarly, create a widget layout for each widget
				RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.small_widget_namedays);
				
				// A failure setting the background or header visibility is printed and skipped, so
				// the rest of the layout is still applied.
				try {
					// set background
					views.setInt(R.id.wn_main_layout, "setBackgroundResource", MediaUtils.getWidgetBackground());
					
					// set visibility of top control bar
					if(PrefManager.getInstance().getBooleanPreferenceByName(
							PrefManager.HIDE_WIDGETS_HEADERS, false)) {
						views.setViewVisibility(R.id.wn_top_control_bar, View.GONE);
					} else {
						views.setViewVisibility(R.id.wn_top_control_bar, View.VISIBLE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The empty view shows only when filtering left no contacts.
				if(namedaysContactsList.size() > 0) {
					views.setViewVisibility(R.id.wn_empty_view, View.GONE);
				} else {
					views.setViewVisibility(R.id.wn_empty_view, View.VISIBLE);
				}
				
				views.setTextViewText(R.id.wn_title, c.getResources().getString(R.string.nearest_namedays));
				
				
				// pass the widget id to the service so the adapter can update the list with data
				intent = new Intent(c, SmallWidgetNamedaysService.class);
				// Intent equality ignores extras, so the data URI built from the intent itself,
				// widget id included, keeps each widget's service intent distinct and gives it its
				// own factory.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				views.setRemoteAdapter(appWidgetId, R.id.wn_listview, intent);

				intent = new Intent(c, SmallWidgetNamedays.class);
				intent.setAction(ACTION_WIDGET_REFRESH);
				// Request code 0 and no data URI, so the refresh, content and empty-view intents
				// match across widgets and share pending intents.
				PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, flag);
				// set onclick listener for widget refresh button
				views.setOnClickPendingIntent(R.id.wn_refresh, pi);
				
				intent = new Intent(c, SmallWidgetNamedays.class);
				intent.setAction(ACTION_WIDGET_CLICKED);
				pi = PendingIntent.getBroadcast(c, 0, intent, flag);
				views.setOnClickPendingIntent(R.id.wn_content, pi);
				
				intent = new Intent(c, SmallWidgetNamedays.class);
				intent.setAction(ACTION_WIDGET_CLICKED);
				// The data URI keeps this template apart from the content and empty-view intent
				// with the same action; otherwise getBroadcast with request code 0 would return
				// that existing pending intent.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent piItem = null;
			    // The template must be mutable from S on, so the host can merge each row's fill-in
			    // extras into it.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			    	piItem = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_MUTABLE);
			    } else {
			    	piItem = PendingIntent.getBroadcast(c, 0, intent, 0);
			    }
				views.setPendingIntentTemplate(R.id.wn_listview, piItem);
				
				intent = new Intent(c, SmallWidgetNamedays.class);
				intent.setAction(ACTION_WIDGET_CLICKED);
				pi = PendingIntent.getBroadcast(c, 0, intent, flag);
				views.setOnClickPendingIntent(R.id.wn_empty_view, pi);
				
				// Instruct the widget manager to update the widget
	            appWidgetManager.updateAppWidget(appWidgetId, views);
				
				// trigger the data change on the listview
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wn_listview);
			}
		}
	}

}
