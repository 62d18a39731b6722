/*
 * Shows a list of CalendarItem entries, each as an image and a name, and reports which one the
 * user taps. A click on a row reaches its holder, which passes itself to the callback created in
 * onCreateViewHolder. That callback looks up the item by the holder's current adapter position and
 * calls OnClickEventsListener.onItemSelected. The list is held by reference and read on every bind
 * and click, so any change to it has to be followed by a notify call.
 */
package lv.welritor.jubilar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CalendarItem;

public class CalendarSelectorAdapter extends RecyclerView.Adapter<CalendarSelectorAdapter.ViewHolder> {

    /**
     * Public and shared with the caller; getItems returns this same list.
     */
    public  List<CalendarItem> items;
    private int                rowPos = 0;
    private OnClickEventsListener listener;

    private CalendarItem selectedEvent;

    public CalendarSelectorAdapter(List<CalendarItem> items, final OnClickEventsListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_selector_fragment_list_row, parent, false);

        return new ViewHolder(view, new ViewHolder.ViewHolderClickListener() {

            @Override
            public void onClick(ViewHolder holder, View view) {
                // getAdapterPosition may be NO_POSITION (-1) during a pending layout; such a tap
                // is ignored, as items.get would throw.
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION) return;
                CalendarItem calItem = items.get(adapterPos);

                // Both branches report the same selection, so a click with any view id ends in
                // onItemSelected with this item and position.
                switch (view.getId()) {
                    case R.id.csflr_main_layout: {

                        listener.onItemSelected(calItem, adapterPos);

                        break;
                    }
                    default:{
                        listener.onItemSelected(calItem, adapterPos);
                    }
                }

            }

        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final CalendarItem calItem = items.get(position);

        // The value of getImage goes straight to setImageResource, so it has to be a drawable
        // resource id.
        holder.image.setImageResource(calItem.getImage());
        holder.title.setText(calItem.getName());

        // Even positions get row_odd and odd positions get row_even, with the colors resolved
        // through the application context.
        if(position%2==0)
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.row_odd));
        else
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.row_even));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<CalendarItem> getItems() {
        return items;
    }

    /**
     * Keeps the image, title and main layout views, looked up once per inflated row; only the item
     * view itself gets the click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewHolderClickListener mListener;
        private AppCompatImageView image;
        private AppCompatTextView  title;
        private RelativeLayout mainLayout;
        interface ViewHolderClickListener {
            void onClick(ViewHolder holder, View view);
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(this, v);
        }

        private ViewHolder(final View itemView, ViewHolderClickListener listener) {
            super(itemView);
            mListener = listener;

                image     = itemView.findViewById(R.id.csflr_image);
                title     = itemView.findViewById(R.id.csflr_title);
                mainLayout= itemView.findViewById(R.id.csflr_main_layout);

                itemView.setOnClickListener(this);
        }
    }

    /**
     * Implemented by the screen that owns the list; pos is the adapter position at the moment of
     * the click.
     */
    public interface OnClickEventsListener {

        void onItemSelected(CalendarItem calItem, int pos);
    }
}
