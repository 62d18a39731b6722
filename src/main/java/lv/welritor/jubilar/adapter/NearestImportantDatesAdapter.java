/*
 * Shows ImportantDate rows with the name, colored days-left text, description, country for yearly
 * events, a calendar block, a reminder icon and an image that loads in the background. A tap goes
 * through the holder's ViewHolderClicks callback, which calls onReminderIconClicked when the
 * reminder icon was tapped and onItemClicked otherwise. A long press on a row stores its position
 * and item in the rowPos and selectedDate fields of this instance, which getRowPos and
 * getLongSelectedItem then return.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.TaskThumbDrw;

public class NearestImportantDatesAdapter<T> extends RecyclerView.Adapter<NearestImportantDatesAdapter.ViewHolder> {

    private List<T> items;

    private int rowPos = 0;
    /**
     * Null until the first long press. It then holds the most recently long-pressed item.
     */
    private ImportantDate selectedDate;
    private Context context;

    public NearestImportantDatesAdapter(Context c, List<T> items, OnClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = c;
    }

    OnClickListener listener;

    /**
     * Interface for callbacks to be invoked by the holder.
     */
    public interface OnClickListener<T> {
        public void onItemClicked(T entity, int position);
        public void onReminderIconClicked(T entity, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nearest_important_dates_list_item, viewGroup, false);
        return new ViewHolder(view, new ViewHolder.ViewHolderClicks() {
            @Override
            public void onClick(ViewHolder viewHolder, View callerView) {
                int pos = viewHolder.getAdapterPosition();
                // pos can be -1 (NO_POSITION) during a layout change; such a tap is ignored, as
                // get(-1) would throw.
                if (pos == RecyclerView.NO_POSITION) return;
                if (callerView.getId() == R.id.nidli_reminder_icon) {
                    if (listener != null) listener.onReminderIconClicked(getItems().get(pos), pos);
                } else {
                    if (listener != null) listener.onItemClicked(getItems().get(pos), pos);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Throws ClassCastException unless every element is an ImportantDate.
        final ImportantDate item = (ImportantDate) getItems().get(position);

        viewHolder.name.setText(item.getName());

        viewHolder.daysto.setText(DateAndTimeUtils.getDaysToEventAsString(item.getEventDate(), context));
        AppUtils.setDaysToViewColor(viewHolder.daysto, item.getDaysToEvent(), -1);

        viewHolder.descr.setText(item.getDescr());

        // Country text is shown only for yearly events, and cleared otherwise, so a recycled row
        // does not keep the text of an earlier binding.
        if (item.isRepeatedEveryYear()) {
            viewHolder.country.setText(item.getCountry(context));
        } else {
            viewHolder.country.setText("");
        }

         // A value of 0 means the event is today. For example, 0 gives the active color and 3
         // gives the default color, which also resets a recycled row.
         if (item.getDaysToEvent() == 0) {
             viewHolder.calendarItem.setActiveColor();
        } else {
             viewHolder.calendarItem.setDefaultColor();
        }

        setReminderIcon(viewHolder.reminderIcon, item.isReminderOn());

        // A new listener is made on each bind so it captures this binding's item. Returning false
        // lets the view go on to its context menu after the selection is recorded. rowPos may be
        // NO_POSITION (-1) during a layout change.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rowPos = viewHolder.getAdapterPosition();
                setLongSelectedItem(item);
                return false;
            }
        });


        // The old bitmap is cleared so a recycled row does not show the previous item's image
        // while the task runs on the thread pool. The tag holds the id of the item bound when the
        // load began.
        viewHolder.photo.setImageBitmap(null);
        viewHolder.photo.setTag(item.getId());
        viewHolder.photo.setClipToOutline(true);

        TaskThumbDrw thumDrwTask = new TaskThumbDrw(viewHolder.photo,
                item.getImage(),
                item.getCustomImage(),
                null,
                MediaUtils.getNoImageBitmap(), true, false);
        thumDrwTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The calendar block gets the event date, the flag icon and the yearly-repeat flag, so it
        // is redrawn in full on each bind.
        viewHolder.calendarItem.setData(this.context, item.getEventDate(), item.getFlagIconDrawable(), item.isRepeatedEveryYear(), false);

    }

    /**
     * One of the two drawables is always set, so a recycled row never keeps the icon state of an
     * earlier item.
     */
    private void setReminderIcon(AppCompatImageView icon, boolean on) {
        if (on) {
            icon.setImageResource(R.drawable.ic_alarm_on_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_alarm_off_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }


    /**
     * Sets the individual item
     */
    public void setItem(Object item, int index) {
        // Replaces the element in the shared list without notifying the adapter, so a notify call
        // is needed for the row to update. The cast is unchecked.
        getItems().set(index, (T) item);
    }

    public List<T> getItems() {
        return items;
    }

    public ImportantDate getLongSelectedItem() {
        return selectedDate;
    }

    public void setLongSelectedItem(ImportantDate selectedDate) {
        this.selectedDate = selectedDate;
    }

    public int getRowPos() {
        return rowPos;
    }

    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }

    /**
     * Removes the long-click listener, which still refers to the item from the last binding.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }


    /**
     * Static nested class to implement a ViewHolder, along with callbacks to be invoked from the ViewHolder.
     * Implements click listeners
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        private AppCompatTextView name;
        private AppCompatTextView daysto;
        private AppCompatTextView descr;
        private AppCompatImageView photo;
        private CalendarItemBlockView calendarItem;
        private AppCompatTextView country;
        private AppCompatImageView reminderIcon;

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

            name = itemView.findViewById(R.id.nidli_name);
            daysto = itemView.findViewById(R.id.nidli_days_to);
            descr = itemView.findViewById(R.id.nidli_descr);
            photo = itemView.findViewById(R.id.nidli_photo);
            calendarItem = itemView.findViewById(R.id.nidli_calendar_item);
            country = itemView.findViewById(R.id.nidli_event_country);
            reminderIcon = itemView.findViewById(R.id.nidli_reminder_icon);


            // The reminder icon's id is what the click callback tests for. A tap on the row itself
            // takes the else branch to onItemClicked.
            reminderIcon.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }
}
