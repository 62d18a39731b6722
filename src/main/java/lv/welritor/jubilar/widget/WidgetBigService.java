/*
 * Hands the host a new WidgetBigViewsFactory for each list adapter intent, built on the
 * application context.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetBigService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetBigViewsFactory(this.getApplicationContext(),
                intent);
    }
}
