/*
 * Base for dropdown adapters whose subclasses build each row in getMyView, with the row's item
 * passed in. Count, item lookup and views all read the list kept here instead of ArrayAdapter's
 * own storage.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class GenericAutoCompleteTextAdapter<T> extends ArrayAdapter<T> {

    Context context;
    LayoutInflater layoutInflater;
    List<T> items;

    public GenericAutoCompleteTextAdapter(Context context, List<T> list) {
        // A layout resource of 0 is passed because getView is overridden and never inflates a
        // default layout.
        super(context, 0, 0, list);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        items = list;
    }

    public abstract View getMyView(int position, View convertView, ViewGroup parent, T item);

    @Override
    public int getCount() {
        // A null list gives an empty adapter instead of an exception.
        if(items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getMyView(position, convertView, parent, items.get(position));
    }

}
