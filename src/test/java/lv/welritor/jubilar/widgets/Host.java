package lv.welritor.jubilar.widgets;

import static lv.welritor.jubilar.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;

/**
 * What the widget host does: add a widget, read its views, tap them, and fill a collection widget's
 * list from the factory its service hands out.
 */
final class Host {

    private Host() {
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(App.getContext()));
    }

    /**
     * Adds a widget of the provider (which receives APPWIDGET_UPDATE) and returns its id.
     */
    static int add(Class<? extends AppWidgetProvider> provider, int layout) {
        // The idle lets the update the provider received finish drawing before the id is returned.
        int id = manager().createWidget(provider, layout);
        idle();
        return id;
    }

    static View view(int widgetId) {
        return manager().getViewFor(widgetId);
    }

    static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /**
     * Taps a view of the widget or of a row: its pending intent is sent and its broadcast handled.
     */
    static void tap(View root, int id) {
        // The click sends the view's pending intent. The idle lets the resulting broadcast or
        // start be handled.
        root.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The rows the service's factory gives for the widget's list, shown in that list as the host
     * shows them (so a row tap goes through the list's click template).
     */
    static List<View> rows(int widgetId, int listId, Class<? extends RemoteViewsService> service) {
        // The factory is made as the host makes it, from the service with an intent naming it.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent(App.getContext(), service));
        factory.onCreate();
        // Called in the host's order, create and then data change, before the count is read.
        factory.onDataSetChanged();
        List<RemoteViews> items = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews item = factory.getViewAt(i);
            // Marks each row as a collection child, as the host does, so clicks on its fill-in
            // views go through the list's click template.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            items.add(item);
        }
        ListView list = view(widgetId).findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates the row's RemoteViews into a real view under the list.
                return items.get(position).apply(App.getContext(), parent);
            }
        });
        // The list is measured very tall because a ListView only creates children for rows that
        // fit. This way every row becomes a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * One text per row, in row order.
     */
    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(text(row, id));
        }
        return texts;
    }
}
