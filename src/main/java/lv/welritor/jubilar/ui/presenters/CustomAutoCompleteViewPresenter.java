/*
 * Connects the autocomplete view to its interactor and keeps the current selection and the last
 * typed keyword. Typing and view creation ask for filtered data, the full drop-down button asks
 * for the whole list, and the interactor answers through this presenter's listener callbacks,
 * which update the adapter and show or hide the list. With the interactor shown here the callbacks
 * run synchronously, so keyword is already set when onSuccess reads it.
 */
package lv.welritor.jubilar.ui.presenters;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.ui.contracts.CustomAutoCompleteViewContract;
import lv.welritor.jubilar.ui.interactors.CustomAutocompleteInteractor;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;
import lv.welritor.jubilar.utils.Constants;

public class CustomAutoCompleteViewPresenter implements CustomAutoCompleteViewContract.Presenter,
        CustomAutoCompleteViewContract.Interactor.OnFinishedListener {

    private CustomAutoCompleteViewContract.View view;
    private CustomAutoCompleteViewContract.Interactor interactor;
    /**
     * Holds the chosen entry; getSelectedObject may edit this same instance in place.
     */
    private AutoCompleteDto selectedObject = null;
    private boolean showDropDownAtStartup = false;
    /**
     * Decides in onSuccess and onSuccessImportantDates whether the filtered list pops open.
     */
    private String keyword = "";

    public CustomAutoCompleteViewPresenter(CustomAutoCompleteView view,
                                           CustomAutocompleteInteractor interactor) {
        this.view = view;
        this.interactor = interactor;
    }

    @Override
    public void onLookupListItemClicked(AutoCompleteDto obj) {
        if (view != null) {
            selectedObject = obj;
            view.setSearchText(obj.getName());
            view.hideDropDownList();
        }
    }

    @Override
    public void onInit(boolean showFullDropDownListOnStartup,
                       Constants.AutocompleteType autocompleteType, boolean autoloadDefaultValue) {
        showDropDownAtStartup = showFullDropDownListOnStartup;
        // Only the contact-source type restores a saved value, through
        // onGetSingleObjectDataSuccess.
        if (autocompleteType == Constants.AutocompleteType.CONTACTS_SOURCE) {
            // Specific - need active contacts source code
            interactor.requestActiveContactSource(autocompleteType, this);
        }
    }

    @Override
    public void onFullDropDownClick(Constants.AutocompleteType autocompleteType) {
        interactor.requestAllData
                (App.getContext().getContentResolver(), autocompleteType, this);
    }

    @Override
    public void setSelectedObject(AutoCompleteDto selected) {
        selectedObject = selected;
    }

    @Override
    public void initSelectedObject(AutoCompleteDto selected) {
        selectedObject = selected;
        if ((view != null) && (selected != null)) {
            view.setSearchText(selected.getName());
            view.hideDropDownList();
        }
    }

    @Override
    public void setSelectedObjectById(Constants.AutocompleteType autocompleteType, long id) {
        // The selection is rebuilt from the stored active contact source.
        interactor.requestActiveContactSource(autocompleteType, this);
    }

    @Override
    public AutoCompleteDto getSelectedObject(String text) {
        // Once the text differs from the selected name, the held object itself becomes a free-text
        // value: picking "Google" and then editing the text to "Goo" returns id 0, code null and
        // name "Goo". A null text with a selection throws NullPointerException.
        if ((selectedObject != null) && !text.equals(selectedObject.getName())) {
            // Don't use existing source code value, because user has changed the text.
            // Will use only that text as source name
            selectedObject.setId(0L);
            selectedObject.setCode(null);
            selectedObject.setName(text);
        }
        return selectedObject;
    }

    @Override
    public void onSearchTextChange(String text, Constants.AutocompleteType autocompleteType) {
        // Set before the request, because the callback reads it during the same call.
        keyword = text;
        interactor.requestData(text, autocompleteType, this);
    }

    @Override
    public void onCreateView(Constants.AutocompleteType autocompleteType) {
        // An empty keyword keeps the drop-down closed when this initial result arrives.
        keyword = "";
        interactor.requestData("", autocompleteType, this);
    }

    @Override
    public void onSuccess(List<AutoCompleteDto> items) {
        if (view != null) {
            view.updateAdapter(items, true);
            if (keyword.length() > 0) {
                view.showDropDownList();
            }
        }
    }

    @Override
    public void onSuccessImportantDates(List<AutoCompleteDto> items) {
        if (view != null) {
            view.updateAdapter(items, true);
            if (keyword.length() > 0) {
                view.showDropDownList();
            }
        }
    }

    /**
     * Unlike the filtered callbacks, the full list opens whatever the keyword is.
     */
    @Override
    public void onRequestAllSuccess(List<AutoCompleteDto> items) {
        if (view != null) {
            view.updateAdapter(items, false);
            view.showDropDownList();
        }
    }

    @Override
    public void onGetSingleObjectDataSuccess(AutoCompleteDto obj) {
        // A null object clears the selection and leaves the view untouched.
        selectedObject = obj;
        if ((view != null) && (selectedObject != null)) {
            view.setSearchText(obj.getName());
            view.hideDropDownList();
        }
    }

    @Override
    public void onFailure(String message) {
    }

}
