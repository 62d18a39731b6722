package lv.welritor.jubilar.helpers;

import java.util.HashMap;

/**
 * Contract sections using RecyclerView
 */
public interface FastScrollRecyclerViewInterface {

    /**
     * Returns the data that should show up when scrolling the RecyclerView
     * @return HashMap containing the data where RecyclerView should jump
     */
    HashMap<String,Integer> getMapIndex();
}
