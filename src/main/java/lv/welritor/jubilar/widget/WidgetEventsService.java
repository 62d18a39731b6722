/*
 * Hands the host a WidgetEventsViewsFactory built on the application context whenever the
 * important dates list binds its adapter.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetEventsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetEventsViewsFactory(this.getApplicationContext(), intent);
    }

}
