/*
 * A container whose visibility follows an ads flag. init reads the flag from preferences into the
 * shared static Constants.isAdsDisabled, then hides or shows the layout. reload reapplies the
 * static flag without reading preferences again, so it reflects whichever code last wrote that
 * static.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.utils.Constants;

public class CustomAdView extends LinearLayout {

    LinearLayout mainLayout;

    private Context mContext;

    public CustomAdView(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public CustomAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // Writes the shared static on each construction, so creating any instance refreshes the
        // flag for every reader.
        Constants.isAdsDisabled = PrefManager.getInstance().getBooleanPreferenceByName("ADS_BLOCKED_FLAG", false);

        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_adview_layout, this, true);

        mainLayout = view.findViewById(R.id.cal_main_layout);

        // if ads are blocked
        if (Constants.isAdsDisabled) {
            blockAds();
        }
        else {
            // In the shown code, loading ads only makes the layout visible.
            loadGoogleAds();
        }
    }

    private void showAdLayout() {
        mainLayout.setVisibility(VISIBLE);
    }

    private void hideAdLayout() {
        mainLayout.setVisibility(GONE);
    }

    private void loadGoogleAds() {
        showAdLayout();
    }

    private void blockAds() {
        hideAdLayout();
    }

    public void reload() {
        // Reads the static flag, not the preference, so a changed preference takes effect only
        // after the static is updated.
        if (Constants.isAdsDisabled) {
            blockAds();
        }
        else {
            loadGoogleAds();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
