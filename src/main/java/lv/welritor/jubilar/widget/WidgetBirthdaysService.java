/*
 * Hands the host a WidgetBirthdaysViewsFactory built on the application context whenever the
 * birthdays list binds its adapter.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetBirthdaysService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetBirthdaysViewsFactory(this.getApplicationContext(), intent);
    }

}
