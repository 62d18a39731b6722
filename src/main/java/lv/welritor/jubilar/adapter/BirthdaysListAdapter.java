/*
 * Binds a list of ContactDto items to birthday rows in a RecyclerView, and supplies a
 * letter-to-position map for fast scrolling. Every row shows the name and photo. A row whose
 * birthday is not empty also shows the date and current age, and a gift icon for the coming age
 * when one is available. A tap becomes listener.onItemClicked with the item and its adapter
 * position. A long press records the row position and the contact, so the caller can read them
 * back later through getRowPos and getLongSelectedItem. The list is held by reference, so
 * removeItem changes the caller's list and leaves notifying the RecyclerView to the caller.
 */
package lv.welritor.jubilar.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.FastScrollRecyclerViewInterface;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.LoadImageAsyncByTag;
import lv.welritor.jubilar.utils.MediaUtils;

/**
 * Set of methods for birthdays list adapter
 */

public class BirthdaysListAdapter extends RecyclerView.Adapter<BirthdaysListAdapter.ViewHolder> implements FastScrollRecyclerViewInterface {

    /**
     * Public and held by reference; getItemCount and every bind read it directly, so any change to
     * it has to be followed by a notify call before the next layout.
     */
    public  List<ContactDto>   items;
    /**
     * Adapter position of the last long-pressed row; it starts at 0 and can become NO_POSITION
     * (-1) if the press came while a layout was pending.
     */
    private int                rowPos = 0;
    private OnBirthdaysEventsListener listener;
    private Activity          activity;
    /**
     * Letter-to-position map supplied by the caller and returned as is by getMapIndex; this
     * adapter never rebuilds it.
     */
    private HashMap<String, Integer> mMapIndex;
    /**
     * Built only by getAlphaIndexList, together with sections; null until that method runs.
     */
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;
    /**
     * Contact of the last long-pressed row, set by the long-click listener; null until the first
     * long press.
     */
    private ContactDto selectedEvent;

    public BirthdaysListAdapter(Activity activity, List<ContactDto> items, final HashMap<String, Integer> mMapIndex, final OnBirthdaysEventsListener listener) {
        this.items         = items;
        this.listener      = listener;
        this.activity      = activity;
        this.mMapIndex = mMapIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.birthdays_list_row_item, parent, false);

        // The click callback looks up the item when the click happens instead of capturing it at
        // bind time, so a reused holder always reports the contact it currently shows.
        return new ViewHolder(view, new ViewHolder.ViewHolderClickListener() {

            @Override
            public void onClick(ViewHolder holder, View view) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout is pending; such a tap
                // is ignored, as items.get would throw.
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION) return;
                ContactDto dto = items.get(adapterPos);

               listener.onItemClicked(dto, adapterPos);
            }

            @Override
            public void onContextClick(ViewHolder holder, View view) {
                holder.getAdapterPosition();
            }
        });
    }

    @Override
    public HashMap<String, Integer> getMapIndex(){
        return mMapIndex;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // The long-click listener captures the contact bound to this row, so dropping it keeps a
        // recycled holder from reporting a stale contact before its next bind.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        final ContactDto dto = items.get(position);
        holder.contactName.setText(dto.getName());

        // Holders are reused, so every row first falls back to the no-birthday state, with only
        // the add-birthday prompt shown; without this reset a reused row could keep the previous
        // contact's date, age and gift icon.
        holder.birthdayDate.setVisibility(View.GONE);
        holder.birthdayIcon.setVisibility(View.GONE);
        holder.ageLayout.setVisibility(View.GONE);
        holder.addBirthdayLayout.setVisibility(View.VISIBLE);
        holder.giftIcon.setVisibility(View.GONE);

        // A null or empty birthday string keeps the add-birthday state set above.
        if(dto.getBirthday()!=null && !dto.getBirthday().equals("")) {
            holder.birthdayDate.setText(dto.getBirthdayAsString());
            holder.birthdayDate.setVisibility(View.VISIBLE);
            holder.birthdayIcon.setVisibility(View.VISIBLE);
            holder.ageLayout.setVisibility(View.VISIBLE);
            holder.addBirthdayLayout.setVisibility(View.GONE);
            holder.age.setText(activity.getResources().getString(R.string.current_age) + ": " +
                    DateAndTimeUtils.getCurrentAgeAsString(dto.getBirthday(), activity));
            // The gift is for the coming age: a contact who is now 29 asks getGiftBox for 30. A
            // result of 0 means there is no image for that age, so the icon stays hidden.
            int imgResId = DateAndTimeUtils.getGiftBox(DateAndTimeUtils.getCurrentAgeInYears(dto.getBirthday()) + 1);
            if (imgResId == 0) {
                holder.giftIcon.setVisibility(View.GONE);
            } else {
                holder.giftIcon.setVisibility(View.VISIBLE);
                holder.giftIcon.setBackgroundResource(imgResId);
            }
        }

        String photoUri = dto.getPhotoURI();
        // The bitmap is cleared and the tag reset before the load starts, so a reused view stops
        // showing the previous contact's photo; the tag "BL" plus the contact id marks which
        // contact the view now belongs to.
        holder.photo.setImageBitmap(null);
        holder.photo.setTag("BL"+dto.getId());
        holder.photo.setClipToOutline(true);
        LoadImageAsyncByTag loadBmpAsync = new LoadImageAsyncByTag(holder.photo, photoUri, activity.getContentResolver(), MediaUtils.getNoPhotoBitmap(), true, false);
        // The shared thread pool lets several rows load their photos at once instead of waiting on
        // a single serial queue.
        loadBmpAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // Returning false leaves the long press unconsumed, so the view goes on to show its
        // context menu; by then getRowPos and getLongSelectedItem already hold this row.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setRowPos(holder.getAdapterPosition());
                setLongSelectedItem(dto);
                return false;
            }
        });

        // Backgrounds alternate by position: even positions get row_even and odd positions get
        // row_odd.
        if(position%2==0)
            holder.mainLayout.setBackgroundColor(activity.getResources().getColor(R.color.row_even));
        else
            holder.mainLayout.setBackgroundColor(activity.getResources().getColor(R.color.row_odd));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ContactDto getLongSelectedItem() {
        return selectedEvent;
    }

    public void setLongSelectedItem(ContactDto selectedEvent) {
        this.selectedEvent = selectedEvent;
    }

    public int getRowPos() {
        return rowPos;
    }

    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }

    public List<ContactDto> getItems() {
        return items;
    }

    /**
     * Changes only the shared list; the caller has to notify the adapter afterwards, for example
     * with notifyItemRemoved(pos), or the RecyclerView's count falls out of step. A pos outside
     * 0..size-1 throws IndexOutOfBoundsException.
     */
    public void removeItem(int pos){
        items.remove(pos);
    }

    /**
     * Looks up each child view once per inflated row and forwards item-view clicks to the
     * ViewHolderClickListener supplied by the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        private ViewHolderClickListener   mListener;
        LinearLayout                mainLayout;
        AppCompatTextView           contactName;
        AppCompatTextView           birthdayDate;
        AppCompatImageView          photo;
        AppCompatImageView          birthdayIcon;
        AppCompatImageView          giftIcon;
        AppCompatTextView           age;
        LinearLayout                ageLayout;
        AppCompatTextView           btnEdit;
        LinearLayout                addBirthdayLayout;

        interface ViewHolderClickListener {
            void onClick(ViewHolder holder, View view);
            void onContextClick(ViewHolder holder, View view);
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(this, v);
        }

        private ViewHolder(final View itemView, ViewHolderClickListener listener) {
            super(itemView);
            mListener = listener;

            mainLayout    = itemView.findViewById(R.id.blri_main_layout);
            contactName   = itemView.findViewById(R.id.blri_contact_full_name);
            birthdayDate  = itemView.findViewById(R.id.blri_birthday_date);
            photo         = itemView.findViewById(R.id.blri_photo);
            birthdayIcon  = itemView.findViewById(R.id.blri_birthday_icon);
            giftIcon      = itemView.findViewById(R.id.blri_gift_icon);
            age           = itemView.findViewById(R.id.blri_age);
            ageLayout    = itemView.findViewById(R.id.blri_age_layout);
            btnEdit       = itemView.findViewById(R.id.blri_edit_btn);
            addBirthdayLayout = itemView.findViewById(R.id.blri_add_birthday);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * For each first letter, records the position of the first item that has it; an item whose
     * getFirstLetter throws is filed under "X". Positions mark section starts only if the items
     * are ordered by that letter. Example: Anna, Ben, Bob gives {A=0, B=1} and sections [A, B],
     * sorted in natural String order.
     */
    private void getAlphaIndexList() {
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < items.size(); i++) {
            ContactDto dto = items.get(i);

            try{
                String firstLetter = dto.getFirstLetter();

                if (!alphaIndexer.containsKey(firstLetter))
                    alphaIndexer.put(firstLetter, i);
            }catch (Exception e){
                e.printStackTrace();
                if(!alphaIndexer.containsKey("X"))
                    alphaIndexer.put("X", i);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(
                sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); i++)
            sections[i] = sectionList.get(i);
    }

    public interface OnBirthdaysEventsListener {

        void onItemClicked(ContactDto item, int pos);

        void onItemChecked(ContactDto item, int pos);
    }
}
