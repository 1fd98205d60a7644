/*
 * Builds one list row per AppLabelItem and relays taps to two listener lists as row-position
 * events. The application's backup and root state decides whether a row gets an install button or
 * a selection checkbox. Several HashMaps link each item to the views of its latest row, because
 * click and check callbacks receive only a view and must find the item and its sibling checkbox.
 * Checking a box or tapping a title writes the item's selected flag, and in backup mode also marks
 * the selected apps as changed.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.ListenerList;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class AppLabelItemAdapter extends ArrayAdapter<AppLabelItem>{

	/**
	 * Must be an Activity, since getView casts it to get the layout inflater.
	 */
	Context context;
	ArrayList<AppLabelItem> data = null;
	int layoutResourceId; // layout inflater id
	/**
	 * Target icon size from AppsUtils.getIconSize; getView resizes any icon whose minimum height
	 * differs from iconHeight.
	 */
	int iconWidth = 0;
	int iconHeight = 0;

	/**
	 * Each app keeps only the views of the last row built for it; the older row's keys are dropped.
	 */
	HashMap<CheckBox, AppLabelItem> map;
	HashMap<AppLabelItem, CheckBox> mapReverse;
	/**
	 * Button counterpart of map and mapReverse, filled only in the install branch.
	 */
	HashMap<Button, AppLabelItem> mapButtons;
	HashMap<AppLabelItem, Button> mapButtonsReverse;
	HashMap<TextView, AppLabelItem> mapText;
	HashMap<ImageButton, AppLabelItem> mapPreview;

	public AppLabelItemAdapter(Context context, int layoutResourceId, ArrayList<AppLabelItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId =layoutResourceId;
		this.context = context;
		this.data = data;
		this.map = new HashMap<>();
		this.mapReverse = new HashMap<>();
		this.mapButtons = new HashMap<>();
		this.mapButtonsReverse = new HashMap<>();
		this.mapText = new HashMap<>();
		this.mapPreview = new HashMap<>();
		
		Point iconSize = AppsUtils.getIconSize(context);
		iconWidth = iconSize.x;
		iconHeight = iconSize.y;
	}

	/**
	 * A new row is inflated on every call and convertView is never reused, so each call creates
	 * fresh views and registers them again in the maps; the holder is stored as the tag but not
	 * read back here.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row;
		AppLabelItemHolder holder;

		final AppLabelItem app = data.get(position);
		
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		row = inflater.inflate(layoutResourceId, parent, false);

		holder = new AppLabelItemHolder();

		holder.imgNice = (ImageView)row.findViewById(R.id.niceImage);
		holder.title = (TextView)row.findViewById(R.id.chkTitle);

		// Without backup mode and without root the row offers an install button; otherwise it
		// offers a checkbox bound to app.selected.
		if (!BYMApplication.getMyContext().isBackup() && !BYMApplication.getMyContext().isRooted()) {
			holder.install = (Button)row.findViewById(R.id.installbutton);
			if(!app.selected)
				holder.install.setText(R.string.update);
			mapButtons.put(holder.install, app);
			// put returns the app's previous button, or null on its first row, and that old key is
			// then dropped from mapButtons.
			mapButtons.remove(mapButtonsReverse.put(app, holder.install));
			holder.install.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireIconSelectedEvent(position);
				}
			});
		}
		else {
			holder.chkTitle = (CheckBox)row.findViewById(R.id.chkTitle2);
			map.put(holder.chkTitle, app);
			map.remove(mapReverse.put(app, holder.chkTitle));
			holder.chkTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireTextSelectedEvent(position);
				}
			});
			holder.chkTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppLabelItem item = map.get(buttonView);
					item.selected = isChecked;
					if (BYMApplication.getMyContext().isBackup()) {
						BYMApplication.getMyContext().setSelectedAppsChanged(true);
					}
				}
			});
			// The change listener is already attached, so this call runs it when the saved state
			// differs from the freshly inflated box; it writes the same value back to the item.
			holder.chkTitle.setChecked(app.selected);
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling the box found through mapReverse fires the change listener above,
					// which already stores the new state before the next line stores it again.
					AppLabelItem item = mapText.get(v);
					CheckBox check = mapReverse.get(item);
					check.setChecked(!check.isChecked());
					item.selected = check.isChecked();
					if (BYMApplication.getMyContext().isBackup()) {
						BYMApplication.getMyContext().setSelectedAppsChanged(true);
					}
				}
			});
		}

		// Removes at most one entry whose value equals app, comparing by pkg, so a rebuilt row
		// replaces the older title key instead of adding a second one.
		mapText.values().remove(app);
		mapText.put(holder.title, app);
		if (layoutResourceId == R.layout.backuppreviewtabrow) {
			mapPreview.values().remove(app);
			mapPreview.put(holder.img, app);
		}

		row.setTag(holder);

		// isNotEmpty is false for a null or empty label, so the package name is shown instead.
		if (StringUtils.isNotEmpty(app.label)) {
			holder.title.setText(app.label);
		} else {
			holder.title.setText(app.pkg);
		}
		holder.imgNice.setImageDrawable(app.icon);
		// Only height is compared; for example, a 96-high icon with a 48x48 target gets fixed
		// 48x48 layout params centered vertically, while a 48-high icon keeps its layout.
		if (app.icon.getMinimumHeight() != iconHeight) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth,iconHeight);
			params.gravity = Gravity.CENTER_VERTICAL;
			holder.imgNice.setLayoutParams(params);
		}

		return row;
	}

	public interface ItemSelectedListener {
		void itemSelected(int id);
	}
	
	/**
	 * Text listeners hear checkbox clicks and icon listeners hear install-button clicks; both
	 * receive the row position.
	 */
	private ListenerList<ItemSelectedListener> showRowListenerList = new ListenerList<ItemSelectedListener>();
	private ListenerList<ItemSelectedListener> installRowListenerList = new ListenerList<ItemSelectedListener>();

	public void addTextListener(ItemSelectedListener listener) {
		showRowListenerList.add(listener);
	}
	
	public void removeTextListener(ItemSelectedListener listener) {
		showRowListenerList.remove(listener);
	}
	
	public void addIconListener(ItemSelectedListener listener) {
		installRowListenerList.add(listener);
	}
	
	public void removeIconListener(ItemSelectedListener listener) {
		installRowListenerList.remove(listener);
	}
	
	/**
	 * Passes the row position, not the item, so listeners must index the same list the adapter was
	 * built with.
	 */
	private void fireTextSelectedEvent(final int id) {
		showRowListenerList.fireEvent(new ListenerList.FireHandler<ItemSelectedListener>() {
			@Override
			public void fireEvent(ItemSelectedListener listener) {
				listener.itemSelected(id);
			}
		});
	}

	private void fireIconSelectedEvent(final int id) {
		installRowListenerList.fireEvent(new ListenerList.FireHandler<ItemSelectedListener>() {
			@Override
			public void fireEvent(ItemSelectedListener listener) {
				listener.itemSelected(id);
			}
		});
	}
	
	// ############ Static Holder #############
	static class AppLabelItemHolder {
		/**
		 * Receives app.icon and gets fixed size params in getView when the icon height differs.
		 */
		ImageView imgNice;
		ImageButton img;
		Button install;
		CheckBox chkTitle;
		TextView title;
	}

}
