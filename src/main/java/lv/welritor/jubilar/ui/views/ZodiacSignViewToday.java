package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ZodiacSignView for the home page: sign, Chinese year and moon phase of one date, today when the
 * date is null.
 */
public class ZodiacSignViewToday extends ZodiacSignView {

  public ZodiacSignViewToday(Context context) {
    super(context);
  }

  public ZodiacSignViewToday(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Fixes the three trailing flags to false, so callers pass only the date string.
   */
  public void setData(String dateString) {
    setData(getContext(), dateString, false, false, false);
  }
}
