/*
 * Gives each widget list a new SmallWidgetBirthdaysViewsFactory bound to the application context
 * rather than to the service.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SmallWidgetBirthdaysService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SmallWidgetBirthdaysViewsFactory(this.getApplicationContext(), intent);
    }
}
