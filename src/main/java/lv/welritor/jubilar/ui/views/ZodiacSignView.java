/*
 * For a date string, or today when it is null, looks up the zodiac sign, the moon phase and the
 * Chinese year through resource names built from the date's parts. Each section is shown unless
 * its hide flag is set. All three sections are hidden first, so only the requested ones appear.
 * Any exception is printed, and sections already set stay as they are.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

/**
 * Shows zodiac sign, moon phase and chinese year for a date.
 */
public class ZodiacSignView extends LinearLayout {

  LinearLayout layoutHorizontal;
  AppCompatTextView signName;
  AppCompatTextView moonPhaseDescr;
  AppCompatTextView yearName;
  AppCompatImageView signImage;
  AppCompatImageView moonBox;
  AppCompatImageView yearIcon;
  LinearLayout zodiacLayout;
  LinearLayout zodiacYearLayout;
  LinearLayout moonLayout;
  private Context mContext;

  public ZodiacSignView(Context context) {
    super(context);
    mContext = context;
    init(null);
  }

  public ZodiacSignView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.custom_zodiac_sign_view_layout, this, true);

    bindLayoutElements(view);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  /**
   * Replaces mContext with the given context, which then serves every resource lookup.
   */
  public void setData(Context context, String dateString, boolean hideSign, boolean hideChinHoroscope, boolean hideMoon) {
    mContext = context;

    CustomCalendarDate customCalendarDate = DateAndTimeUtils.getCurrentCalendarParts(mContext);

    try {
      if(dateString!=null) {
        customCalendarDate = DateAndTimeUtils.getCalendarParts(DateAndTimeUtils.getCalendarDateFromString(dateString), mContext);
      }

      // Computed even when the moon section is hidden. The phase number becomes the suffix of the
      // ic_moon_ drawable name and the mn_ string name.
      int moonPhase = DateAndTimeUtils.moon_phase(customCalendarDate.getYear(), customCalendarDate.getMonth(), customCalendarDate.getDay());

      zodiacLayout.setVisibility(GONE);
      zodiacYearLayout.setVisibility(GONE);
      moonLayout.setVisibility(GONE);

      if(!hideSign) {
        String month = customCalendarDate.getMonthAsString();
        String day = customCalendarDate.getDayAsString();

        // A two-step lookup: the "zd" + month + day string resource holds another resource name,
        // which supplies both the sign text and the sign drawable.
        String signResName = "zd" + month + day;
        String signNameResName = SystemUtils.getStringResourceByName(signResName, mContext);
        String signNameText = SystemUtils.getStringResourceByName(signNameResName, mContext);
        int drawableZodiacId = SystemUtils.getDrawableResourceByName(signNameResName);

        signName.setText(signNameText);
        signImage.setImageResource(drawableZodiacId);
        zodiacLayout.setVisibility(VISIBLE);
      }

      if(!hideMoon) {
        int moonPhaseImageResource = SystemUtils.getDrawableResourceByName("ic_moon_" + moonPhase);
        String moonPhaseResName = "mn_" + moonPhase;
        String moonPhaseText = SystemUtils.getStringResourceByName(moonPhaseResName, mContext);

        moonBox.setImageResource(moonPhaseImageResource);
        moonPhaseDescr.setText(moonPhaseText);
        moonLayout.setVisibility(VISIBLE);
      }

      if(!hideChinHoroscope) {
        // The code stored under year_chinise_code_ plus the year names the drawable directly, and
        // with a year_ prefix it names the text.
        String chineseYearCode = SystemUtils.getStringResourceByName("year_chinise_code_" + customCalendarDate.getYearAsString(), mContext);
        String chineseYearName = SystemUtils.getStringResourceByName("year_" + chineseYearCode, mContext);

        yearName.setText(chineseYearName);
        yearIcon.setImageResource(SystemUtils.getDrawableResourceByName(chineseYearCode));
        zodiacYearLayout.setVisibility(VISIBLE);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void bindLayoutElements(View view) {
    layoutHorizontal = view.findViewById(R.id.czsdl_zodiac_layout_horizontal);
    signName = view.findViewById(R.id.czsdl_sign_name);
    signImage = view.findViewById(R.id.czsdl_sign_image);
    moonBox = view.findViewById(R.id.czsdl_moon);
    yearIcon = view.findViewById(R.id.czsdl_year_icon);
    moonPhaseDescr = view.findViewById(R.id.czsdl_moon_phase_descr);
    yearName = view.findViewById(R.id.czsdl_year_name);
    zodiacLayout = view.findViewById(R.id.czsdl_zodiac_layout);
    zodiacYearLayout = view.findViewById(R.id.czsdl_zodiac_year_layout);
    moonLayout = view.findViewById(R.id.czsdl_moon_layout);
  }
}
