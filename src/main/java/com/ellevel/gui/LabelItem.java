/*
 * Plain data holder for one selectable row: a key naming the row's kind, its display label, and
 * enabled, selected and visible flags.
 */
package com.ellevel.gui;

public class LabelItem 
{
	public String key;
	public String label;
	public boolean enabled;
	public boolean selected;
	public boolean visible;
	
	public LabelItem(){}

	public LabelItem(String file, String label, boolean enabled, boolean selected, boolean visible) 
	{
		key = file;
		this.label = label;
		this.enabled = enabled;
		this.selected = selected;
		this.visible = visible;
	}
}
