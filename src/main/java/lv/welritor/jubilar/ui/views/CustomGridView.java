package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that grows to fit all its rows when its height is wrap_content. This lets it sit
 * inside a scrolling parent.
 */
public class CustomGridView extends GridView {
    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate entire height by providing a very large height hint.
        // Integer.MAX_VALUE >> 2 is the largest size a measure spec can hold.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // AT_MOST with the largest size a measure spec can hold makes the grid measure every
            // row instead of capping at one row's height.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
