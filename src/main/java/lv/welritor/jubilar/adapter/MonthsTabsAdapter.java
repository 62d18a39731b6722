/*
 * Feeds a fragment pager with one page per MonthsPageTab. Each page's fragment comes from its tab
 * and gets that tab's id as the month argument. The page title is the tab's name.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import lv.welritor.jubilar.model.MonthsPageTab;
import lv.welritor.jubilar.ui.fragments.NameDaysFragment;

public class MonthsTabsAdapter extends FragmentPagerAdapter {

    private List<MonthsPageTab> tabs;
    Context context;

    public MonthsTabsAdapter(FragmentManager fm, List<MonthsPageTab> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {

        MonthsPageTab tab = tabs.get(position);
        // Arguments are set on the fragment the tab returns before it is handed to the pager.
        Fragment fragment = tab.getFragment();

        Bundle bundle = new Bundle();
        // NameDaysFragment reads this key to learn which month the page shows.
        bundle.putInt(NameDaysFragment.ARGS_MONTH_ID, tabs.get(position).getId());
        fragment.setArguments(bundle);

        return tab.getFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getName();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged. The
        // pager then asks getItem again instead of keeping the pages it has.
        return POSITION_NONE;
    }
}
