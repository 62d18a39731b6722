/*
 * Feeds CalendarGridDto days to a grid of CalendarGridItemView cells and keeps one day selected
 * after each tap. A tap clears the selected flag on every day, sets it on the tapped day and
 * redraws the grid. It then reports that day and its position to the AdapterClickListener.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CalendarGridDto;
import lv.welritor.jubilar.ui.views.CalendarGridItemView;

public class CalendarGridAdapter extends BaseAdapter {

    public List<CalendarGridDto> items;
    private Context mContext;
    private AdapterClickListener listener;

    public CalendarGridAdapter(List<CalendarGridDto> items, Context mContext, AdapterClickListener listener) {
        this.mContext = mContext;
        this.items    = items;
        this.listener = listener;
    }

    public int getCount() {
        return items.size();
    }

    public CalendarGridDto getItem(int position) {
        return items.get(position);
    }

    /**
     * Every item gets id 0, so ids cannot tell days apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public List<CalendarGridDto> getItems() {
        return items;
    }

    // inflate or reuse a day cell and bind the day at this position
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.calendar_grid_item, null);
        }

        CalendarGridItemView itemView = convertView.findViewById(R.id.cgi_item);
        // The listener is set again on every bind because cells are reused. The position captured
        // from getView is the one reported to the listener, while refreshSelectionState uses the
        // pos passed by the cell.
        itemView.setListener((dto, pos) -> {
            refreshSelectionState(pos);
            if(listener!=null)
                listener.onDaySelected(dto, position);
        });
        itemView.setData(items.get(position), position);

        return convertView;
    }

    public interface AdapterClickListener {
        void onDaySelected(CalendarGridDto dto, int pos);
    }

    /**
     * Null days are skipped while clearing, but the day at selectedPos must not be null, or
     * setSelected throws.
     */
    private void refreshSelectionState(int selectedPos){
        for(int i=0; i<items.size(); i++) {
            if(items.get(i)!=null)
                items.get(i).setSelected(false);
        }

        getItem(selectedPos).setSelected(true);
        notifyDataSetChanged();
    }
}
