/*
 * Holds one app's file, package, label, icon and selection flag; equals and hashCode look only at
 * pkg, so items with the same package compare equal whatever their label, icon or selection.
 */
package com.ellevel.gui;

import android.graphics.drawable.Drawable;

public class AppLabelItem {
	
	public String file;
	public String pkg;
	public String label;
	public Drawable icon;
	
	public boolean selected;
	
	public AppLabelItem(String file, String pkg, String label, Drawable icon, boolean selected) {
		super();
		this.file = file;
		this.pkg = pkg;
		this.label = label;
		this.icon = icon;
		this.selected = selected;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only pkg feeds the hash, matching equals; a null pkg gives 31 * 1 + 0 = 31.
		result = prime * result + ((pkg == null) ? 0 : pkg.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppLabelItem other = (AppLabelItem) obj;
		if (pkg == null) {
			if (other.pkg != null)
				return false;
		} else if (!pkg.equals(other.pkg))
			return false;
		return true;
	}
}
