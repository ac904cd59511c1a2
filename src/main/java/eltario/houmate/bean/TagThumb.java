/*
 * Pairs a LinearLayout with an int type so both travel as one value.
 */
package eltario.houmate.bean;

import android.widget.LinearLayout;

public class TagThumb {
	public LinearLayout parent;
	public int type;

	public TagThumb(LinearLayout parent, int type) {
		this.parent = parent;
		this.type = type;
	}

}
