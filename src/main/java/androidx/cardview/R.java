package androidx.cardview;

public final class R {
  private R() {}

  public static final class styleable {
    private styleable() {}

    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 6;
    public static final int CardView_cardUseCompatPadding = 7;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 9;
    public static final int CardView_contentPaddingLeft = 10;
    public static final int CardView_contentPaddingRight = 11;
    public static final int CardView_contentPaddingTop = 12;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value is stored.
     */
    public static final int CardView_android_minWidth = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value is stored.
     */
    public static final int CardView_android_minHeight = 1;
    /**
     * Attributes that can be used with a CardView.
     *
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f040088, 0x7f040089,
      0x7f04008a, 0x7f04008c, 0x7f04008d, 0x7f04008e,
      0x7f040116, 0x7f040117, 0x7f040119, 0x7f04011a,
      0x7f04011c
    };
  }

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040088;
    public static final int cardCornerRadius = 0x7f040089;
    public static final int cardElevation = 0x7f04008a;
    public static final int cardMaxElevation = 0x7f04008c;
    public static final int cardPreventCornerOverlap = 0x7f04008d;
    public static final int cardUseCompatPadding = 0x7f04008e;
    public static final int contentPadding = 0x7f040116;
    public static final int contentPaddingBottom = 0x7f040117;
    public static final int contentPaddingLeft = 0x7f040119;
    public static final int contentPaddingRight = 0x7f04011a;
    public static final int contentPaddingTop = 0x7f04011c;
    /**
     * The resource identifier for the theme attribute
     * <code>cardViewStyle</code>.
     */
    public static final int cardViewStyle = 0x7f04008f;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060034;
    public static final int cardview_light_background = 0x7f060035;
    public static final int cardview_shadow_end_color = 0x7f060036;
    public static final int cardview_shadow_start_color = 0x7f060037;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070351;
    /**
     * Default CardView elevation.
     */
    public static final int cardview_default_elevation = 0x7f070352;
    /**
     * Default CardView corner radius.
     */
    public static final int cardview_default_radius = 0x7f070353;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f120017;
    /**
     * Default CardView style
     */
    public static final int CardView = 0x7f12012a;
    /**
     * Dark CardView style
     */
    public static final int CardView_Dark = 0x7f12012b;
    /**
     * Light CardView style
     */
    public static final int CardView_Light = 0x7f12012c;

    private style() {}
  }
}
