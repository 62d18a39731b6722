/*
 * Immutable descriptor of one main-page tab: a numeric id, a display name, a drawable resource id
 * and the Fragment instance it carries, all set once in the constructor.
 */
package lv.welritor.jubilar.model;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class MainPageTab implements Serializable {

	private int id;
	private String name;
	private int drawableResource;
	private Fragment fragm;

	public MainPageTab(int id, String name, int drawableResource, Fragment fragm) {
		this.id = id;
		this.name = name;
		this.drawableResource = drawableResource;
		this.fragm = fragm;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getDrawableResource() {
		return drawableResource;
	}

	public Fragment getFragment() {
		return fragm;
	}
}
