/*
 * Hands the host a WidgetNamedaysViewsFactory built on the application context whenever the name
 * days list binds its adapter.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetNamedaysService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetNamedaysViewsFactory(this.getApplicationContext(), intent);
    }

}
