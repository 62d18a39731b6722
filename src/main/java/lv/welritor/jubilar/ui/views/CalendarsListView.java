/*
 * A horizontal row of flag images. setData clears the row, then adds either one flag for each name
 * from AppUtils.getCalendarsAsList or one flag for the calendar stored in the CALENDAR preference.
 * Each flag gets a fixed size from dimension resources and a drawable id from MediaUtils.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.MediaUtils;

public class CalendarsListView extends LinearLayout {

    LinearLayout mainLayout;

    private Context mContext;

    public CalendarsListView(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public CalendarsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        View view =  ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.calendar_listview_layout, this, true);

        bindLayoutElements(view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setData(boolean singleCalendar) {

        // clear all
        mainLayout.removeAllViews();

        // The row is cleared first, so repeated calls replace the flags instead of adding more.
        if (!singleCalendar) {

            ImageView imageView;
            List<String> calendars = AppUtils.getCalendarsAsList();

            for (String calendarName : calendars) {
                imageView = getFlagImageView(calendarName);
                mainLayout.addView(imageView);
            }
        }
        else {
            // Falls back to "US" when no calendar preference is stored.
            String calendarName = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
            ImageView imageView = getFlagImageView(calendarName);
            mainLayout.addView(imageView);
        }
    }

    private ImageView getFlagImageView(String calendarName) {
        // create new imageView
        ImageView imageView = new ImageView(App.getContext());
        LinearLayout.LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // setMargins takes pixels, so the right gap is 8 px whatever the screen density.
        lp.setMargins(0, 0, 8, 0);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // getLayoutParams returns the lp just set. The pixel sizes from getDimension are truncated
        // to int and replace WRAP_CONTENT.
        imageView.getLayoutParams().width = (int)getResources().getDimension(R.dimen.flagImgWidth);
        imageView.getLayoutParams().height = (int)getResources().getDimension(R.dimen.flagImgHeight);


        // The flag image comes from the resource id that MediaUtils.getFlagDrawable returns for
        // the calendar name.
        imageView.setImageResource(MediaUtils.getFlagDrawable(calendarName));

        return imageView;
    }

    private void bindLayoutElements(View view) {
        mainLayout = view.findViewById(R.id.cll_main);
    }
}
