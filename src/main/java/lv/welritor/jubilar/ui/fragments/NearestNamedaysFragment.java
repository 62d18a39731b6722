/*
 * Shows contacts whose name days come soonest in a swipe-to-refresh list, and lets the user hide
 * or show contacts from a long-press menu. LoadData builds the list off the main thread, reusing a
 * list cached in DataManager when one is present, and hands it to updateAdapter, which replaces
 * the adapter. Actions that change hidden state clear that cache and start a new LoadData, so the
 * list is rebuilt from the database. Hiding or showing a single contact instead edits its adapter
 * row in place. The retained instance keeps the inflated view and the adapter when the activity is
 * re-created.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NearestNamedaysAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.fragments.dialogs.CustomAlertDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedaysMeaningsDialog;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class NearestNamedaysFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated once and kept, so later onCreateView calls return the same view instead of
     * inflating and loading again.
     */
    private View view;
    AppCompatTextView message;
    RecyclerView recycler;
    SwipeRefreshLayout swipeLayout;

    /**
     * Replaced on each non-empty load. The context menu reads its long-selected row and row
     * position.
     */
    private NearestNamedaysAdapter adapter;

    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Setup and the first load run only on the first call. Later calls, such as after the
        // activity is re-created with this retained instance, reuse the existing view and list.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.fragment_nearest_namedays, viewGroup, false);
            bindLayoutElements(view);

            swipeLayout.setOnRefreshListener(this);
            // Registering the recycler sends long presses to onCreateContextMenu and
            // onContextItemSelected below.
            registerForContextMenu(recycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            recycler.setLayoutManager(layoutManager);

            // Loading starts as soon as the view exists, and the task shows the refresh spinner
            // until results arrive.
            new LoadData(getActivity().getContentResolver()).execute();


        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this fragment object, with its view field and adapter, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** OTHER METHODS */
    private void updateAdapter(List<ContactDto> contactsList) {
        // The task result can arrive after the fragment is detached. With no activity there is
        // nothing to bind to, so the result is dropped.
        if (getActivity() != null) {
            // A null or empty list, such as after a failure in the background, hides the recycler
            // and shows the message view with the text it already has.
            if (contactsList != null && !contactsList.isEmpty()) {
                recycler.setVisibility(View.VISIBLE);
                // A new adapter is created for every load rather than updating the old one, so the
                // long-press state held by the previous adapter is dropped.
                adapter = new NearestNamedaysAdapter(getActivity().getBaseContext(), contactsList, getActivity().getContentResolver(), new NearestNamedaysAdapter.OnClickListener() {
                    @Override
                    public void onContactClicked(Object data, int position) {
                        ContactDto contactDto = (ContactDto)data;
                        if (contactDto != null) {
                            openContactNativeView(contactDto);
                        }
                    }
                    @Override
                    public void onNameDayClicked(Object data, int position) {
                        ContactDto contactDto = (ContactDto)data;
                        if (contactDto != null && contactDto.getNameday() != null) {
                            openEditView(contactDto.getNameday().getId(), position);
                        }
                    }
                });
                recycler.setAdapter(adapter);
            } else {
                recycler.setVisibility(View.GONE);
                showMessage(null);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the cache first makes LoadData rebuild the list from the database instead of
        // returning the stored copy.
        DataManager.getInstance().clearNearestNamedaysContactsList();
        new LoadData(getActivity().getContentResolver()).execute();
    }

    private void showProgress() {
        swipeLayout.setRefreshing(true);
    }
    private void hideProgress() {
        swipeLayout.setRefreshing(false);
    }

    /**
     * Null keeps the current text, so callers can re-show whatever default message the layout
     * holds.
     */
    private void showMessage(String text) {
        if (text != null) {
            message.setText(text);
        }
        message.setVisibility(View.VISIBLE);
    }
    private void hideMessage() {
        message.setVisibility(View.GONE);
    }

    /* ASYNC DATA LOADING */
    public class LoadData extends AsyncTask<Void, Void, List<ContactDto>> {
        private ContentResolver cr = null;

        private LoadData(ContentResolver cr) {
            this.cr = cr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            hideMessage();
        }

        @Override
        protected List<ContactDto> doInBackground(Void... params) {
            // The full contact list is fetched on every run, before the cache is checked.
            List<ContactDto> contactsList = ContactsUtils.fetchFullContactsList(true);
            List<ContactDto> nearestNamedaysContactsList = DataManager.getInstance().getNearestNamedaysContactsList();
            // Null in DataManager means there is no cached result. The list is then built from the
            // contacts, the nearest name days in the database and the hidden contact IDs, sorted
            // by days to the name day, and stored back in the cache.
            if (nearestNamedaysContactsList == null) {
                try {
                    List<Long> hiddenContactsID = DBMS.getInstance(App.getContext()).getHiddenContacts();
                    nearestNamedaysContactsList = ContactsUtils.getNamedaysFilteredContactsList(contactsList, DBMS.getInstance(App.getContext()).fetchNearestNameDays(), hiddenContactsID, ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);
                    DataManager.getInstance().setNearestNamedaysContactsList(nearestNamedaysContactsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return nearestNamedaysContactsList;
        }

        @Override
        protected void onPostExecute(List<ContactDto> contactsList) {
            super.onPostExecute(contactsList);

            // hideProgress runs after updateAdapter, so it is reached only when updateAdapter
            // returns normally.
            try {
                updateAdapter(contactsList);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is inflated fresh for each long press. Items that do not apply are then greyed
        // out rather than removed.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.nearest_namedays_list_context_menu, menu);

        // The adapter records the long-pressed row, and only the toggle opposite to its current
        // state stays enabled. For example, a hidden contact keeps Show enabled but not Hide.
        if (this.adapter.getLongSelectedItem() != null ) {
            if (this.adapter.getLongSelectedItem().isHidden()) {
                disableContextMenuItem(menu, R.id.nnlcm_hide_nameday_for_contact);
            } else {
                disableContextMenuItem(menu, R.id.nnlcm_show_nameday_for_contact);
            }
        }

        // The preference defaults to false when unset, as in ContactsUtils, so hidden contacts are
        // left out until the user shows them.
        boolean hiddenIconsEnabled = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_HIDDEN_CONTACTS, false);
        // The global toggle works the same way: with hidden contacts shown only the hide option is
        // enabled, otherwise only the show option.
        if (hiddenIconsEnabled) {
            disableContextMenuItem(menu, R.id.nnlcm_show_hidden_records);
        } else {
            disableContextMenuItem(menu, R.id.nnlcm_hide_hidden_records);
        }
    }

    /**
     * Checks every top-level item by ID, disables each match and also repaints its title grey with
     * a span, so the disabled state shows in the text itself.
     */
    private void disableContextMenuItem(ContextMenu menu, int id) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == id) {
                    menuItem.setEnabled(false);
                    SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                    menuItem.setTitle(s);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The cache is cleared for every selected item, so whichever LoadData runs next rebuilds
        // the list from the database, including after per-row changes.
        DataManager.getInstance().clearNearestNamedaysContactsList();
        switch(item.getItemId()) {
            // Resetting visibility asks for confirmation first. Only on accept are all contacts
            // unhidden in the database and the list reloaded.
            case R.id.nnlcm_show_all_namedays_for_all_contact:
                new CustomAlertDialog().show(getActivity(), getResources().getString(R.string.confirm), getResources().getString(R.string.confirm_contacts_visibility_reset),
                        Constants.AlertDialogType.MESSAGE, new CustomAlertDialog.OnCustomDialogEventsListener() {
                            @Override
                            public void onAccept() {
                                DBMS.getInstance(getActivity().getApplicationContext()).unhideAllContacts();
                                new LoadData(getActivity().getContentResolver()).execute();
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                break;
            // Hiding everyone also turns on showing hidden contacts, so after the reload the
            // now-hidden contacts are still listed rather than left out. The database work runs in
            // HideAllContacts, which reloads when done.
            case R.id.nnlcm_hide_all_contact:
            {
                new CustomAlertDialog().show(getActivity(), getResources().getString(R.string.confirm), getResources().getString(R.string.confirm_contacts_hide),
                        Constants.AlertDialogType.MESSAGE, new CustomAlertDialog.OnCustomDialogEventsListener() {
                            @Override
                            public void onAccept() {
                                PrefManager.getInstance().setBooleanPreference(PrefManager.SHOW_HIDDEN_CONTACTS, true);
                                new HideAllContacts(getActivity().getContentResolver()).execute();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
            break;
            // These two cases only flip the preference and reload. The hidden flags in the
            // database stay unchanged.
            case R.id.nnlcm_show_hidden_records:
            {
                PrefManager.getInstance().setBooleanPreference(PrefManager.SHOW_HIDDEN_CONTACTS, true);
                new LoadData(getActivity().getContentResolver()).execute();
            }
            break;
            case R.id.nnlcm_hide_hidden_records:
            {
                PrefManager.getInstance().setBooleanPreference(PrefManager.SHOW_HIDDEN_CONTACTS, false);
                new LoadData(getActivity().getContentResolver()).execute();
            }
            break;
            // Updates the database first, then the same ContactDto in the adapter, and redraws
            // just that row without a reload.
            case R.id.nnlcm_show_nameday_for_contact:
                try {
                    if (this.adapter.getLongSelectedItem() != null) {
                        DBMS.getInstance(getActivity().getApplicationContext()).unhideContact(this.adapter.getLongSelectedItem().getId());
                        ContactDto contactDto = this.adapter.getLongSelectedItem();
                        contactDto.setHidden(false);
                        this.adapter.setItem(this.adapter.getRowPos(), contactDto);
                        this.adapter.notifyItemChanged(this.adapter.getRowPos());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nnlcm_hide_nameday_for_contact:
                try {
                    if (this.adapter.getLongSelectedItem() != null) {
                        DBMS.getInstance(getActivity().getApplicationContext()).hideContact(this.adapter.getLongSelectedItem().getId());
                        ContactDto contactDto = this.adapter.getLongSelectedItem();
                        contactDto.setHidden(true);
                        this.adapter.setItem(this.adapter.getRowPos(), contactDto);
                        // With hidden contacts shown, the row stays and is redrawn as hidden.
                        // Otherwise it is removed from the adapter's list and the removal
                        // animated; for example, hiding row 3 of 10 leaves 9 rows and the later
                        // rows move up.
                        boolean hiddenIconsEnabled = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_HIDDEN_CONTACTS, false);
                        if (hiddenIconsEnabled) {
                            this.adapter.notifyItemChanged(this.adapter.getRowPos());
                        } else {
                            this.adapter.getItems().remove(this.adapter.getRowPos());
                            this.adapter.notifyItemRemoved(this.adapter.getRowPos());
                        }
                        SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(R.string.contact_is_hidded), R.color.colorAccent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returns the superclass result for every item, whether or not a case above handled it.
        return super.onContextItemSelected(item);
    }

    /**
     * Shows the meanings dialog when the database has meanings for the contact's name-day month
     * and day, otherwise opens the contact view. Any earlier dialog with the same tag is removed
     * first, so only one is shown.
     */
    private void openNameDaysMeanings(ContactDto contactDto) {
        if (contactDto.getNameday() != null) {
            if (DBMS.getInstance(getActivity().getApplicationContext()).fetchNamedaysMeanings(contactDto.getNameday().getFmonth(), contactDto.getNameday().getFday()).size() > 0) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedaysMeaningsDialog.TAG);
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }

                // Adding to the back stack lets Back dismiss the dialog by popping this
                // transaction.
                fragmentTransaction.addToBackStack(null);
                NamedaysMeaningsDialog namedaysMeaningsDialog = new NamedaysMeaningsDialog();
                namedaysMeaningsDialog.setCancelable(true);
                Bundle argsBundle = new Bundle();
                argsBundle.putSerializable(NamedaysMeaningsDialog.ARGS_NAME_DAY, contactDto.getNameday());
                namedaysMeaningsDialog.setArguments(argsBundle);
                namedaysMeaningsDialog.show(fragmentTransaction, NamedaysMeaningsDialog.TAG);
            } else {
                openContactNativeView(contactDto);
            }
        } else {
            openContactNativeView(contactDto);
        }
    }

    /**
     * Builds a lookup URI from the contact ID and lookup key, which the contacts provider can
     * resolve even if the row ID has changed. Any app that views contact items then opens it.
     */
    private void openContactNativeView(ContactDto contactDto) {
        String lookupKey = contactDto.getLookupKey();
        Uri selectedContactUri = ContactsContract.Contacts.getLookupUri(contactDto.getId(), lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        startActivity(intent);
    }

    /**
     * Marks every fetched contact as hidden in the database and then reloads the list. The
     * returned list only carries the result back to the main thread.
     */
    public class HideAllContacts extends AsyncTask<Void, Void, List<ContactDto>> {
        private ContentResolver cr = null;

        private HideAllContacts(ContentResolver cr) {
            this.cr = cr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            hideMessage();
        }

        @Override
        protected List<ContactDto> doInBackground(Void... params) {
            List<ContactDto> contactsList = ContactsUtils.fetchFullContactsList(true);
            try {
                // Clearing the hidden set first makes the result exactly the contacts fetched
                // here. IDs of zero or below are skipped.
                DBMS.getInstance(getActivity().getApplicationContext()).unhideAllContacts();
                for (int i = 0; i < contactsList.size(); i++) {
                    ContactDto contactDto = contactsList.get(i);
                    if (contactDto.getId() > 0) {
                        DBMS.getInstance(getActivity().getApplicationContext()).hideContact(contactDto.getId());
                    }
                }
            } catch (Exception e) {
                // A failure stops the hiding partway: contacts already processed stay hidden, and
                // the reload still runs.
                e.printStackTrace();
            }

            return contactsList;
        }

        @Override
        protected void onPostExecute(List<ContactDto> contactsList) {
            super.onPostExecute(contactsList);
            hideProgress();
            // The reload starts after the spinner is hidden, and LoadData shows it again at once.
            new NearestNamedaysFragment.LoadData(getActivity().getContentResolver()).execute();
        }
    }

    /**
     * Opens the name-day edit dialog for the given record and replaces any earlier one with the
     * same tag. When the dialog reports a change, onRefresh clears the cache and reloads the whole
     * list.
     */
    private void openEditView(long nameDayID, int position) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedayEditFragment.TAG);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        NamedayEditFragment fragment = new NamedayEditFragment();
        fragment.setListener(day -> {
            onRefresh();
        });
        fragment.setCancelable(true);
        Bundle argsBundle = new Bundle();
        argsBundle.putLong(NamedayEditFragment.ARGS_ROW_ID, nameDayID);
        fragment.setArguments(argsBundle);
        fragment.show(fragmentTransaction, NamedayEditFragment.TAG);
    }

    /**
     * These IDs must exist in the layout inflated in onCreateView, and the other methods assume
     * these fields are set.
     */
    private void bindLayoutElements(View view) {
        swipeLayout = view.findViewById(R.id.fnn_swiperefresh);
        recycler = view.findViewById(R.id.fnn_recycler);
        message = view.findViewById(R.id.fnn_message);
    }
}
