/*
 * Wraps an autocomplete text field, a left icon and a dropdown arrow in one FrameLayout, and hands
 * searching and selection to a presenter created in init. User typing reaches the presenter
 * through onTextChanged, and the presenter calls back into updateAdapter, setFieldText, the
 * dropdown methods and the error and state methods. The isTextWatcherAllowed flag is shared
 * between the code that sets text and the watcher, so text set from code does not start a search.
 * XML attributes decide whether the field is typed into or works as a tap-to-open list.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.GenericAutoCompleteTextAdapter;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.ui.contracts.CustomAutoCompleteViewContract;
import lv.welritor.jubilar.ui.interactors.CustomAutocompleteInteractor;
import lv.welritor.jubilar.ui.presenters.CustomAutoCompleteViewPresenter;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.SystemUtils;

public class CustomAutoCompleteView extends FrameLayout implements CustomAutoCompleteViewContract.View, TextWatcher {

    AppCompatAutoCompleteTextView searchField;
    ImageView iconLeft;
    ImageView dropdownIcon;

    /**
     * setSearchText and setFieldText clear this just before calling setText. onTextChanged then
     * skips one search and sets it back to true, so the next user edit searches again.
     */
    private boolean isTextWatcherAllowed = true;
    /**
     * When true the field cannot take focus, a tap opens the full list through the presenter, and
     * onTextChanged never searches.
     */
    private boolean showDropDownAtStartup = false;
    private boolean hideDropDownArrow = false;
    private boolean isRequired = false;
    private boolean autoloaddefaultvalue = false;

    private GenericAutoCompleteTextAdapter adapter;

    private List<AutoCompleteDto> objectsList;
    private Constants.AutocompleteType acType;
    private Drawable drawable;
    private CustomAutoCompleteViewPresenter presenter;
    private String errorText = "";
    private String hintText = "";

    public CustomAutoCompleteView(Context context) {
        super(context);
        init(null);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * The layout must be inflated and bound before setAttributes touches searchField and iconLeft.
     * With the one-argument constructor attrs is null, so every attribute takes its default.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_custom_autocomplete, this, true);

        bindLayoutElements(layout);

        presenter = new CustomAutoCompleteViewPresenter(this, new CustomAutocompleteInteractor());

        searchField.addTextChangedListener(this);
        // With a threshold of 2, suggestions appear once at least two characters are typed.
        searchField.setThreshold(2);

        setAttributes(attrs);
        // onInit has to run after setAttributes because it receives the flags and the type that
        // setAttributes reads.
        presenter.onInit(showDropDownAtStartup, acType, autoloaddefaultvalue);
    }

    private void setAttributes(AttributeSet attrs) {
        //Read attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomAttributes, 0, 0);
        String hint = a.getString(R.styleable.CustomAttributes_hint);
        drawable = a.getDrawable(R.styleable.CustomAttributes_iconLeft);
        // 0 is used when the autocomplete type attribute is absent.
        acType = Constants.AutocompleteType.fromValue(a.getInt(R.styleable.CustomAttributes_autocompleteType, 0));
        isRequired = a.getBoolean(R.styleable.CustomAttributes_isRequired, false);
        autoloaddefaultvalue = a.getBoolean(R.styleable.CustomAttributes_autoloaddefaultvalue, false);
        hideDropDownArrow = a.getBoolean(R.styleable.CustomAttributes_hideDropDownArrow, false);
        errorText = a.getString(R.styleable.CustomAttributes_errorText);
        showDropDownAtStartup = a.getBoolean(R.styleable.CustomAttributes_showDropDownAtStartup, false);
        a.recycle();

        //Set view data
        searchField.setHint(hint);
        iconLeft.setImageDrawable(drawable);

        if (hideDropDownArrow) {
            dropdownIcon.setVisibility(GONE);
        }
        // Required fields keep the primary tint even when idle; setStateInactive and the
        // focus-loss handler repeat the same choice.
        if (isRequired) {
            iconLeft.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            iconLeft.setColorFilter(getContext().getResources().getColor(R.color.hintColor));
        }

        // In tap-to-open mode the field is clickable but not focusable, so the keyboard never
        // opens and the click listener in bindLayoutElements handles taps.
        if (showDropDownAtStartup) {
            searchField.setFocusable(false);
            searchField.setFocusableInTouchMode(false);
            searchField.setClickable(true);
        } else {
            searchField.setFocusable(true);
            searchField.setFocusableInTouchMode(true);
            searchField.setClickable(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This runs on every attach, so a view that is detached and attached again calls
        // onCreateView again.
        presenter.onCreateView(acType);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // In tap-to-open mode no search starts and the flag is not reset here.
        if (!showDropDownAtStartup) {
            if (isTextWatcherAllowed)
                presenter.onSearchTextChange(s.toString(), acType);

            isTextWatcherAllowed = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every text change clears the error and restores the inactive styling, including text set
        // from code.
        removeError();
    }

    @Override
    public void updateAdapter(final List<AutoCompleteDto> itemsList, final boolean isFilterTurnOn) {
        // The list is replaced on the UI thread of the activity found from the context, so the
        // presenter may call this from another thread.
        SystemUtils.getActivity(getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                objectsList = itemsList;
                // A new adapter is built on each update. getMyView fills each row from the
                // captured itemsList, indexed by position.
                adapter = new GenericAutoCompleteTextAdapter(getContext(), itemsList) {
                    @Override
                    public View getMyView(int position, View convertView, ViewGroup parent, Object item) {
                        if (convertView == null) {
                            convertView = SystemUtils.getActivity(getContext()).getLayoutInflater().inflate(R.layout.autocomplete_list_item, parent, false);
                        }

                        final AutoCompleteDto listItem = itemsList.get(position);

                        // A row click goes straight to the presenter, which decides how to fill
                        // the field, for example through setFieldText.
                        convertView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                presenter.onLookupListItemClicked(listItem);
                            }
                        });

                        ((TextView) convertView.findViewById(R.id.ali_name)).setText(listItem.getName());

                        return convertView;
                    }
                };
                searchField.setAdapter(adapter);

                if (isFilterTurnOn) {
                    // When asked, this runs the adapter's filter with a null constraint right away
                    // instead of waiting for typed input.
                    adapter.getFilter().filter(null);
                }
            }
        });
    }

    @Override
    public void setSearchText(String text) {
        // Clearing the flag keeps the setText below from starting a search.
        isTextWatcherAllowed = false;

        searchField.setText(text);
        // Puts the cursor at the end of the new text.
        searchField.setSelection(searchField.getText().length());
    }

    @Override
    public void setFieldText(AutoCompleteDto obj) {
        if (obj != null && obj.getName() != null) {
            isTextWatcherAllowed = false;
            // Raising the threshold above the name's length stops the inserted name from opening
            // suggestions. For example, the name "Riga" (4 chars) sets a threshold of 5, so the 4
            // characters stay below it. The threshold goes back to 2 afterwards, even when obj is
            // null.
            searchField.setThreshold(obj.getName().length() + 1);
            searchField.setText(obj.getName());
            searchField.setSelection(obj.getName().length());
        }

        searchField.setThreshold(2);

        // The presenter records obj even when it is null or has no name.
        presenter.setSelectedObject(obj);
    }

    @Override
    public void hideDropDownList() {
        searchField.dismissDropDown();
    }

    @Override
    public void showDropDownList() {
        // Any exception from showDropDown is printed and swallowed, so it never reaches the
        // presenter.
        try {
            searchField.showDropDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setError(String message) {
        searchField.setError(message);
        setStateError();
    }

    @Override
    public void removeError() {
        searchField.setError(null);
        setStateInactive();
    }

    @Override
    public void setStateActive() {
        searchField.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_active));
        iconLeft.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    @Override
    public void setStateInactive() {
        searchField.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_incative));
        if (isRequired) {
            iconLeft.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            iconLeft.setColorFilter(getContext().getResources().getColor(R.color.hintColor));
        }
    }

    @Override
    public void setStateError() {
        searchField.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_edittext_error));
        iconLeft.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * @return return empty object on empty selection
     */
    @Override
    public AutoCompleteDto getSelectedObject() {
        // When the presenter finds no match for the current text, a new AutoCompleteDto is built
        // with 0L and that text, so callers never get null. For example, "abc" with no match gives
        // (0L, null, "abc", null).
        AutoCompleteDto obj = presenter.getSelectedObject(searchField.getText().toString());
        return obj == null ? new AutoCompleteDto(0L, null, searchField.getEditableText().toString(), null) : obj;
    }

    public void removeFocus() {
        searchField.clearFocus();
    }

    public void removeSelectedObject() {
        // The presenter is reset to an empty id-0 object before the text is cleared, and
        // setSearchText keeps the clearing from searching.
        presenter.setSelectedObject(new AutoCompleteDto(0L, null, "", null));
        setSearchText("");
    }

    public void setSelectedObjectById(long id){
        // The presenter resolves the id together with the autocomplete type read from the
        // attributes.
        presenter.setSelectedObjectById(acType, id);
    }

    public void initSelectedObject(AutoCompleteDto selectedObject){
        presenter.initSelectedObject(selectedObject);
    }

    private void bindLayoutElements(View layout) {
        searchField = layout.findViewById(R.id.vca_autocomplete);
        iconLeft = layout.findViewById(R.id.vca_icon_left);
        dropdownIcon = layout.findViewById(R.id.vca_dropdown);

        searchField.setOnClickListener(view -> {
            // Only tap-to-open mode reacts here; in typing mode the field is set not clickable.
            if (showDropDownAtStartup) {
                presenter.onFullDropDownClick(acType);
            }
        });

        // The arrow opens the full list in both modes.
        dropdownIcon.setOnClickListener(view -> presenter.onFullDropDownClick(acType));

        searchField.setOnFocusChangeListener((view, hasFocus) -> {
            // Gaining focus resets the inactive styling. Losing focus checks the field: a required
            // empty field shows errorText, and any other field has its error cleared.
            if (hasFocus) {
                setStateInactive();
            } else {
                if (isRequired && searchField.getText().length() == 0) {
                    setError(errorText);
                } else {
                    removeError();
                }

                // The icon tint is restored after the check, matching the idle tint chosen in
                // setAttributes.
                if (isRequired) {
                    iconLeft.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
                } else {
                    iconLeft.setColorFilter(getContext().getResources().getColor(R.color.hintColor));
                }
            }
        });
    }
}
