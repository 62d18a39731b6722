/*
 * Shows a list of important dates in a RecyclerView, one row per item, with its name, days left,
 * description, country, calendar block, reminder icon and a thumbnail loaded in the background.
 * onCreateViewHolder gives each holder a callback, and the holder sends taps on its reminder icon,
 * its name and the whole row to that callback. The callback looks up the item by adapter position
 * and calls onReminderIconClicked or onItemClicked on the caller's listener. Although the class is
 * generic, binding casts every element to ImportantDate, so the list must hold only ImportantDate
 * objects. A long press stores the pressed row's position and item in this adapter before the
 * touch goes on to the row's context menu.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.TaskThumbDrw;

public class EventsListAdapter<T> extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> { 

    /**
     * Adapter position of the row that was last long-pressed, set by the long-click listener added
     * in onBindViewHolder.
     */
    private int rowPos = 0;

    private List<T> items;
    OnClickListener listener;
    private Context context;

    /**
     * Item of the row that was last long-pressed, stored together with rowPos.
     */
    private ImportantDate selectedDate;

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in the next
     * bind or count once the adapter is notified.
     */
    public EventsListAdapter(Context context, List<T> items, OnClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int i){

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.events_list_item, viewGroup, false);

        // One callback per holder receives every tap the holder forwards. A tap on the reminder
        // icon goes to onReminderIconClicked and returns at once. Any other tap, on the name or
        // the rest of the row, goes to onItemClicked. With no listener, no tap does anything.
        return new ViewHolder(view, (viewHolder, callerView) -> {            
            // Returns NO_POSITION (-1) while the adapter is mid-update; such a tap is ignored, as
            // items.get(-1) would throw.
            final int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // When the listener is null, a reminder-icon tap reaches the second check, and that
            // check does nothing as well.
            if (callerView.getId() == R.id.eli_reminder_icon) {
                if (listener != null) {
                    listener.onReminderIconClicked(items.get(pos), pos);
                    return;
                }
            }
            if (listener != null) {
                listener.onItemClicked(items.get(pos), pos);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        // This cast throws ClassCastException if the list holds any other type.
        ImportantDate item = (ImportantDate) items.get(i);

        viewHolder.name.setText(item.getName());
        viewHolder.daysto.setText(DateAndTimeUtils.getDaysToEventAsString(item.getEventDate(), context));
        viewHolder.descr.setText(item.getDescr());
        viewHolder.calendarItem.setData(context, item.getEventDate(), item.getFlagIconDrawable(), item.isRepeatedEveryYear(), false);
        viewHolder.country.setText(item.getCountry(context));
        setReminderIcon(viewHolder.reminderIcon, item.isReminderOn());

        // The listener is set on each bind because it captures this row's item. It returns false,
        // so the long press is not consumed and Android still goes on to build the row's context
        // menu after the row has been recorded.
        viewHolder.itemView.setOnLongClickListener(view -> {
            setRowPos(viewHolder.getAdapterPosition());
            setLongSelectedItem(item);
            return false;
        });

        // Dienas pirms notikuma izpēte
        if (item.getDaysToEvent() < 0 && !item.isRepeatedEveryYear()) {                 // Tikai, ja notikusi un nekas neatkārtojas
            // An event whose days-to count is negative and that does not repeat every year is
            // shown faded. Its text turns grey, its calendar block is disabled, and its photo and
            // reminder icon drop to 20% opacity.
            viewHolder.name.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
            viewHolder.daysto.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
            viewHolder.descr.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
            viewHolder.country.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
            viewHolder.calendarItem.setDisabled();
            viewHolder.photo.setAlpha(0.2f);
            viewHolder.reminderIcon.setAlpha(0.2f);
        } else {
            // Every colour and alpha is set again here because a recycled holder keeps the look of
            // the row it showed before. Without this, a row that last showed a past event would
            // stay grey.
            viewHolder.name.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary2));
            viewHolder.daysto.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
            viewHolder.descr.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
            viewHolder.country.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
            viewHolder.photo.setAlpha(1f);
            viewHolder.reminderIcon.setAlpha(1f);
            viewHolder.calendarItem.setDefaultColor();
            // Runs after setDefaultColor so that an event falling on today gets the active
            // calendar colour on top of the default.
            if (item.getDaysToEvent() == 0) {
                viewHolder.calendarItem.setActiveColor();
            }
        }

        // Clears the bitmap left over from the holder's previous row so that picture does not stay
        // visible while the new load runs.
        viewHolder.photo.setImageBitmap(null);
        viewHolder.photo.setTag(item.getId());
        viewHolder.photo.setClipToOutline(true);
        // THREAD_POOL_EXECUTOR lets the thumbnail loads of several rows run in parallel instead of
        // one after another on AsyncTask's serial default.
        new TaskThumbDrw(viewHolder.photo, item.getImage(), item.getCustomImage(), null, MediaUtils.getNoImageBitmap(), true, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows the alarm-on drawable when the reminder is enabled and the alarm-off drawable when it
     * is not.
     */
    private void setReminderIcon(AppCompatImageView imageView, boolean isOn) {
        if (isOn) {
            imageView.setImageResource(R.drawable.ic_alarm_on_24dp);
        } else {
            imageView.setImageResource(R.drawable.ic_alarm_off_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once. It registers itself as the click listener of the
     * reminder icon, the name and the root view, and passes on the tapped view so the adapter can
     * tell these apart.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        private AppCompatTextView name;
        private AppCompatTextView daysto;
        private AppCompatTextView descr;
        private AppCompatTextView country;
        private AppCompatImageView photo;
        private CalendarItemBlockView calendarItem;
        private AppCompatImageView reminderIcon;

        private ViewHolderClicks mListener;

        private ViewHolder(View view, ViewHolderClicks listener) {
            super(view);

            mListener = listener;

            name = view.findViewById(R.id.eli_name);
            daysto = view.findViewById(R.id.eli_days_to);
            descr = view.findViewById(R.id.eli_descr);
            photo = view.findViewById(R.id.eli_photo);
            calendarItem = view.findViewById(R.id.eli_calendar_item);
            country = view.findViewById(R.id.eli_event_country);
            reminderIcon = view.findViewById(R.id.eli_reminder_icon);

            // Only these three views forward taps. The other child views pass taps through to the
            // root view's listener.
            reminderIcon.setOnClickListener(this);

            name.setOnCreateContextMenuListener(this);
            name.setOnClickListener(this);

            // Registering a context-menu listener on the root view and the name is what lets a
            // long press on them open a context menu.
            view.setOnCreateContextMenuListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
        }

        @Override
        public void onClick(View v) {
            // mListener is set only by onCreateViewHolder through the private constructor.
            mListener.onClick(this, v);
        }

        interface ViewHolderClicks {
            void onClick(ViewHolder caller, View v);
        }

    }

    /**
     * onItemClicked receives any tap on the row or its name, and onReminderIconClicked receives
     * taps on the reminder icon only. pos is the adapter position at the moment of the tap.
     */
    public interface OnClickListener<T> {
        void onItemClicked(T item, int pos);
        void onReminderIconClicked(T item, int pos);
    }

    /**
     * Replaces the element in place through an unchecked cast. Nothing here notifies the adapter,
     * so the caller has to do that before the row redraws.
     */
    public void setItem(Object item, int i) {
        items.set(i, (T) item);
    }

    /**
     * Returns the adapter's own list, so any change made through it changes what the adapter
     * shows.
     */
    public List<T> getItems() {
        return items;
    }

    public void setLongSelectedItem(ImportantDate item) {
        selectedDate = item;
    }

    /**
     * The value comes from getAdapterPosition, which can be NO_POSITION (-1) while the adapter is
     * updating.
     */
    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }

    /**
     * Drops the long-click lambda so a holder waiting for reuse no longer refers to the item it
     * last showed.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }
}
