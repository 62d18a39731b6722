/*
 * Shows ContactDto rows with the name, birthday, age turned, zodiac view, days left with the
 * weekday, a gift icon and a photo that loads in the background. The color of the days text, the
 * turns and the turns title all depend on the days left to the birthday. A tap goes through the
 * holder to one callback, which chooses the listener method by the id of the tapped view: the
 * zodiac view, the right-hand block, or else the row itself.
 */
package lv.welritor.jubilar.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.views.ZodiacSignView;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.LoadImageAsyncByTag;
import lv.welritor.jubilar.utils.MediaUtils;

public class NearestBirthdaysAdapter<T> extends RecyclerView.Adapter<NearestBirthdaysAdapter.ViewHolder> {

    private List<T> items;
    private ContentResolver cr;
    private Context context;
    /**
     * The ContentResolver is passed to each photo-loading task. The list is stored by reference,
     * not copied.
     */
    public NearestBirthdaysAdapter(Context c, List<T> items, ContentResolver cr, OnClickListener listener) {
        this.items = items;
        this.cr = cr;
        this.listener = listener;
        this.context = c;
    }

    OnClickListener listener;

    public interface OnClickListener<T> {

        public void onContactClicked(T contact);

        public void OnZodiacClicked(String birthday);

        public void OnCalendarItemClicked(T contact, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nearest_birthday_list_item, viewGroup, false);
        return new ViewHolder(view, (viewHolder, callerView) -> {

            // pos can be NO_POSITION (-1) while a layout change is pending; such a tap is
            // ignored, as get(-1) would throw.
            int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // The cast runs before the branch, so each element must be a ContactDto even if no
            // listener is set.
            ContactDto contact = (ContactDto) getItems().get(pos);

            // The branches match the three views registered in the ViewHolder. Any other view, in
            // practice the row itself, falls through to onContactClicked.
            if (callerView.getId() == R.id.nbli_zodiac_sign_data) {
                if (listener != null) listener.OnZodiacClicked(contact.getBirthday());
            }
            else if (callerView.getId() == R.id.nbli_right_div) {
                if (listener != null) listener.OnCalendarItemClicked(getItems().get(pos), pos);
            }
            else {
                if (listener != null) listener.onContactClicked(getItems().get(pos));
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ContactDto contact = (ContactDto) getItems().get(position);
        viewHolder.giftBox.setVisibility(View.GONE);

        viewHolder.name.setText(contact.getName());
        viewHolder.birthday.setText(contact.getBirthdayAsString());
        viewHolder.turns.setText(String.valueOf(contact.getTurns()));

        viewHolder.zodiacSignView.setData(context, contact.getBirthday(), false, false, false);

        // The days text and the weekday are joined with the weekday in parentheses. For example,
        // "in 3 days" and "Friday" give "in 3 days (Friday)".
        viewHolder.daysToEventTxt.setText(
                DateAndTimeUtils.getDaysToEventAsString(contact.getNextBirthday(), context)
                + " (" +contact.getNextBirthdayWeekday() + ")");


        //Days to birthday text color
        AppUtils.setDaysToViewColor(viewHolder.daysToEventTxt, contact.getDaysToBirthday(), -1);

        //Turns (years) color
        AppUtils.setDaysToViewColor(viewHolder.turns, contact.getDaysToBirthday(), R.color.black);

        //Turns title color
        AppUtils.setDaysToViewColor(viewHolder.turnstitle, contact.getDaysToBirthday(), R.color.black);

        // The gift icon is shown only when getGiftBox returns a non-zero value for the age being
        // turned, and it is hidden otherwise, so a recycled row does not keep the icon.
        if (DateAndTimeUtils.getGiftBox(contact.getTurns()) == 0) {
            viewHolder.giftBox.setVisibility(View.GONE);
        } else {
            viewHolder.giftBox.setVisibility(View.VISIBLE);
        }

        String uri = contact.getPhotoURI();
        // The old bitmap is cleared so a recycled row does not show the previous contact's photo
        // while the new one loads. The tag records which contact the row was bound to when the
        // load started.
        viewHolder.photo.setImageBitmap(null);
        viewHolder.photo.setTag(contact.getId());
        // Clips the photo to the view's outline, so it takes the outline's shape.
        viewHolder.photo.setClipToOutline(true);

        LoadImageAsyncByTag thumDrwTask = new LoadImageAsyncByTag(
                viewHolder.photo,
                uri,
                cr,
                MediaUtils.getNoPhotoBitmap(),
                true, false);
        // AsyncTask.execute would run tasks one after another. The thread pool lets the photos of
        // visible rows load in parallel.
        thumDrwTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public int getItemCount() {
        return getItems().size();
    }
    public List<T> getItems() {
        return items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        interface ViewHolderClicks {
            public void onClick(ViewHolder caller, View callerView);
        }

        private ViewHolderClicks mListener;
        //UI elements
        private AppCompatTextView name;
        private AppCompatTextView birthday;
        private AppCompatTextView turns;
        private AppCompatImageView photo;
        private AppCompatTextView daysToEventTxt;
        private ZodiacSignView zodiacSignView;
        private AppCompatImageView giftBox;
        private LinearLayout calendarItem;
        private AppCompatTextView turnstitle;

        @Override
        public void onClick(View v) {
            mListener.onClick(this, v);
        }

        /**
         * The ids looked up here are the same ones the click callback compares against, so the
         * zodiac view and the right-hand block each get their own branch.
         */
        private ViewHolder(View itemView, ViewHolderClicks listener) {
            super(itemView);
            mListener = listener;

            name = itemView.findViewById(R.id.nbli_name);
            birthday = itemView.findViewById(R.id.nbli_birthday_date);
            turns = itemView.findViewById(R.id.nbli_turns);
            photo = itemView.findViewById(R.id.nbli_photo);
            daysToEventTxt = itemView.findViewById(R.id.nbli_daysto_event);
            zodiacSignView = itemView.findViewById(R.id.nbli_zodiac_sign_data);
            giftBox = itemView.findViewById(R.id.nbli_gift_icon);
            calendarItem = itemView.findViewById(R.id.nbli_right_div);
            turnstitle = itemView.findViewById(R.id.nbli_turns_title);

            itemView.setOnClickListener(this);
            zodiacSignView.setOnClickListener(this);
            calendarItem.setOnClickListener(this);
        }
    }
}
