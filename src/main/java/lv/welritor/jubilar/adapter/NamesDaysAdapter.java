/*
 * Supplies a view pager with a fixed count of PAGE_COUNT pages. Each page is a new
 * NameDaysFragment that receives its zero-based index under the "POS" argument, and its title
 * comes from the tabtitles2 string array. Returning POSITION_NONE makes the pager rebuild its
 * fragments whenever the data set changes.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.ui.fragments.NameDaysFragment;

public class NamesDaysAdapter extends FragmentStatePagerAdapter {

    final int PAGE_COUNT = 12;
    private String tabtitles[];

    public NamesDaysAdapter(FragmentManager fm, Context c) {
        super(fm);
        // getPageTitle indexes this array by page position, so it needs at least PAGE_COUNT
        // entries, or a title lookup throws ArrayIndexOutOfBoundsException.
        this.tabtitles = c.getResources().getStringArray(R.array.tabtitles2);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = new NameDaysFragment();
        Bundle args = new Bundle(1);
        // The fragment reads its page index from this key. For example, page 3 gets POS 3.
        args.putInt("POS", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles[position];
    }

    /**
     * POSITION_NONE marks every page as changed, so notifyDataSetChanged destroys and recreates
     * all pages instead of reusing them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
