/*
 * Lists today's important dates by name and shows a flag icon, chosen from the date's calendar,
 * only for dates where a flag is flown. Items are typed T but cast to ImportantDate during
 * binding, so the list must hold ImportantDate objects. Each ViewHolder caches its views and sends
 * row clicks to a callback supplied in onCreateViewHolder.
 */
package lv.welritor.jubilar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.utils.MediaUtils;

public class TodayImportantDatesAdapter<T> extends RecyclerView.Adapter<TodayImportantDatesAdapter.ViewHolder> {

	private List<T> items;


	/**
	 * Holds the name text, the flag image and the layout around the flag, and registers itself as
	 * the row's click listener.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ViewHolderClicks mListener;

		private AppCompatTextView name;
		private AppCompatImageView flag;
		private LinearLayout flagLayout;

		interface ViewHolderClicks {
			void onClick(ViewHolder caller, View view);
		}

		@Override
		public void onClick(View v) {
			mListener.onClick(this, v);
		}

		private ViewHolder(View v, ViewHolderClicks listener) {
			super(v);
			mListener = listener;
			name = v.findViewById(R.id.tidli_name);
			flag = v.findViewById(R.id.tidli_flag);
			flagLayout = v.findViewById(R.id.tidli_flag_layout);

			v.setOnClickListener(this);
		}
	}


	// Provide a suitable constructor (depends on the kind of dataset)
	public TodayImportantDatesAdapter(List<T> _items) {

		items = _items;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public TodayImportantDatesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.today_important_dates_list_item, parent, false);

		ViewHolder vh = new ViewHolder(v, new ViewHolder.ViewHolderClicks() {
			public void onClick(ViewHolder caller, View view) {

				caller.getAdapterPosition();
			}
		});
		return vh;
	}

	// Called by RecyclerView to display the data
	@Override
	public void onBindViewHolder(ViewHolder holder, final int i) {

		// The cast throws ClassCastException if the list holds anything other than ImportantDate.
		ImportantDate item = (ImportantDate) items.get(i);
		holder.name.setText(item.getName());
		if (item.isFlagFlown()) {
			// MediaUtils.getFlagDrawable maps the item's calendar to a drawable resource id, which
			// is set before the layout is made visible.
			holder.flag.setImageResource(MediaUtils.getFlagDrawable(item.getCalendar()));
			holder.flagLayout.setVisibility(View.VISIBLE);
		} else {
			// Holders are reused, so the flag layout is hidden explicitly; without this, a row
			// with no flag could still show the flag from a previous item, and the old image left
			// in place stays out of sight while the layout is GONE.
			holder.flagLayout.setVisibility(View.GONE);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the adapter's own list rather than a copy, so edits made through it only appear on
	 * screen after the caller calls a notify method.
	 */
	public List<T> getItems() {
		return items;
	}

}
