package lv.welritor.jubilar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.MoonPhaseItem;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * Rows of the date info dialog's moon list: the date, the phase's icon and its name.
 */
public class MoonPhasesAdapter extends RecyclerView.Adapter<MoonPhasesAdapter.ViewHolder> {

    private List<MoonPhaseItem> items;

    public MoonPhasesAdapter(List<MoonPhaseItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.moon_phases_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MoonPhaseItem item = items.get(position);
        holder.date.setText(DateAndTimeUtils.getFormattedDate(item.getDate()));
        holder.image.setImageResource(item.getImage());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView date;
        private AppCompatImageView image;
        private AppCompatTextView name;

        private ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.mpli_date);
            image = itemView.findViewById(R.id.mpli_image);
            name = itemView.findViewById(R.id.mpli_name);
        }
    }
}
