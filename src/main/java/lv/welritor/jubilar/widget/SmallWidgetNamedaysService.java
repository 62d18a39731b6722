/*
 * Supplies the namedays widget list with a row factory bound to the application context.
 */
package lv.welritor.jubilar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SmallWidgetNamedaysService extends RemoteViewsService{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new SmallWidgetNamedaysViewsFactory(this.getApplicationContext(), intent);
	}

}
