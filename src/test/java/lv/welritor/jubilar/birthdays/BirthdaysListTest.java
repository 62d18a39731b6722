/*
 * Each test first resets the app's singletons. It then fills the Contacts provider with four
 * contacts made by ContactsUtils.createRawContact, one of them without a birthday, and two
 * contacts of the accounts com.google and org.other. It opens BirthdaysListActivity and waits
 * until the RecyclerView has an adapter. shown and shownNames read the list straight from that
 * adapter's items. The tests drive the filter, edit and add dialogs through TestSupport's taps,
 * date picks and waits, then check both the rows and what ContactsUtils and DBMS have stored.
 */
package lv.welritor.jubilar.birthdays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.adapter.BirthdaysListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.FastScrollRecyclerView;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.activities.BirthdaysListActivity;
import lv.welritor.jubilar.ui.fragments.BirthdayEditFragment;
import lv.welritor.jubilar.ui.fragments.ContactAddFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogContacts;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;
import lv.welritor.jubilar.utils.ContactsUtils;

/**
 * The birthdays list with its edit, add-contact and source-filter dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysListTest {

    /**
     * Rebuilt in each setUp.
     */
    private BirthdaysListActivity activity;
    private FastScrollRecyclerView recycler;

    @Before
    public void setUp() {
        // Must come first, or singletons built in an earlier test would carry their state into
        // this one.
        TestSupport.resetApp();
        TestSupport.withContacts();
        TestSupport.addContact("Anna Berzina", "+37120000001", "1990-03-05");
        TestSupport.addContact("Andris Liepa", "+37120000002", "1985-07-14");
        TestSupport.addContact("Baiba Kalna", "+37120000003", "1992-11-30");
        TestSupport.addContact("Zane Ozola", "+37120000004", null);
        TestSupport.addAccountContact("Gatis Egle", "com.google");
        TestSupport.addAccountContact("Olga Priede", "org.other");

        activity = Robolectric.buildActivity(BirthdaysListActivity.class).setup().get();
        recycler = activity.findViewById(R.id.bla_recycler);
        // The adapter is set only once the contacts have loaded, so reading rows before this point
        // would fail.
        TestSupport.waitFor(() -> recycler.getAdapter() != null);
    }

    private List<ContactDto> shown() {
        return ((BirthdaysListAdapter) recycler.getAdapter()).getItems();
    }

    private List<String> shownNames() {
        return shown().stream().map(ContactDto::getName).collect(Collectors.toList());
    }

    @Test
    public void showsEveryContactWithItsBirthdayLettersCountAndSource() {
        // Rows are in name order whatever their source, so Anna Berzina sits at index 1 and Zane
        // Ozola, who has no birthday, at index 5.
        assertEquals(List.of("Andris Liepa", "Anna Berzina", "Baiba Kalna", "Gatis Egle", "Olga Priede", "Zane Ozola"), shownNames());
        View anna = Ui.row(recycler, 1);
        // The stored "1990-03-05" is shown as "March 5, 1990".
        assertEquals("March 5, 1990", TestSupport.text(anna, R.id.blri_birthday_date));
        assertEquals(View.GONE, anna.findViewById(R.id.blri_add_birthday).getVisibility());
        assertEquals(View.VISIBLE, Ui.row(recycler, 5).findViewById(R.id.blri_add_birthday).getVisibility());
        // There is one section per distinct first letter: Andris and Anna share "A", so six names
        // give five sections.
        assertArrayEquals(new String[]{"A", "B", "G", "O", "Z"}, recycler.sections);
        // The count is passed as the string "6", not as a number.
        assertEquals(activity.getString(R.string.total_contacts_count, "6"), TestSupport.text(activity.getWindow().getDecorView(), R.id.bla_items_count));
        assertEquals(activity.getString(R.string.contacts_source, activity.getString(R.string.all_sources)),
                TestSupport.text(activity.getWindow().getDecorView(), R.id.bla_items_source));
    }

    @Test
    public void theSourceFilterNarrowsTheList() {
        activity.findViewById(R.id.bla_filter).performClick();
        FiltersDialogContacts filters = TestSupport.dialog(activity, FiltersDialogContacts.TAG);
        TestSupport.chooseSource(filters, "com.google");

        // Only Olga Priede, of org.other, drops out. The four createRawContact contacts stay
        // alongside Gatis Egle, giving 5 rows.
        TestSupport.waitFor(() -> shown().size() == 5);
        assertFalse(shownNames().contains("Olga Priede"));
        assertEquals(activity.getString(R.string.contacts_source, "com.google"), TestSupport.text(activity.getWindow().getDecorView(), R.id.bla_items_source));

        activity.findViewById(R.id.bla_filter).performClick();
        // The dialog is looked up again because the second filter tap opens a new instance;
        // clearing brings back all six rows.
        TestSupport.click(TestSupport.dialog(activity, FiltersDialogContacts.TAG).getView().findViewById(R.id.fdc_clear_btn));
        TestSupport.waitFor(() -> shown().size() == 6);
    }

    @Test
    public void typingInAContactsSourceFieldSuggestsTheMatchingSources() {
        // The view is built directly from an attribute set carrying autocompleteType
        // "contacts_source", then attached with addContentView so it has a window.
        CustomAutoCompleteView source = new CustomAutoCompleteView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.autocompleteType, "contacts_source").build());
        activity.addContentView(source, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AutoCompleteTextView field = source.findViewById(R.id.vca_autocomplete);
        // "goo" matches com.google but not org.other, so exactly one suggestion is left.
        field.setText("goo");
        ListAdapter suggestions = field.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("com.google", ((AutoCompleteDto) suggestions.getItem(0)).getCode());
    }

    @Test
    public void tappingAContactEditsItsBirthday() {
        // Index 1 is Anna Berzina.
        Ui.row(recycler, 1).performClick();
        BirthdayEditFragment edit = TestSupport.dialog(activity, BirthdayEditFragment.TAG);
        assertEquals("Anna Berzina", TestSupport.text(edit.getView(), R.id.fbe_name));
        // The month is 1-based here, so 4 means April and the row should read "April 6, 1991".
        TestSupport.pickDate(edit.getView().findViewById(R.id.fbe_birthday), 1991, 4, 6);
        TestSupport.click(edit.getView().findViewById(R.id.fbe_save_btn));

        assertEquals("April 6, 1991", TestSupport.text(Ui.row(recycler, 1), R.id.blri_birthday_date));
        // The new birthday is stored on the contact as yyyy-MM-dd, under the id of the row shown
        // at index 1.
        assertEquals("1991-04-06", ContactsUtils.fetchContactBirthday(activity.getContentResolver(), shown().get(1).getId()));
    }

    @Test
    public void aTapOnARowWithNoPositionYetIsIgnored() {
        // A holder made by createViewHolder is never bound to a position; its click must open no
        // edit dialog.
        recycler.getAdapter().createViewHolder(recycler, 0).itemView.performClick();
        assertNull(TestSupport.dialog(activity, BirthdayEditFragment.TAG));
    }

    @Test
    public void anEmptyOrFutureBirthdayIsRefusedWithAMessage() {
        // Zane Ozola has no birthday, so saving straight away hits the empty-date check.
        Ui.row(recycler, 5).performClick();
        BirthdayEditFragment edit = TestSupport.dialog(activity, BirthdayEditFragment.TAG);
        TestSupport.click(edit.getView().findViewById(R.id.fbe_save_btn));
        assertEquals(activity.getString(R.string.please_enter_birthday), Ui.alertText());
        // The alert is closed so the next date pick and save act on the edit dialog.
        TestSupport.acceptAlert();

        // The first of January 2999 lies after today, which triggers the second refusal.
        TestSupport.pickDate(edit.getView().findViewById(R.id.fbe_birthday), 2999, 1, 1);
        TestSupport.click(edit.getView().findViewById(R.id.fbe_save_btn));
        assertEquals(activity.getString(R.string.birthday_is_greater_than_current_date), Ui.alertText());
        assertNotNull(TestSupport.dialog(activity, BirthdayEditFragment.TAG));
        // Neither refusal stored anything: the contact's birthday is still read back as the empty
        // string.
        assertEquals("", ContactsUtils.fetchContactBirthday(activity.getContentResolver(), shown().get(5).getId()));
    }

    @Test
    public void anAddedContactShowsInTheListWithItsNameDayReminderFlag() {
        // On a device raw contact ids and contact ids differ; a failed raw insert puts the
        // stand-in's contact ids one ahead of its raw contact ids.
        ContentValues broken = new ContentValues();
        broken.put("no_such_column", 1);
        // The SQLiteException is swallowed; only the shifted ids matter for the rest of the test.
        try {
            activity.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, broken);
        } catch (SQLiteException expected) {
        }
        activity.findViewById(R.id.ac_add).performClick();
        View add = TestSupport.dialog(activity, ContactAddFragment.TAG).getView();
        ((EditText) add.findViewById(R.id.fca_name)).setText("Ilze Kalnina");
        ((EditText) add.findViewById(R.id.fca_phone)).setText("+37120000009");
        TestSupport.pickDate(add.findViewById(R.id.fca_birthday), 2000, 6, 15);
        // The zodiac and year sign appear as soon as the date is picked, before saving.
        assertEquals("Gemini / Year of the Dragon", TestSupport.text(add, R.id.ca_sign_descr));
        ((CheckBox) add.findViewById(R.id.ca_remind_checkbox)).setChecked(false);
        TestSupport.click(add.findViewById(R.id.fca_save_btn));

        // The list refreshes after the dialog's save, so the row is awaited rather than read at
        // once.
        TestSupport.waitFor(() -> shownNames().contains("Ilze Kalnina"));
        ContactDto added = shown().get(shownNames().indexOf("Ilze Kalnina"));
        assertEquals("2000-06-15", added.getBirthday());
        assertFalse(DBMS.getInstance(App.getContext()).isNameDayReminderForContactActive(added.getId()));
    }

    @Test
    public void aContactWithoutANameIsRefused() {
        activity.findViewById(R.id.ac_add).performClick();
        ContactAddFragment add = TestSupport.dialog(activity, ContactAddFragment.TAG);
        TestSupport.pickDate(add.getView().findViewById(R.id.fca_birthday), 2000, 6, 15);
        TestSupport.click(add.getView().findViewById(R.id.fca_save_btn));

        // The name field carries the mandatory_field error, the dialog stays open, and the count
        // is still 6, so nothing was inserted.
        assertEquals(activity.getString(R.string.mandatory_field), ((EditText) add.getView().findViewById(R.id.fca_name)).getError().toString());
        assertNotNull(TestSupport.dialog(activity, ContactAddFragment.TAG));
        assertEquals(6, ContactsUtils.fetchAllContacts().size());
    }
}
