/*
 * Holds an icon, a display name and a cat_id for one list entry.
 */
package eltario.houmate.bean;

import android.graphics.drawable.Drawable;

public class TreasureItemBean {
	public Drawable itemIcon;
	public String itemName;
	public long cat_id;
}
