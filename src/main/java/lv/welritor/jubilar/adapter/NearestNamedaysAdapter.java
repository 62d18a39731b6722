/*
 * Shows contacts with upcoming name days as rows with a name, name-day text, a calendar block, a
 * days-to-event label and a photo loaded in the background. Every tap goes from the ViewHolder to
 * one shared callback built in onCreateViewHolder, which calls onNameDayClicked or
 * onContactClicked depending on the tapped view. A long press on the row or on the name-day text
 * stores that row's position and contact in adapter fields, which a caller reads back with
 * getRowPos and getLongSelectedItem. Although items are typed T, binding casts each one to
 * ContactDto.
 */
package lv.welritor.jubilar.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.LoadImageAsyncByTag;
import lv.welritor.jubilar.utils.MediaUtils;

/**
 * T is not bound here, yet onBindViewHolder casts items to ContactDto, so any other element type
 * fails with ClassCastException at bind time.
 */
public class NearestNamedaysAdapter<T> extends RecyclerView.Adapter<NearestNamedaysAdapter.ViewHolder> {

	private List<T> items;
	/**
	 * Adapter position of the last long-pressed row; it starts at 0 and becomes -1 (NO_POSITION)
	 * if a long press lands while a layout change is pending.
	 */
	private int rowPos = 0;
	private ContentResolver cr;
	OnClickListener listener;
	/**
	 * Contact of the last long press; it stays null until the first long press.
	 */
	private ContactDto selectedContact;
	private Context context;


	/**
	 * Caches the row's child views and forwards each click, along with the tapped view, to
	 * mListener; onCreateContextMenu adds no items.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		private ViewHolderClicks mListener;

		private AppCompatTextView name;
		private AppCompatTextView namedays;
		private AppCompatImageView photo;
		private CalendarItemBlockView calendarItem;
		private AppCompatTextView daystoevent;
		private LinearLayout calendarLayout;

		interface ViewHolderClicks {
			void onClick(ViewHolder caller, View view);
		}

		@Override
		public void onClick(View v) {
			mListener.onClick(this, v);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}

		private ViewHolder(View v, ViewHolderClicks listener) {
			super(v);
			mListener = listener;
			name = v.findViewById(R.id.nnli_name);
			namedays = v.findViewById(R.id.nnli_nameday);
			photo = v.findViewById(R.id.nnli_photo);
			calendarItem = v.findViewById(R.id.nnli_calendar_item);
			daystoevent = v.findViewById(R.id.nnli_daysto_event);
			calendarLayout = v.findViewById(R.id.nnli_right_div);

			// The name-day text and the right calendar block get their own click listener, so a
			// tap on them arrives with their view id rather than the row's, and that id picks the
			// name-day callback.
			v.setOnClickListener(this);
			namedays.setOnClickListener(this);
			namedays.setOnCreateContextMenuListener(this);
			calendarLayout.setOnClickListener(this);
			v.setOnCreateContextMenuListener(this);
		}
	}


	// Provide a suitable constructor (depends on the kind of dataset)
	public NearestNamedaysAdapter(Context context, List<T> _items, ContentResolver _cr, OnClickListener _listener) {

		items = _items;
		cr = _cr;
		listener = _listener;
		this.context = context;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public NearestNamedaysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.nearest_namedays_list_item, parent, false);

		ViewHolder vh = new ViewHolder(v, new ViewHolder.ViewHolderClicks() {
			public void onClick(ViewHolder caller, View view) {

				int position = caller.getAdapterPosition();
				// NO_POSITION (-1) while a layout change is pending; such a tap is ignored, as
				// items.get(-1) would throw.
				if (position == RecyclerView.NO_POSITION) return;
				// Both nnli_nameday and nnli_right_div lead to onNameDayClicked, and any other
				// view (the row itself) leads to onContactClicked; with a null listener every tap
				// is dropped.
				if (view.getId() == R.id.nnli_nameday && listener != null) {
					listener.onNameDayClicked(items.get(position), position);
				} else if (view.getId() == R.id.nnli_right_div && listener != null) {
					listener.onNameDayClicked(items.get(position), position);
				} else if (listener != null) {
					listener.onContactClicked(items.get(position), position);
				}
			}
		});
		return vh;
	}


	// Called by RecyclerView to display the data
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {

		final ContactDto item = (ContactDto) items.get(position);

		viewHolder.name.setText(item.getName());
		viewHolder.namedays.setText(item.getNameday().getNameDays());
		viewHolder.calendarItem.setData(context, item.getNameday().getEventDateAsString(), 0, false, false);
		viewHolder.daystoevent.setText(DateAndTimeUtils.getDaysToEventAsString(item.getNameday().getEventDateAsString(), context));
		AppUtils.setDaysToViewColor(viewHolder.daystoevent, item.getNameday().getDaysToEvent(), -1);

		//set photo to card
		String photoURI = item.getPhotoURI();
		// Clearing the bitmap stops a recycled holder from showing the previous contact's photo
		// while the new load runs; the tag is set to this contact's id before the task starts.
		viewHolder.photo.setImageBitmap(null);
		viewHolder.photo.setTag(item.getId());
		viewHolder.photo.setClipToOutline(true);
		// THREAD_POOL_EXECUTOR lets several rows load their photos in parallel instead of queuing
		// them on AsyncTask's serial executor.
		new LoadImageAsyncByTag(viewHolder.photo, photoURI, cr, MediaUtils.getNoPhotoBitmap(), true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// The position is read when the press happens, not when the row was bound, so it
				// follows any moves of the row since binding.
				setRowPos(viewHolder.getAdapterPosition());
				setLongSelectedItem(item);
				// Returning false leaves the long click unconsumed, so the view then shows its
				// context menu with these fields already set.
				return false;
			}
		});

		viewHolder.namedays.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				setRowPos(viewHolder.getAdapterPosition());
				setLongSelectedItem(item);
				return false;
			}
		});

		// Colours are set in both branches because holders are reused, and a row that was hidden
		// would otherwise keep grey text after rebinding to a visible contact.
		if (item.isHidden()) {
			//set gray color of text
			viewHolder.name.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
			viewHolder.namedays.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
			viewHolder.daystoevent.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
			viewHolder.calendarItem.setData(context, item.getNameday().getEventDateAsString(), 0, false, false);
			viewHolder.calendarItem.setDisabled();
		} else {
			viewHolder.name.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
			viewHolder.namedays.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));

			// A daysToEvent of 0 means the name day is today, so only that case gets the active
			// calendar colour.
			if (item.getNameday().getDaysToEvent() == 0) {
				viewHolder.calendarItem.setActiveColor();
			} else {
				viewHolder.calendarItem.setDefaultColor();
			}
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items.size();
	}

	public List<T> getItems() {
		return items;
	}

	/**
	 * Returns null until a long press has happened.
	 */
	public ContactDto getLongSelectedItem() {
		return selectedContact;
	}


	public void setLongSelectedItem(ContactDto contact) {
		selectedContact = contact;
	}

	public int getRowPos() {
		return rowPos;
	}

	public void setRowPos(int pos) {
		rowPos = pos;
	}

	/**
	 * Clears the long-click listeners bound in onBindViewHolder, which capture the bound contact,
	 * before the holder is reused.
	 */
	@Override
	public void onViewRecycled(ViewHolder holder) {

		holder.itemView.setOnLongClickListener(null);
		holder.namedays.setOnLongClickListener(null);
		super.onViewRecycled(holder);
	}

	/**
	 * Replaces the element in the shared backing list only; the caller must call
	 * notifyItemChanged(index) for the row to redraw.
	 */
	public void setItem(int index, T o) {

		items.set(index, o);
	}

	public interface OnClickListener<T> {

		void onContactClicked(T item, int pos);

		void onNameDayClicked(T item, int pos);
	}
}
