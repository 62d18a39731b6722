package lv.welritor.jubilar.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * RecyclerView with a letter sidebar along its right edge. The letters come from the adapter's
 * map index; touching the sidebar jumps to the first row of the touched letter and shows that
 * letter over the list. FastScrollRecyclerViewItemDecoration draws both from the public fields.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private static final float SIDEBAR_WIDTH_DP = 24;

    public float scaledWidth;
    public float sx;
    public float scaledHeight;
    public float sy;
    public String[] sections = new String[0];
    public String section;
    public boolean showLetter = false;
    private HashMap<String, Integer> mapIndex = new HashMap<>();

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the letters, in the map's order, from an adapter implementing
     * FastScrollRecyclerViewInterface; any other adapter leaves the sidebar empty.
     */
    public void buildLettersSidebar() {
        mapIndex = getAdapter() instanceof FastScrollRecyclerViewInterface
                ? ((FastScrollRecyclerViewInterface) getAdapter()).getMapIndex() : new HashMap<>();
        sections = mapIndex.keySet().toArray(new String[0]);
        measureSidebar();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measureSidebar();
    }

    /**
     * One slot per letter, no taller than the sidebar is wide.
     */
    private void measureSidebar() {
        scaledWidth = SIDEBAR_WIDTH_DP * getResources().getDisplayMetrics().density;
        sx = getWidth() - getPaddingRight() - scaledWidth;
        sy = scaledWidth / 4;
        scaledHeight = sections.length == 0 ? 0
                : Math.min(scaledWidth, (getHeight() - getPaddingTop() - getPaddingBottom() - 2 * sy) / sections.length);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return isOnSidebar(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!showLetter && !isOnSidebar(e)) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int i = (int) ((e.getY() - getPaddingTop() - sy) / scaledHeight);
                section = sections[Math.max(0, Math.min(i, sections.length - 1))];
                showLetter = true;
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(mapIndex.get(section), 0);
                break;
            default:
                showLetter = false;
                break;
        }
        invalidate();
        return true;
    }

    private boolean isOnSidebar(MotionEvent e) {
        return e.getActionMasked() == MotionEvent.ACTION_DOWN && sections.length > 0 && e.getX() >= sx;
    }
}
