/*
 * A tab item that inflates item_tab into itself and always shows the tab1 drawable in its icon.
 * setData stores a TabType without changing what is drawn.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import lv.welritor.jubilar.R;

public class TabView extends LinearLayout {

  /**
   * Gives each tab type a fixed integer: FLIGHT is 0 and HOTEL is 1.
   */
  public enum TabType {
    FLIGHT(0),
    HOTEL(1);

    private int value;

    TabType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  AppCompatImageView icon;
  private TabType type;
  private String text;
  private int drawableId;
  private Context mContext;

  public TabView(Context context) {
    super(context);
    mContext = context;
    init(null);
  }

  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init(attrs);
  }

  public void setData(TabType type) {
    this.type = type;
  }

  /**
   * attrs is not read here, so every instance gets the same icon regardless of XML or type.
   */
  private void init(AttributeSet attrs) {
    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.item_tab, this, true);

    bindLayoutElements(view);

    icon.setImageResource(R.drawable.tab1);
  }

  private void bindLayoutElements(View view) {
    icon = view.findViewById(R.id.tab_icon);
  }



}
