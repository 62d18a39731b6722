package lv.welritor.jubilar.ui.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.MonthsTabsAdapter;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.model.MonthsPageTab;
import lv.welritor.jubilar.ui.fragments.NameDaysFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedayRandomizerDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedaysSearchDialog;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * The name days by month: twelve month tabs of NameDaysFragment, opening on the current month, and
 * the buttons to the name-day search and the random name day.
 */
public class NamedaysListActivity extends AppCompatActivity {
    /**
     * The 0-based index of the visible month tab; NamedaysFragmentListAdapter compares it before
     * it records a long-pressed row.
     */
    public static int currentSelectedTab;

    ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleManager.refreshLocale(this);
        setContentView(R.layout.namedays_list);

        tabLayout = findViewById(R.id.nla_tablayout);
        viewPager = findViewById(R.id.nla_pager);
        findViewById(R.id.nla_search_btn).setOnClickListener(view -> openDialog(new NamedaysSearchDialog(), NamedaysSearchDialog.TAG));
        findViewById(R.id.nla_random_btn).setOnClickListener(view -> openDialog(new NamedayRandomizerDialog(), NamedayRandomizerDialog.TAG));

        loadTabs();
    }

    private void loadTabs() {
        int[] icons = {R.drawable.janvaris, R.drawable.februaris, R.drawable.marts, R.drawable.aprilis, R.drawable.maijs, R.drawable.junijs,
                R.drawable.julijs, R.drawable.augusts, R.drawable.septembris, R.drawable.oktobris, R.drawable.novembris, R.drawable.decembris};
        String[] names = getResources().getStringArray(R.array.tabtitles2);
        final List<MonthsPageTab> tabs = new ArrayList<MonthsPageTab>();
        for (int i = 0; i < icons.length; i++) {
            tabs.add(new MonthsPageTab(i + 1, names[i], icons[i], new NameDaysFragment()));
        }

        viewPager.setAdapter(new MonthsTabsAdapter(getSupportFragmentManager(), tabs));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Added before the tabs, so the first tab's automatic selection is reported as well.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                currentSelectedTab = tab.getPosition();
                getSupportActionBar().setSubtitle(tabs.get(tab.getPosition()).getName());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        for (MonthsPageTab t : tabs) {
            tabLayout.addTab(tabLayout.newTab().setIcon(t.getDrawableResource()));
        }

        tabLayout.getTabAt(DateAndTimeUtils.getCurrentCalendarParts(null).getMonth() - 1).select();
    }

    private void openDialog(DialogFragment dialogFragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        dialogFragment.setCancelable(true);
        dialogFragment.show(ft, tag);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }
}
