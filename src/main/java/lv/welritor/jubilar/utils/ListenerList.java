/*
 * Generic list of listeners of one type, notified in insertion order through a FireHandler that
 * says which listener method to call. Duplicates are kept, and remove drops one match per call.
 */
package lv.welritor.jubilar.utils;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L>
{
    private List<L> listenerList = new ArrayList<L>();

    public interface FireHandler<L>
    {
        void fireEvent(L listener);
    }

    public void add(L listener)
    {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler)
    {
        // Iterate over a copy so listeners may add or remove themselves while being notified
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy)
        {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L listener)
    {
        listenerList.remove(listener);
    }

    /**
     * Returns the backing list itself rather than a copy.
     */
    public List<L> getListenerList()
    {
        return listenerList;
    }
}
