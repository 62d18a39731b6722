/*
 * Supplies suggestion lists for an autocomplete field and chooses where they come from by
 * autocomplete type, reporting results through the listener passed in. Contact account sources are
 * read from the content resolver, cached, and then filtered case-insensitively as the user types.
 * Important-date names are looked up in the database on each request. Full drop-down lists come
 * from the database, the contacts provider or month names, and the active contact source is
 * rebuilt from a stored preference.
 */
package lv.welritor.jubilar.ui.interactors;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.ContactSourceDto;
import lv.welritor.jubilar.ui.contracts.CustomAutoCompleteViewContract;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class CustomAutocompleteInteractor implements CustomAutoCompleteViewContract.Interactor {

    /**
     * Cache searched for CONTACTS_SOURCE; requestData fills it with the contact sources on the
     * first typed text, and filtering works only on entries placed here.
     */
    private List<AutoCompleteDto> items = new ArrayList<>();

    @Override
    public void requestData(String text, Constants.AutocompleteType autocompleteType, OnFinishedListener listener) {
        List<AutoCompleteDto> result = new ArrayList<>();
        if (autocompleteType == Constants.AutocompleteType.CONTACTS_SOURCE) {
            // The cache is loaded only for non-empty text while it is empty, so the empty text
            // sent when a view is created never touches the contacts provider.
            if ((text != null) && (text.length() > 0) && (items.size() == 0)) {
                items = getContactsSourcesList(App.getContext().getContentResolver());
            }
            // Filtering is a substring match on upper-cased name and text, so typing "goo" keeps a
            // source named "Google", and the "all contacts" entry stays only if its localised name
            // contains the text.
            if ((text != null) && (items.size() > 0)) {
                for (int i = 0; i < items.size(); i++) {
                    AutoCompleteDto item = items.get(i);
                    if (item.getName().toUpperCase().contains(text.toUpperCase())) {
                        result.add(item);
                    }
                }
            } else {
                // A null text or an empty cache replaces the cache with the empty result list, so
                // the next non-empty text reloads sources from the provider.
                items = result;
            }
        } else if (autocompleteType == Constants.AutocompleteType.IMPORTANT_DATE_NAME) {
            result = DBMS.getInstance(App.getContext()).lookupImportantDates(text);
        }
        // Every type reaches this call; types other than the two handled above report an empty
        // list.
        listener.onSuccess(result);
    }

    private List<AutoCompleteDto> getContactsGroupsList() {
        List<AutoCompleteDto> result = new ArrayList<>();
        return result;
    }

    @Override
    public void requestAllData(ContentResolver cr, Constants.AutocompleteType autocompleteType,
                               OnFinishedListener listener) {
        List<AutoCompleteDto> result = new ArrayList<>();
        // The default branch leaves the list empty, but onRequestAllSuccess is still called, so
        // the view receives an empty list. A null type throws NullPointerException from the
        // switch.
        switch (autocompleteType) {
            case IMPORTANT_DATE_YEARS:
                result = DBMS.getInstance(App.getContext())
                        .getImportantDatesYearsList(false);
                break;
            case CONTACTS_SOURCE:
                result = getContactsSourcesList(cr);
                break;
            case IMPORTANT_DATE_NAME:
                result = DBMS.getInstance(App.getContext())
                        .lookupImportantDates(null);
                break;
            case MONTHS:
                result = DateAndTimeUtils.getMonthsACList();
                break;
            default:
                break;
        }
        listener.onRequestAllSuccess(result);
    }

    @Override
    public void requestActiveContactSource(Constants.AutocompleteType autocompleteType,
                                           OnFinishedListener listener) {
        // An empty default stands for "no stored source", and in that case no listener method is
        // called at all.
        String sourceCode = PrefManager.getInstance().getPreferenceByName
                (PrefManager.CONTACTS_FILTER, "");
        if (!sourceCode.equals("")) {
            // Code and name are both the stored code, id is -1, and the lower-cased code is the
            // third argument, matching how getContactsSourcesList builds its entries.
            listener.onGetSingleObjectDataSuccess(
                    new AutoCompleteDto<>(-1L, sourceCode, sourceCode.toLowerCase(), sourceCode));
        }
    }

    @Override
    public void requestImportantDates(String text, OnFinishedListener listener) {
        List<AutoCompleteDto> result = DBMS.getInstance(App.getContext())
                .lookupImportantDates(text);
        listener.onSuccessImportantDates(result);
    }

    /**
     * The first entry is always "all contacts" with an empty code, followed by one entry per
     * account source in provider order. Every entry gets id -1.
     */
    private List<AutoCompleteDto> getContactsSourcesList(ContentResolver cr) {
        List<AutoCompleteDto> result = new ArrayList<>();
        List<ContactSourceDto> sourceList = ContactsUtils.getRawContactAccountsList(cr);
        long id = -1L;
        result.add(new AutoCompleteDto
                (id, "", App.getContext().getResources().getString(R.string.all_contacts),
                        App.getContext().getResources().getString(R.string.all_contacts)));
        for (ContactSourceDto source : sourceList) {
            // A source whose entry cannot be built, for example one with a null code, is printed
            // and skipped, while the remaining sources are still added.
            try {
                result.add(new AutoCompleteDto
                        (id, source.getCode(), source.getCode().toLowerCase(), source.getCode()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
