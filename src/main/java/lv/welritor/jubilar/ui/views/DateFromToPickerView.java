/*
 * A compound input that shows a "from" and a "to" date or time field, opens Android date or time
 * dialogs and passes each picked value to DateFromToPickerViewPresenter. Construction inflates the
 * layout into this view, binds the child views, creates the presenter, reads the XML attributes
 * and then calls presenter.onInit. A field click goes to the presenter. showPicker opens the
 * dialog that pickerType selects, and onDateSet or onTimeSet writes formatted text into the
 * focused field and reports the value to the presenter. pickerSetStatus, shared between the dialog
 * callbacks and their dismiss listeners, tells a cancelled dialog from a completed pick. Each
 * change of state sets the background and tints the icons for the active, inactive or error look.
 */
package lv.welritor.jubilar.ui.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.ui.contracts.DateFromToPickerContract;
import lv.welritor.jubilar.ui.presenters.DateFromToPickerViewPresenter;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.SystemUtils;

/**
 * Implements datepicker widget for use in viewgroup itmes.
 */
public class DateFromToPickerView extends LinearLayout implements DateFromToPickerContract.View, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {

  /**
   * Created in init after the child views are bound. It receives every selection and supplies the
   * values that getDateFrom and getDateTo return.
   */
  private DateFromToPickerViewPresenter presenter;
  /**
   * Optional and may be null. It is notified after a date pick and when the "from" field is
   * cleared.
   */
  private OnDatePickerEventListener mListener;

  //binded layout elements
  LinearLayout mainLayout;
  RelativeLayout leftSide;
  RelativeLayout rightSide;
  AppCompatTextView dateFromField;
  AppCompatTextView dateToField;
  AppCompatImageView icon1;
  AppCompatImageView iconSeparator;
  AppCompatImageView clearDateFrom;
  AppCompatImageView clearDateTo;

  /**
   * Comes from the pickerType XML attribute, with 0 as the default value. It chooses the layout
   * variant, the dialog type and the validation rule.
   */
  private Constants.PickerType pickerType;

  private boolean isTimePicker = false;
  /**
   * When true, empty fields put the view into the error state and icon1 stays tinted with the
   * primary colour while inactive.
   */
  private boolean isRequired = false;
  /**
   * Read from XML and passed to presenter.onInit, so it must be set before that call.
   */
  private boolean showDropDownAtStartup = false;

  final Calendar popupCalendar = Calendar.getInstance();

  private String errorText = "";
  private String errorText1 = "";
  private String errorText2 = "";

  private String hintText = "";
  private String hintText1 = "";
  private String hintText2 = "";
  private Drawable drawable1 = null;
  private Drawable drawable2 = null;

  /**
   * Snapshot taken when the view is constructed. The current* fields below are never refreshed, so
   * onTimeSet, setDateTo(type, Calendar) and setCurrentDate use the construction day.
   */
  private Calendar c = Calendar.getInstance();

  private int currentYear = c.get(Calendar.YEAR); //current year
  private int currentMonth = c.get(Calendar.MONTH); //current month
  private int currentDay = c.get(Calendar.DAY_OF_MONTH); //current day
  private int currentHour = c.get(Calendar.HOUR_OF_DAY);
  private int currentMin = c.get(Calendar.MINUTE);
  private int currentDow = c.get(Calendar.DAY_OF_WEEK);

  private Date dateFrom;
  private Date dateTo;

  /**
   * Reset to 0 whenever a dialog opens and set to 1 in onDateSet or onTimeSet. The dismiss
   * listeners act only while it is still 0, which means no value was picked.
   */
  private int pickerSetStatus = 0; // 1-date selected
  private Calendar initDate = null;
  /**
   * Assigned by showPicker. The dialog callbacks write into it, and its tag routes the value to
   * the "from" or "to" side.
   */
  private AppCompatTextView focusedEditText;

  /**
   * One instance reused for every date pick and passed to the presenter each time. set(year,
   * month, day) leaves its time fields as they were.
   */
  Calendar pickerCalendar = Calendar.getInstance();

  public interface OnDatePickerEventListener {
    public void onValueEntered();
    public void onValueCleared();
  }

  public DateFromToPickerView(Context context) {
    super(context);
    init(null);
  }

  public DateFromToPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  /**
   * bindLayoutElements has to run before setAttributes, because setAttributes configures the bound
   * child views.
   */
  private void init(AttributeSet attrs) {
    View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.view_datefromto_picker, this, true);

    bindLayoutElements(view);

    presenter = new DateFromToPickerViewPresenter(this);

    setAttributes(attrs);
    //call onInit here, as some actions there depend on xml attributes
    presenter.onInit(showDropDownAtStartup);
  }

  /**
   * Reads the attributes of R.styleable.CustomAttributes. With a null AttributeSet every value
   * falls back to its default.
   */
  private void setAttributes(AttributeSet attrs) {

    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomAttributes, 0, 0);

    // Input fields
    hintText = attributes.getString(R.styleable.CustomAttributes_hint);
    hintText1 = attributes.getString(R.styleable.CustomAttributes_hintFrom);
    hintText2 = attributes.getString(R.styleable.CustomAttributes_hintTo);
    drawable1 = attributes.getDrawable(R.styleable.CustomAttributes_pickerIcon);
    drawable2 = attributes.getDrawable(R.styleable.CustomAttributes_separatorIcon);
    isRequired = attributes.getBoolean(R.styleable.CustomAttributes_isRequired, false);
    showDropDownAtStartup = attributes.getBoolean(R.styleable.CustomAttributes_showDropDownAtStartup, false);
    errorText = attributes.getString(R.styleable.CustomAttributes_errorText);

    pickerType = Constants.PickerType.fromValue(attributes.getInt(R.styleable.CustomAttributes_pickerType, 0));
    // Recycled only after every attribute has been read. The TypedArray cannot be used after this
    // call.
    attributes.recycle();

    // Initialize text fields
    dateFromField.setHint(hintText1);
    dateToField.setHint(hintText2);

    // Initialize icons
    if(drawable1!=null) {
      icon1.setImageDrawable(drawable1);
      icon1.setVisibility(VISIBLE);
    } else {
      icon1.setVisibility(GONE);
    }

    // Icon seperator
    iconSeparator.setImageDrawable(drawable2);
    iconSeparator.setColorFilter(ContextCompat.getColor(getContext(), R.color.hintColor));


    // Enable icon color depending if field required
    if (isRequired) {
      icon1.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
    } else {
      icon1.setColorFilter(getContext().getResources().getColor(R.color.hintColor));
    }

    // The clear buttons start hidden. The text watchers show them as soon as a field has text.
    clearDateFrom.setVisibility(GONE);
    clearDateTo.setVisibility(GONE);

    rightSide.setVisibility(VISIBLE);
    leftSide.setVisibility(VISIBLE);

    // Only DATEFROM changes the layout: it hides the separator and the right side and left-aligns
    // the "from" field. Every other type keeps both sides visible.
    switch (pickerType) {
      case DATEFROMTO:
        break;
      case DATEFROM:
        iconSeparator.setVisibility(GONE);
        dateFromField.setGravity(Gravity.LEFT);
        rightSide.setVisibility(GONE);
        break;
      case TIMEFROMTO:
        break;
      default:
        break;
    }

  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  /**
   * A null datetime is ignored. The text is dd.MM.yyyy, with 1 added to the zero-based
   * Calendar.MONTH: DATE 5 with MONTH 2 shows "05.03." followed by the year. Hour and minute are
   * sent to the presenter as 0.
   */
  public void setSingleDateFrom(Constants.PickerType type, Calendar datetime) {
    if(datetime!=null) {
      dateFromField.setText(String.format("%02d", datetime.get(Calendar.DATE)) + "." + String.format("%02d", (datetime.get(Calendar.MONTH) + 1)) + "." + datetime.get(Calendar.YEAR));
      this.presenter.onDateFromSelected(type, datetime.get(Calendar.YEAR), datetime.get(Calendar.MONTH), datetime.get(Calendar.DATE), 0, 0, datetime);
    }
  }

  @Override
  public void setDateFrom(Constants.PickerType type, Calendar datetime) {
    initDate = datetime;
    dateFromField.setText(String.format("%02d", datetime.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", (datetime.get(Calendar.MINUTE))));
    this.presenter.onDateFromSelected(type, datetime.get(Calendar.YEAR), datetime.get(Calendar.MONTH), datetime.get(Calendar.DATE), datetime.get(Calendar.HOUR_OF_DAY), datetime.get(Calendar.MINUTE), datetime);
  }

  @Override
  public void setDateTo(Constants.PickerType type, Calendar dateTo) {
    dateToField.setText(String.format("%02d", dateTo.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", (dateTo.get(Calendar.MINUTE))));
    this.presenter.onDateToSelected(type, currentYear, currentMonth, currentDay, dateTo.get(Calendar.HOUR_OF_DAY), dateTo.get(Calendar.MINUTE), dateTo);
  }

  @Override
  public void setDateTo(String text) {
    dateToField.setText(text);
  }

  @Override
  public void showPicker(AppCompatTextView focusedInputView, Calendar minDateLimit, Calendar maxDateLimit, Calendar dateIn) {
    SystemUtils.hideSoftKeyboard(SystemUtils.getActivity(getContext()));
    focusedEditText = focusedInputView;

    setStateActive();

    switch(pickerType) {
      case DATEFROMTO:
        showDatePicker(minDateLimit);
        break;
      case DATEFROM:
        showDatePicker(minDateLimit);
        break;
      case TIMEFROM:
        showTimePicker(minDateLimit);
        break;
      case TIMEFROMTO:
        showTimePicker(minDateLimit);
        break;
      default:
        showDatePicker(minDateLimit);
        break;
    }
  }


  @Override
  public void setError(String errorText) {
    setStateError();
  }

  @Override
  public void removeError() {
    dateFromField.setError(null);
    setStateInactive();
  }

  @Override
  public void showTimePicker(Calendar dateIn) {
    this.pickerSetStatus = 0;

    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    if(dateIn!=null) {
      hour = dateIn.get(Calendar.HOUR_OF_DAY);
      minute = dateIn.get(Calendar.MINUTE);
    }

    TimePickerDialog timePickerDialog = new TimePickerDialog(SystemUtils.getActivity(getContext()), this, hour, minute, true);

    timePickerDialog.setTitle("Select Time");
    timePickerDialog.setCanceledOnTouchOutside(false);
    timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(pickerSetStatus == 0) {
          focusedEditText.setFocusable(true);
          focusedEditText.setFocusableInTouchMode(true);
          focusedEditText.requestFocus();
          validateFields();
        }
      }
    });
    timePickerDialog.setCanceledOnTouchOutside(false);
    timePickerDialog.show();

  }

  @Override
  public void showDatePicker(Calendar dateIn) {
    this.pickerSetStatus = 0;

    final DatePickerDialog datePickerDialog = new DatePickerDialog(SystemUtils.getActivity(getContext()), this, dateIn.get(Calendar.YEAR), dateIn.get(Calendar.MONTH), dateIn.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(pickerSetStatus == 0 ) {
          focusedEditText.setFocusable(true);
          focusedEditText.setFocusableInTouchMode(true);
          focusedEditText.requestFocus();
          validateFields();
        }
      }
    });

    datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface di) {
        int positiveColor = ContextCompat.getColor(App.getContext(), R.color.colorAccent);
        int negativeColor = ContextCompat.getColor(App.getContext(), R.color.colorAccent);
        datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(positiveColor);
        datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeColor);

      }
    });
    datePickerDialog.show();
  }

  /**
   * Validate current field input
   */
  @Override
  public void validateFields() {
    if(pickerType == Constants.PickerType.TIMEFROMTO || pickerType == Constants.PickerType.DATEFROMTO) {
      if(dateFromField.getText().length() > 0 && dateToField.getText().length() > 0) {
        removeError();
        setStateInactive();
      } else {
        if(isRequired) {
          setStateError();
        } else {
          removeError();
          setStateInactive();
        }
      }
    } else if(pickerType == Constants.PickerType.DATEFROM || pickerType == Constants.PickerType.TIMEFROM) {
      if(dateFromField.getText().length() > 0) {
        removeError();
        setStateInactive();
      } else {
        if(isRequired) {
          setStateError();
        } else {
          removeError();
          setStateInactive();
        }
      }
    } else {
      removeError();
      setStateInactive();
    }
  }

  /**
   * Set active view state
   */
  @Override
  public void setStateActive() {
    mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_active));
    icon1.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    iconSeparator.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
  }

  /**
   * Set inactive view state
   */
  @Override
  public void setStateInactive() {
    mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_incative));
    if (isRequired) {
      icon1.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
    } else {
      icon1.setColorFilter(getContext().getResources().getColor(R.color.hintColor));
    }
    iconSeparator.setColorFilter(ContextCompat.getColor(getContext(), R.color.hintColor));
  }

  /**
   * Set error view state
   */
  @Override
  public void setStateError() {
    mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_error));
    icon1.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    iconSeparator.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
  }

  @Override
  public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
    this.pickerSetStatus = 1;

    setStateInactive();

    focusedEditText.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", (minute)));
    Calendar date = Calendar.getInstance();
    date.set(Calendar.YEAR, currentYear);
    date.set(Calendar.MONTH, currentMonth);
    date.set(Calendar.DATE, currentDay);
    date.set(Calendar.HOUR_OF_DAY, hourOfDay);
    date.set(Calendar.MINUTE, minute);

    if (focusedEditText.getTag().equals("DATEFROM")) {
      this.presenter.onDateFromSelected(pickerType, currentYear, currentMonth, currentDay, hourOfDay, minute, date);
    } else {
      this.presenter.onDateToSelected(pickerType, currentYear, currentMonth, currentDay, hourOfDay, minute, date);
    }
  }

  @Override
  public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
    this.pickerSetStatus = 1;

    setStateInactive();

    pickerCalendar.set(year, month, dayOfMonth);
    pickerCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);

    focusedEditText.setText(String.format("%02d", dayOfMonth) + "." + String.format("%02d", (month + 1)) + "." + year);

    if (focusedEditText.getTag().equals("DATEFROM")) {
      this.presenter.onDateFromSelected(pickerType, year, month, dayOfMonth, 0, 0, pickerCalendar);
    } else {
      this.presenter.onDateToSelected(pickerType, year, month, dayOfMonth, 0, 0,  pickerCalendar);
    }
    if(mListener!=null) {
      mListener.onValueEntered();
    }
  }

  @Override
  public String getDateFromValue(Constants.PickerType pickerType) {
    return null;
  }

  @Override
  public String getDateToValue(Constants.PickerType pickerType) {
    return null;
  }

  /**
   * Returns null for an empty field without asking the presenter. Otherwise it returns the
   * presenter's stored value.
   */
  public Calendar getDateFrom() {
    if(dateFromField.getText().length() == 0) return null;
    return presenter.getDateFromValue(pickerType);
  }

  public Calendar getDateTo() {
    if(dateToField.getText().length() == 0) return null;
    return presenter.getDateToValue(pickerType);
  }

  /**
   * Uses the construction-time snapshot. The field shows only the date, but the presenter also
   * receives the snapshot hour and minute.
   */
  public void setCurrentDate() {
    Calendar dateNow = Calendar.getInstance();
    dateNow.set(Calendar.YEAR, currentYear);
    dateNow.set(Calendar.MONTH, currentMonth);
    dateNow.set(Calendar.DATE, currentDay);
    dateNow.set(Calendar.HOUR_OF_DAY, currentHour);
    dateNow.set(Calendar.MINUTE, currentMin);

    dateFromField.setText(String.format("%02d", currentDay) + "." + String.format("%02d", (currentMonth + 1)) + "." + currentYear);
    this.presenter.onDateFromSelected(pickerType, currentYear, currentMonth, currentDay, currentHour, currentMin, dateNow);
  }

  public void setListener(OnDatePickerEventListener listener) {
    mListener = listener;
  }

  /**
   * Wires the child views. The text watchers keep each clear button visible exactly while its
   * field has text. Clicks go to the presenter and turn the view active. Clearing empties the
   * field, resets the presenter's value and revalidates. Only clearing the "from" field notifies
   * mListener.
   */
  private void bindLayoutElements(View view) {
    mainLayout = view.findViewById(R.id.a4t_dp_mainlayout);
    dateFromField = view.findViewById(R.id.vdp_datefrom);
    dateToField = view.findViewById(R.id.vdp_dateto);
    icon1 = view.findViewById(R.id.vdp_dp_icon1);
    iconSeparator = view.findViewById(R.id.vdp_dp_icon2);
    clearDateFrom = view.findViewById(R.id.vdp_clear1);
    clearDateTo = view.findViewById(R.id.vdp_clear2);
    leftSide = view.findViewById(R.id.leftSide);
    rightSide = view.findViewById(R.id.rightSide);

    dateFromField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(dateFromField.getText().length() > 0) {
          clearDateFrom.setVisibility(VISIBLE);
        } else {
          clearDateFrom.setVisibility(GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    dateToField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(dateToField.getText().length() > 0) {
          clearDateTo.setVisibility(VISIBLE);
        } else {
          clearDateTo.setVisibility(GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    dateFromField.setOnClickListener((clickedView) -> {
      this.presenter.onDatePickerClicked(dateFromField);
      setStateActive();
    });

    dateToField.setOnClickListener((clickedView) -> {
      this.presenter.onDatePickerClicked(dateToField);
      setStateActive();
    });

    clearDateTo.setOnClickListener((clickedView) -> {
      dateToField.setText("");
      clearDateTo.setVisibility(GONE);
      this.presenter.clearPickerInitValueTo();
      validateFields();
    });

    clearDateFrom.setOnClickListener((clickedView) -> {
      dateFromField.setText("");
      clearDateFrom.setVisibility(GONE);
      this.presenter.clearPickerInitValueFrom();
      validateFields();
      if(mListener!=null) {
        mListener.onValueCleared();
      }
    });

    // On blur the field stops being focusable, so it cannot take focus again until a dialog's
    // dismiss listener restores focusability. Clicks still reach it.
    dateFromField.setOnFocusChangeListener((clickedView, hasFocus) -> {
      if (hasFocus) {
        setStateActive();
      } else {
        dateFromField.setFocusable(false);
        dateFromField.setFocusableInTouchMode(false);
      }
    });

    dateToField.setOnFocusChangeListener((clickedView, hasFocus) -> {
      if (hasFocus) {
        setStateActive();
      } else {
        dateToField.setFocusable(false);
        dateToField.setFocusableInTouchMode(false);
      }
    });
  }
}
