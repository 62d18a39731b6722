/*
 * A compound button that inflates its own layout, reads its text, icon and style type from the
 * CustomAttributes XML attributes, and paints its background, text colour and icon tint to match
 * that type. Clicks on the inner layout go to an optional listener. The enabled state swaps in
 * disabled styling, and re-enabling calls setBackground again. That step reads buttonViewType, so
 * the field must always hold the current type.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.utils.Constants;

public class CButton extends LinearLayout {

    /**
     * Starts as PRIMARY but is overwritten in init from the cbuttonType attribute, which defaults
     * to 0 when absent.
     */
    private Constants.CButtonType buttonViewType = Constants.CButtonType.PRIMARY;

    LinearLayout mainLayout;
    AppCompatImageView icon;
    AppCompatTextView buttonText;

    private Context mContext;
    private OnCButtonEventsListener listener;

    public CButton(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // With attachToRoot true, the returned view is this CButton itself, so the later
        // findViewById calls search the inflated children.
        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.cbutton_layout, this, true);

        // With null attrs, the defaults apply.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CustomAttributes, 0, 0);

        // getString returns null when the attribute is absent; the text is set to an empty string
        // in that case.
        String textStr = typedArray.getString(R.styleable.CustomAttributes_cbuttonText);
        Drawable iconDrawable = typedArray.getDrawable(R.styleable.CustomAttributes_cbuttonIcon);

        // set CButton view-according to color/type(ie., PRIMARY, SECONDARY, etc)
        buttonViewType = Constants.CButtonType.fromValue(typedArray.getInt(R.styleable.CustomAttributes_cbuttonType, 0));
        // All attribute values are read before recycle, because the TypedArray cannot be used
        // after it is returned.
        typedArray.recycle();

        // Must run before the text, icon or background is set, since those fields are null until
        // they are bound.
        bindLayoutElements(view);

        buttonText.setText(textStr == null ? "" : textStr);
        if (iconDrawable != null) {
            icon.setImageDrawable(iconDrawable);
        } else {
            // A hidden icon still gets a colour filter from setBackground, which has no visible
            // effect.
            icon.setVisibility(GONE);
        }

        setBackground();
    }

    private void setBackground() {
        // BUTTON1 and PRIMARY make the text bold, but no branch resets the typeface, so a later
        // switch to SECONDARY or WARNING keeps the bold style. The default branch changes only the
        // background.
        switch (buttonViewType) {

            case SECONDARY:
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_secondary));
                buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.cbutton_secondary_text_color));
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.cbutton_secondary_text_color), PorterDuff.Mode.SRC_IN);
                break;

            case WARNING:
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_warning));
                buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.cbutton_warning_text));
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.cbutton_warning_text), PorterDuff.Mode.SRC_IN);
                break;

            case BUTTON1:
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_button1));
                buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                buttonText.setTypeface(buttonText.getTypeface(),Typeface.BOLD);
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                break;

            case PRIMARY:
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_primary));
                buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.cbutton_primary_text_color));
                buttonText.setTypeface(buttonText.getTypeface(),Typeface.BOLD);
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.cbutton_primary_text_color), PorterDuff.Mode.SRC_IN);
                break;

            default:
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_primary));
                break;
        }
    }

    /**
     * It does not check the enabled state, so on a disabled button it restores the type colours
     * while mainLayout stays disabled.
     */
    public void changeBackground(Constants.CButtonType type) {
        buttonViewType = type;
        setBackground();
    }

    public void setEventsListener(OnCButtonEventsListener listener) {
        this.listener = listener;
    }

    public void setEnabledStatus(boolean status) {
        // A disabled view does not deliver clicks, so the listener is not called while the status
        // is false.
        mainLayout.setEnabled(status);
        setButtonEnabled(status);
    }

    /**
     * Method to apply button's style to enabled/disabled
     * @param enabled true/false
     */
    private void setButtonEnabled(boolean enabled) {
        // Disabled styling replaces the type styling outright, and the true branch rebuilds it
        // from buttonViewType.
        if (!enabled) {
            mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.cbutton_selector_disabled));
            buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.cbutton_disabled_text_color));
            icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.cbutton_disabled_text_color), PorterDuff.Mode.SRC_IN);
        }
        else {
            // set CButton view-according to color/type(ie., PRIMARY, SECONDARY, etc)
            setBackground();
        }
    }

    public void setButtonText(String text) {
        // A null text is ignored and keeps the current text, while an empty string clears it.
        if (text != null)
            buttonText.setText(text);
    }

    private void bindLayoutElements(View view) {
        mainLayout = view.findViewById(R.id.cbl_main_layout);
        icon = view.findViewById(R.id.cbl_icon);
        buttonText = view.findViewById(R.id.cbl_text);

        // The listener field is read at click time, so setEventsListener may be called after
        // construction. A null listener makes the click do nothing.
        mainLayout.setOnClickListener((View onClickView) -> {
            if (listener != null) {
                listener.onButtonClicked();
            }
        });
    }

    /**
     * Interface callback function to be called when button is clicked. Implement provided action on callee side.
     */
    public interface OnCButtonEventsListener {
        void onButtonClicked();
    }
}
