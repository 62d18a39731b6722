package androidx.recyclerview;

/**
 * Class containing resource identifiers which apply for the whole library.
 */
public final class R {
  private R() {}

  public static final class styleable {
    private styleable() {}

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#orientation}
     * attribute's value is stored.
     */
    public static final int RecyclerView_android_orientation = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
     * attribute's value is stored.
     */
    public static final int RecyclerView_android_descendantFocusability = 2;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
     * attribute's value is stored.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Attributes that can be used with a RecyclerView.
     *
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static final int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401a0,
      0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4,
      0x7f040237, 0x7f04034e, 0x7f04037f, 0x7f04038a
    };
  }

  public static final class attr {
    public static final int fastScrollEnabled = 0x7f0401a0;
    public static final int fastScrollHorizontalThumbDrawable = 0x7f0401a1;
    public static final int fastScrollHorizontalTrackDrawable = 0x7f0401a2;
    public static final int fastScrollVerticalThumbDrawable = 0x7f0401a3;
    public static final int fastScrollVerticalTrackDrawable = 0x7f0401a4;
    public static final int layoutManager = 0x7f040237;
    public static final int reverseLayout = 0x7f04034e;
    public static final int spanCount = 0x7f04037f;
    public static final int stackFromEnd = 0x7f04038a;
    public static final int recyclerViewStyle = 0x7f040345;

    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 0x7f070393;
    public static final int fastscroll_margin = 0x7f070394;
    public static final int fastscroll_minimum_range = 0x7f070395;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f07039f;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0703a0;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0703a1;
    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 0x7f090282;

    private id() {}
  }
}
