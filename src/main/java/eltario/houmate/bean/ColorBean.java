/*
 * Holds one colour option: its name and the image path shown for it.
 */
package eltario.houmate.bean;

public class ColorBean {
	public String name;
	public String imgPath;
}
