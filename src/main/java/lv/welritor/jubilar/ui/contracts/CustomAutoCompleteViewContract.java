package lv.welritor.jubilar.ui.contracts;

import android.content.ContentResolver;

import java.util.List;

import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.utils.Constants;

public interface CustomAutoCompleteViewContract {

    interface View {
        void updateAdapter(List<AutoCompleteDto> items, boolean isFilterTurnOn);

        void setSearchText(String text);

        void setFieldText(AutoCompleteDto obj);

        void hideDropDownList();

        void showDropDownList();

        void setError(String message);

        void removeError();

        void setStateActive();

        void setStateInactive();

        void setStateError();

        AutoCompleteDto getSelectedObject();
    }

    interface Presenter {
        void onLookupListItemClicked(AutoCompleteDto obj);

        void onInit(boolean showFullDropDownListOnStartup, Constants.AutocompleteType autocompleteType, boolean autoloadDefaultValue);

        void onFullDropDownClick(Constants.AutocompleteType autocompleteType);

        void setSelectedObject(AutoCompleteDto selected);

        void initSelectedObject(AutoCompleteDto selected);

        void setSelectedObjectById(Constants.AutocompleteType autocompleteType, long id);

        AutoCompleteDto getSelectedObject(String text);

        void onSearchTextChange(String text, Constants.AutocompleteType autocompleteType);

        void onCreateView(Constants.AutocompleteType autocompleteType);
    }

    interface Interactor {

        interface OnFinishedListener {
            void onSuccess(List<AutoCompleteDto> items);

            void onSuccessImportantDates(List<AutoCompleteDto> items);

            void onRequestAllSuccess(List<AutoCompleteDto> items);

            void onGetSingleObjectDataSuccess(AutoCompleteDto obj);

            void onFailure(String message);
        }

        void requestData(String text, Constants.AutocompleteType autocompleteType, OnFinishedListener listener);

        void requestAllData(ContentResolver cr, Constants.AutocompleteType autocompleteType, OnFinishedListener listener);

        void requestActiveContactSource(Constants.AutocompleteType autocompleteType, OnFinishedListener listener);

        void requestImportantDates(String text, OnFinishedListener listener);
    }
}
