/*
 * Binds a list of NameDay items to rows showing the names, additional names and a calendar block,
 * and highlights the block when the item's month and day match today. A tap on a row or its
 * additional-names text goes from ViewHolder.onClick through the ViewHolderClicks callback made in
 * onCreateViewHolder, then to the adapter's OnClickListener with the item and its position. A long
 * press records the row position and the item in the static selectedItem, but only when this
 * adapter's tab is the selected tab. Since selectedItem is static, every instance of this adapter
 * shares it.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.activities.NamedaysListActivity;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class NamedaysFragmentListAdapter<T> extends RecyclerView.Adapter<NamedaysFragmentListAdapter.ViewHolder> {

    private List<T> items;
    private Context context;
    private int rowPos = 0;
    private int tabId = 0;

    /**
     * Shared by every instance and set on long press, so it holds the item from whichever adapter
     * matched the current tab last; it is null until the first such press.
     */
    public static NameDay selectedItem;

    /**
     * The list is stored, not copied, so later changes to it appear only after the adapter is
     * notified. The tab number is one-based, and tabId keeps it zero-based: tab 1 gives tabId 0,
     * which matches currentSelectedTab 0.
     */
    public NamedaysFragmentListAdapter(Context context, List<T> items, int tab, OnClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.tabId = tab - 1;
        this.context = context;
    }

    OnClickListener listener;

    /**
     * Interface for callbacks to be invoked by the holder.
     */
    public interface OnClickListener<T> {
        public void onNameDayClicked(T entity, int position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.namedays_list_item, viewGroup, false);
        return new ViewHolder(view, new ViewHolder.ViewHolderClicks() {
            @Override
            public void onClick(ViewHolder viewHolder, View callerView) {
                int pos = viewHolder.getAdapterPosition();
                // getAdapterPosition can return NO_POSITION (-1) during a layout change; such a
                // tap is ignored, as get(-1) would throw.
                if (pos == RecyclerView.NO_POSITION) return;
                if (listener != null) listener.onNameDayClicked(getItems().get(pos), pos);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The cast throws ClassCastException unless every element of the list is a NameDay.
        NameDay item = (NameDay) getItems().get(position);

        viewHolder.name.setText(item.getNames());
        viewHolder.namedays.setText(item.getAdditionalNames());
        viewHolder.calendarItem.setData(context, item.getEventDateAsString(), 0, false, true);

        // The lambda captures this binding's item and holder, so it is replaced on each bind and
        // cleared on recycle. The tab check keeps an off-screen page from overwriting the shared
        // selection. Returning false leaves the long press unconsumed, so the view goes on to its
        // context menu after the row and item are recorded.
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (tabId == NamedaysListActivity.currentSelectedTab) {
                // getAdapterPosition can return NO_POSITION (-1) during a layout change, so rowPos
                // may hold -1.
                rowPos = viewHolder.getAdapterPosition();
                setLongSelectedItem(item);
            }
            return false;
        });

        // The additional-names view has its own click and context-menu listeners, so it needs the
        // same long-press handling as the row.
        viewHolder.namedays.setOnLongClickListener(v -> {
            if (tabId == NamedaysListActivity.currentSelectedTab) {
                rowPos = viewHolder.getAdapterPosition();
                setLongSelectedItem(item);
            }
            return false;
        });

        //Today's date
        CustomCalendarDate date = DateAndTimeUtils.getCurrentCalendarParts(null);

        // Both sides are compared as int values because the Integer unboxes against the int from
        // date, so this is not a reference comparison. The else branch resets the color, so a
        // recycled row does not stay highlighted.
        if (Integer.valueOf(item.getFmonth()) == date.getMonth() && Integer.valueOf(item.getFday()) == date.getDay()) {
            viewHolder.calendarItem.setActiveColor();
        } else {
            viewHolder.calendarItem.setDefaultColor();
        }

    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Writes the static field, so the selection is visible to every instance of this adapter.
     */
    public void setLongSelectedItem(NameDay item) {
        this.selectedItem = item;
    }

    public int getRowPos() {
        return rowPos;
    }

    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }

    /**
     * Drops the long-click lambdas so a recycled holder no longer refers to the item it showed
     * before.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        holder.namedays.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Sets the individual item
     */
    public void setItem(Object item, int index) {
        // Replaces the element in the shared list without notifying the adapter, so the row shows
        // the new item only after a notify call or a rebind. The cast is unchecked, so a wrong
        // type fails later, when the row is bound.
        getItems().set(index, (T) item);
    }

    /**
     * Static nested class to implement a ViewHolder, along with callbacks to be invoked from the ViewHolder.
     * Implements click listeners
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        private AppCompatTextView name;
        private AppCompatTextView namedays;
        private CalendarItemBlockView calendarItem;

        /**
         * Lets the static holder pass taps back to the adapter, which alone knows the items and
         * the outer listener. callerView tells which child view was tapped.
         */
        interface ViewHolderClicks {
            public void onClick(ViewHolder caller, View callerView);
        }

        private ViewHolderClicks mListener;

        @Override
        public void onClick(View v) {
            mListener.onClick(this, v);
        }

        private ViewHolder(View itemView, ViewHolderClicks listener) {
            super(itemView);
            mListener = listener;
            name = itemView.findViewById(R.id.nli_name);
            namedays = itemView.findViewById(R.id.nli_nameday);
            calendarItem = itemView.findViewById(R.id.nli_calendar_item);

            // Both the row and the additional-names view send taps to onClick. Registering a
            // context-menu listener also makes a view long-clickable.
            itemView.setOnClickListener(this);
            namedays.setOnClickListener(this);
            namedays.setOnCreateContextMenuListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }
}
