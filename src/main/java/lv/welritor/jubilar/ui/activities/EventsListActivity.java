/*
 * Shows the user's events in twelve month tabs: a ViewPager holds one EventsListFragment per
 * month, and a TabLayout of month icons stays in sync with it. onCreate applies the locale, finds
 * the views, wires the search and year buttons, resets the filters to the current year, sets up
 * the toolbar and builds the tabs, so views must be found before anything touches them. The
 * selected month and the active filters live in static fields. This lets restartActivity, used
 * after bulk reminder changes, reopen on the same month. The filter dialog writes new filters back
 * here and then refreshes only the fragment at the selected position.
 */
package lv.welritor.jubilar.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.MonthsTabsAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.ZoomOutPageTransformer;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.model.MonthsPageTab;
import lv.welritor.jubilar.ui.fragments.EventsListFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.EventsSearchDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogEvents;
import lv.welritor.jubilar.ui.views.CalendarsListView;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class EventsListActivity extends AppCompatActivity {
    /**
     * Static, so the selected month survives restartActivity(), which finishes this instance and
     * starts a new one. -1 means none chosen yet, and the tab for the current month is used.
     * onDestroy resets it to -1, except in the instance that restartActivity replaces.
     */
    public static int currentSelectedTab = -1;
    /**
     * Set only by restartActivity, before finish(), so that this instance's onDestroy leaves
     * currentSelectedTab for the replacement.
     */
    private boolean isRestarting = false;
    /**
     * Written by onContextItemSelected; any menu item id outside the four sort entries falls back
     * to DEFAULT.
     */
    private Constants.SORTBY sortDataBy = Constants.SORTBY.DEFAULT;

    MonthsTabsAdapter mAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;
    Toolbar toolbar;
    CalendarsListView calendarsList;
    RelativeLayout contentLayout;

    AppCompatTextView subtitle;
    AppCompatTextView yearFilterBtn;
    AppCompatImageView searchBtn;

    /**
     * Replaced as a whole by resetFilters or by the filter dialog's result, and handed to that
     * dialog as its arguments when it opens.
     */
    public static FilterDto mFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so it happens before any layout is inflated.
        LocaleManager.refreshLocale(this);
        setContentView(R.layout.events_list);

        // The order matters: setListeners and resetFilters dereference the views found here, and
        // loadTabs needs tabLayout and viewPager to select the starting month.
        initLayoutElements();
        setListeners();
        resetFilters();
        calendarsList.setData(false);
        initToolBar();
        loadTabs();
    }

    /**
     * Builds a filter with only the year set, to the current year, and shows that year on the
     * button. For example, in 2031 the year entry holds 2031 with "2031" as both its text fields.
     */
    private void resetFilters() {
        yearFilterBtn.setText(DateAndTimeUtils.getCurrentCalendarParts(null).getYearAsString());
        mFilters = new FilterDto(null,
                null,
                null,
                new AutoCompleteDto<>(DateAndTimeUtils.getCurrentCalendarParts(null).getYear(),
                        DateAndTimeUtils.getCurrentCalendarParts(null).getYearAsString(),
                        DateAndTimeUtils.getCurrentCalendarParts(null).getYearAsString(), null),
                null);
    }
    /**
     * The title is blanked because the month name is shown in the separate subtitle view. An
     * exception from action bar setup, such as getSupportActionBar returning null, is printed and
     * the activity carries on without the home/up button.
     */
    public void initToolBar() {
        toolbar.setTitle("");

        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the static here means a fresh launch opens on the current month again. The
        // instance that restartActivity replaces leaves it set for the new one.
        if (!isRestarting) currentSelectedTab = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events_list_activity_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.elam_set_reminder_for_all_events) {
            DBMS.getInstance(getApplicationContext()).setReminderForAllEvents();
            restartActivity();
        } else if (item.getItemId() == R.id.elam_remove_reminder_for_all_events) {
            DBMS.getInstance(getApplicationContext()).removeReminderForAllEvents();
            restartActivity();
        }

        // Reached for every item, including the two handled above, so the superclass result is
        // returned in all cases.
        return super.onOptionsItemSelected(item);
    }

    private void openFiltersDialog() {
        // Removing an earlier dialog with the same tag in the same transaction keeps only one
        // instance showing. Adding to the back stack lets Back undo the transaction. show(ft, TAG)
        // commits it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(FiltersDialogEvents.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        FiltersDialogEvents dialogFragment = new FiltersDialogEvents();

        dialogFragment.setListener(new FiltersDialogEvents.OnFilterDialogEventListener() {
            @Override
            public void onSearchClicked(FilterDto filters) {
                // The field is assigned before the null check, so a null result clears it without
                // updating the button or refreshing.
                mFilters = filters;

                if (mFilters != null) {
                    // The year button shows the chosen year's display name, and then the visible
                    // month reloads.
                    yearFilterBtn.setText(mFilters.getYear().getName());
                    reloadData();
                }

            }
            @Override
            public void onFiltersCleared() {
                // Restores the current-year-only filter, then refreshes the visible month.
                resetFilters();
                reloadData();
            }
            @Override
            public void onCancelClicked() {

            }
        });

        dialogFragment.setCancelable(true);
        Bundle bundle = new Bundle();
        // putSerializable passes the current filters by key, so the dialog can open with them
        // filled in.
        bundle.putSerializable(FiltersDialogEvents.ARGS_FILTERS, mFilters);
        dialogFragment.setArguments(bundle);
        // Show DialogFragment
        dialogFragment.show(ft, FiltersDialogEvents.TAG);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For example, choosing elcm_sortby_za sets ZA. The superclass is still called and its
        // result returned.
        switch (item.getItemId()) {
            case R.id.elcm_sortby_az:
                sortDataBy = Constants.SORTBY.AZ;
                break;
            case R.id.elcm_sortby_za:
                sortDataBy = Constants.SORTBY.ZA;
                break;
            case R.id.elcm_sortby_date_asc:
                sortDataBy = Constants.SORTBY.DATEASC;
                break;
            case R.id.elcm_sortby_date_desc:
                sortDataBy = Constants.SORTBY.DATEDESC;
                break;
            default:
                sortDataBy = Constants.SORTBY.DEFAULT;
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Tabs are added in list order, so tab position i, pager page i and tabs.get(i) always refer
     * to the same month.
     */
    public void initTabLayout(final List<MonthsPageTab> tabs) {

        for (MonthsPageTab t: tabs) {
            tabLayout.addTab(tabLayout.newTab().setIcon(t.getDrawableResource()));
        }

        //Creating our pager adapter
        mAdapter = new MonthsTabsAdapter(getSupportFragmentManager(), tabs);

        //Adding adapter to pager
        viewPager.setAdapter(mAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // This single legacy listener keeps the subtitle in step with swipes. The tab sync is
        // added separately below with addOnPageChangeListener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setPageTitle(tabs.get(position).getName());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //Adding onTabSelectedListener to swipe views
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int color = ContextCompat.getColor(getApplicationContext(), R.color.colorTabActive);
                // SRC_IN replaces the icon's colours with the tint but keeps its transparency, so
                // the shape stays visible.
                tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);

                viewPager.setCurrentItem(tab.getPosition());

                // Recorded statically so that reloadData and a restarted instance use the month
                // the user last picked.
                currentSelectedTab = tab.getPosition();

                setPageTitle(tabs.get(tab.getPosition()).getName());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                // Tinting is guarded, so a tab without an icon prints a stack trace instead of
                // crashing.
                try {
                    int unactiveTabColor = ContextCompat.getColor(getApplicationContext(), R.color.colorTabUnactive);
                    tab.getIcon().setColorFilter(unactiveTabColor, PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Called after both listeners are attached, so moving the pager here can also update the
        // tab and title through them.
        setCurrentActiveTab();
    }

    private void loadTabs() {
        // Twelve months, numbered 1 to 12 in order, each with its own new fragment. A month's
        // position is its number minus one, so March (3) is position 2.
        List<MonthsPageTab> tabs = new ArrayList<MonthsPageTab>();
        tabs.add(new MonthsPageTab(1, App.getContext().getResources().getString(R.string.january), R.drawable.janvaris, new EventsListFragment()));
        tabs.add(new MonthsPageTab(2, App.getContext().getResources().getString(R.string.february), R.drawable.februaris, new EventsListFragment()));
        tabs.add(new MonthsPageTab(3, App.getContext().getResources().getString(R.string.march), R.drawable.marts, new EventsListFragment()));
        tabs.add(new MonthsPageTab(4, App.getContext().getResources().getString(R.string.april), R.drawable.aprilis, new EventsListFragment()));
        tabs.add(new MonthsPageTab(5, App.getContext().getResources().getString(R.string.may), R.drawable.maijs, new EventsListFragment()));
        tabs.add(new MonthsPageTab(6, App.getContext().getResources().getString(R.string.june), R.drawable.junijs, new EventsListFragment()));
        tabs.add(new MonthsPageTab(7, App.getContext().getResources().getString(R.string.july), R.drawable.julijs, new EventsListFragment()));
        tabs.add(new MonthsPageTab(8, App.getContext().getResources().getString(R.string.august), R.drawable.augusts, new EventsListFragment()));
        tabs.add(new MonthsPageTab(9, App.getContext().getResources().getString(R.string.september), R.drawable.septembris, new EventsListFragment()));
        tabs.add(new MonthsPageTab(10, App.getContext().getResources().getString(R.string.october), R.drawable.oktobris, new EventsListFragment()));
        tabs.add(new MonthsPageTab(11, App.getContext().getResources().getString(R.string.november), R.drawable.novembris, new EventsListFragment()));
        tabs.add(new MonthsPageTab(12, App.getContext().getResources().getString(R.string.december), R.drawable.decembris, new EventsListFragment()));

        initTabLayout(tabs);
    }

    public void setPageTitle(String name) {
        subtitle.setText(name);
    }

    private void setCurrentActiveTab() {
        if (currentSelectedTab < 0) {
            // Month is 1-based and positions are 0-based. For example, a current month of 7 gives
            // position 6.
            int monthPosition = DateAndTimeUtils.getCurrentCalendarParts(null).getMonth() -1;
            int activeTabColor = ContextCompat.getColor(getApplicationContext(), R.color.colorTabActive);
            // The starting tab is tinted directly, on top of moving the pager to it.
            tabLayout.getTabAt(monthPosition).getIcon().setColorFilter(activeTabColor, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(monthPosition);
            currentSelectedTab = monthPosition;
        } else {
            // After a restart, this reopens the month saved by the previous instance instead of
            // the current month.
            int activeTabColor = ContextCompat.getColor(getApplicationContext(), R.color.colorTabActive);
            tabLayout.getTabAt(currentSelectedTab).getIcon().setColorFilter(activeTabColor, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(currentSelectedTab);
        }
    }

    private void reloadData() {
        // Uses the adapter entry at the selected position. setCurrentActiveTab always sets that
        // position during onCreate, so it is not -1 by the time a dialog callback runs.
        EventsListFragment currentFragment = (EventsListFragment) mAdapter.getItem(currentSelectedTab);
        if (currentFragment != null)
            currentFragment.onRefresh();
    }

    private void openSearchDialog() {
        // Follows the same replace-and-back-stack pattern as openFiltersDialog, but passes no
        // arguments and registers no listener.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(EventsSearchDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EventsSearchDialog dialogFragment = new EventsSearchDialog();
        dialogFragment.setCancelable(true);
        // Show DialogFragment
        dialogFragment.show(ft, EventsSearchDialog.TAG);
    }


    public void restartActivity() {
        // Relaunches with the same intent that started this instance. isRestarting is set before
        // finish() so that onDestroy keeps the selected tab.
        Intent intent = getIntent();
        isRestarting = true;
        finish();
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before the activity uses it, so resources
        // resolve in the app's chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }
    
    /* INIT layout elements and listeners*/
    private void initLayoutElements() {
        // All view lookups come from the events_list layout, so this must run after setContentView
        // and before any other method uses these fields.
        tabLayout = findViewById(R.id.el_tablayout);
        toolbar = findViewById(R.id.el_toolbar);
        viewPager = findViewById(R.id.el_pager);
        contentLayout = findViewById(R.id.el_content);
        subtitle = findViewById(R.id.el_toolbar_subtitle);
        yearFilterBtn = findViewById(R.id.el_year_filter);
        calendarsList = findViewById(R.id.el_calendarslist);
        searchBtn = findViewById(R.id.el_search_btn);
    }

    private void setListeners() {
        // Both buttons only open dialogs. Data changes reach the lists through the filter dialog's
        // callbacks.
        searchBtn.setOnClickListener(view -> {openSearchDialog();});
        yearFilterBtn.setOnClickListener(view -> {openFiltersDialog();});
    }
}
