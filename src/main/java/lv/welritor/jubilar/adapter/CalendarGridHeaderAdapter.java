/*
 * Supplies seven short weekday names in the current locale for the header row of a calendar grid.
 * The constructor fills the list once, in an order set by the isSunday flag, and getView shows one
 * name per cell.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.utils.SystemUtils;

public class CalendarGridHeaderAdapter extends BaseAdapter {

    private Context       mContext;
    private List<String> items;

    public CalendarGridHeaderAdapter(Context c, boolean isSunday) {
        this.mContext = c;
        this.items    = new ArrayList<>();
        setWeekDays(isSunday);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Every header cell reports id 0.
     */
    public long getItemId(int position)
    {
        return 0;
    }

    // inflate or reuse a header cell and show the weekday name at this position
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.calendar_header_item, null);
        }

        AppCompatTextView tvWeekday = convertView.findViewById(R.id.dpchi_weekday);
        tvWeekday.setClickable(true);
        tvWeekday.setFocusable(false);
        tvWeekday.setText(items.get(position));

        return convertView;
    }

    /**
     * getShortWeekdays follows Calendar numbering: index 0 is empty, 1 is Sunday and 7 is
     * Saturday. With isSunday true the list runs Monday to Saturday and then adds Sunday last;
     * with false it runs Sunday to Saturday. Index 0 is skipped in both cases, which gives seven
     * names.
     */
    private void setWeekDays(boolean isSunday){

        String shortWeekDays[] = DateFormatSymbols.getInstance(SystemUtils.getCurrentLocale(mContext)).getShortWeekdays();

        if(isSunday) {
            for (int i = 2; i < shortWeekDays.length; i++) {
                items.add(shortWeekDays[i]);
            }

            items.add(shortWeekDays[1]);
        }else{
            for (int i = 1; i < shortWeekDays.length; i++) {
                items.add(shortWeekDays[i]);
            }
        }
    }
}
