/*
 * Binds a list of NameDayMeaning items to rows that show a name and its description. Each row's
 * ViewHolder forwards taps on the whole row to a ViewHolderClicks callback created in
 * onCreateViewHolder, and that callback reads the tapped row's adapter position. The item list is
 * held by reference and read on every bind and count.
 */
package lv.welritor.jubilar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.NameDayMeaning;

public class NamedaysMeaningsAdapter<T> extends RecyclerView.Adapter<NamedaysMeaningsAdapter.ViewHolder> {

    private List<T> items;

    /**
     * The list is kept by reference, so changes made by the caller show up after a notify call.
     */
    public NamedaysMeaningsAdapter(List<T> items, OnClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    OnClickListener listener;

    /**
     * Interface for callbacks to be invoked by the holder.
     */
    public interface OnClickListener<T> {
        public void onItemClicked(T entity);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.namedays_meanings_list_item, viewGroup, false);
        return new ViewHolder(view, new ViewHolder.ViewHolderClicks() {
            @Override
            public void onClick(ViewHolder viewHolder, View callerView) {
                int pos = viewHolder.getAdapterPosition();
            }
        });
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Throws ClassCastException unless each element is a NameDayMeaning.
        NameDayMeaning item = (NameDayMeaning) getItems().get(position);
        viewHolder.name.setText(item.getName());
        viewHolder.meaning.setText(item.getDescr());
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Static nested class to implement a ViewHolder, along with callbacks to be invoked from the ViewHolder.
     * Implements click listeners
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView name;
        private AppCompatTextView meaning;
        /**
         * Lets the static holder report a tap, with the tapped view, to code that has access to
         * the adapter.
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
            name = itemView.findViewById(R.id.nmli_name);
            meaning = itemView.findViewById(R.id.nmli_meaning);
            // Only the whole row is registered for clicks, so taps on the inner text views reach
            // onClick through the row.
            itemView.setOnClickListener(this);
        }
    }

}
