/*
 * Binds LabelItem entries to rows that hold a key-specific icon, a title and a check box, plus a
 * preview button in the two backup preview layouts. Listeners find their item through the widget
 * that was clicked, so each bind records widget-to-item entries and an item-to-check-box entry in
 * the maps. Checking the "apps" or "apps_data" row starts AppsView. Tapping the title toggles the
 * check box, and tapping the preview button runs a WebViewProgress for the matching preview
 * constant. Check changes are written into each item's selected field, which callers read through
 * getData.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellevel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelItemAdapter extends ArrayAdapter<LabelItem> 
{
	/**
	 * Size used for the app icon rows. It is filled from the settings drawable's minimum size the
	 * first time getView runs while both values are still zero.
	 */
	int iconWidth=0;
	int iconHeight=0;
	int layoutResourceId;
	Context context;
	ArrayList<LabelItem> data = null;
	/**
	 * Listeners find their item through the clicked view, so each widget is mapped to its item.
	 * Entries are replaced as recycled rows are rebound and never removed here.
	 */
	HashMap<CheckBox, LabelItem> map;
	/**
	 * Used by the title click listener to find the check box that currently shows an item.
	 */
	HashMap<LabelItem, CheckBox> mapReverse;
	HashMap<TextView, LabelItem> mapText;
	HashMap<ImageButton, LabelItem> mapPreview;
	boolean rooted;
	
	public LabelItemAdapter(Context context, int layoutResourceId, ArrayList<LabelItem> data, boolean rooted) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data=data;
		this.rooted=rooted;
		
		map = new HashMap<CheckBox, LabelItem>();
		mapReverse = new HashMap<LabelItem, CheckBox>();
		mapText = new HashMap<TextView, LabelItem>();
		mapPreview = new HashMap<ImageButton, LabelItem>();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) 
	{
		LabelItemHolder holder = null;
		final LabelItem item = data.get(position);

		// A new row is inflated only when no recycled view is given; a recycled row keeps its
		// widgets, whose map entries are replaced below.
		if (row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new LabelItemHolder();
			holder.imgNice = (ImageView)row.findViewById(R.id.niceImage);
			holder.title = (TextView)row.findViewById(R.id.chkTitle);
			holder.chkTitle = (CheckBox)row.findViewById(R.id.chkTitle2);
			// Saves the inflated image layout params so that a recycled row can undo the fixed
			// size that app rows apply.
			holder.niceParams = holder.imgNice.getLayoutParams();
		}
		else
		{
			holder = (LabelItemHolder)row.getTag();
			// Clearing the old listener first keeps the setChecked call below from firing it. For
			// example, rebinding a selected "apps" item would otherwise start AppsView again.
			holder.chkTitle.setOnCheckedChangeListener(null);
			// Restores visibility, because an "apps" row may have made the box invisible during
			// restore.
			holder.chkTitle.setVisibility(ImageView.VISIBLE);
			holder.imgNice.setLayoutParams(holder.niceParams);
		}
		
		if (layoutResourceId == R.layout.backuppreviewtabrow|| layoutResourceId == R.layout.backuppreviewtabrow_rtl)
		{
			// Only these two layouts contain the preview button, so for other layouts holder.img
			// stays null and every later use of it is guarded by the same check.
			holder.img = (ImageButton)row.findViewById(R.id.chkImage);
		}

		if("contacts".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.contacts);
		}
		if("callLog".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.calllog);
		}
		if("sms".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.sms_mms);
		}
		if("bookmarks".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.bookmarks);
		}
		if("apns".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.transfer);
		}
		if("settings".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.settings);
		}
		if("words".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.words);
		}
		if("calendar".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.calendar);
		}
		if("wifi".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.wifi);
		}
		if("secure".equals(item.key))
		{
			holder.imgNice.setImageResource(R.drawable.secure);
		}
		if("apps".equals(item.key))
		{
			holder.imgNice.setImageResource(android.R.drawable.sym_def_app_icon);
			// The default app icon is sized to the settings icon's dimensions and centred
			// vertically in its row.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(iconWidth, iconHeight);
			parms.gravity=Gravity.CENTER_VERTICAL;
			holder.imgNice.setLayoutParams(parms);
		}
		if("apps_data".equals(item.key))
		{
			holder.imgNice.setImageResource(android.R.drawable.sym_def_app_icon);
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(iconWidth, iconHeight);
			parms.gravity=Gravity.CENTER_VERTICAL;
			holder.imgNice.setLayoutParams(parms);
		}
		if(iconWidth==0 && iconHeight==0)
		{
			Drawable dr = context.getResources().getDrawable(R.drawable.settings);
			iconWidth=dr.getMinimumWidth();
			iconHeight=dr.getMinimumHeight();
		}
				
		// The tag is set on every bind; this is where a newly inflated row first gets its holder.
		row.setTag(holder);
		
		holder.title.setText(item.label);
		holder.title.setEnabled(item.enabled);
		holder.chkTitle.setEnabled(item.enabled);
		holder.chkTitle.setChecked(item.selected);
		
		// hide the 'app' check boxes (restore) if we don't have root access
		if ("apps".equals(item.key))
		{
			// During a backup the apps box is always shown and enabled. During a restore it is
			// hidden and disabled unless rooted is true; in that case it keeps the enabled state
			// taken from item.enabled above.
			if (BYMApplication.getMyContext().isBackup())
			{
				holder.chkTitle.setEnabled(true);
				holder.chkTitle.setVisibility(ImageView.VISIBLE);
			}
			else if (rooted == false)
			{
				holder.chkTitle.setEnabled(false);
				holder.chkTitle.setVisibility(ImageView.INVISIBLE);
			}
		}
		
		if (layoutResourceId == R.layout.backuppreviewtabrow || layoutResourceId == R.layout.backuppreviewtabrow_rtl)
		{
			// INVISIBLE keeps the button's space, so rows stay aligned whether or not they offer a
			// preview.
			if(item.visible == true)
			{
				holder.img.setVisibility(ImageView.VISIBLE);
			}
			else
			{
				holder.img.setVisibility(ImageView.INVISIBLE);
			}
		}
		// Entries are keyed by widget, so rebinding a recycled widget overwrites its entry with
		// the new item. The reverse map points each item at the check box it was bound to most
		// recently.
		map.put(holder.chkTitle, item);
		mapReverse.put(item, holder.chkTitle);
		mapText.put(holder.title, item);
		
		if (layoutResourceId == R.layout.backuppreviewtabrow || layoutResourceId == R.layout.backuppreviewtabrow_rtl)
		{
			mapPreview.put(holder.img, item);
		}
			
		holder.chkTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
			{
				LabelItem item = map.get(buttonView);
				item.selected = checked;
				
				if ("apps".equals(item.key))			
				{
					// Only checking opens AppsView; unchecking just clears selected. The
					// "apps_data" branch also passes an "apps_data" extra.
					if (item.selected)
					{
						Intent intent = new Intent(context, AppsView.class);
						intent.putExtra("root_access", rooted);
						context.startActivity(intent);
					}
				}
				else if ("apps_data".equals(item.key)) 
				{
					if (item.selected)
					{
						Intent intent = new Intent(context, AppsView.class);
						intent.putExtra("apps_data", true);
						intent.putExtra("root_access", rooted);
						context.startActivity(intent);
					}
				}
			}
		});
		
		holder.title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				LabelItem item = mapText.get(v);
				CheckBox check = mapReverse.get(item);
				// Toggling the box fires its change listener, which already sets selected.
				// Toggling the "apps" or "apps_data" title therefore also starts AppsView when the
				// box becomes checked.
				check.setChecked(!check.isChecked());
				item.selected=check.isChecked();
			}
		});
		
		if (layoutResourceId == R.layout.backuppreviewtabrow || layoutResourceId == R.layout.backuppreviewtabrow_rtl)
		{
			holder.img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					WebViewProgress preview=null;
					
					LabelItem item = mapPreview.get(v);
					
					// Keys are distinct, so at most one branch matches. A key with no branch
					// leaves preview null, and nothing runs.
					if("contacts".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.CONTACTS_PREVIEW);
					}
					
					if("callLog".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.CALLS_PREVIEW);
					}
					
					if("sms".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.SMS_PREVIEW);
					}
					
					if("bookmarks".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.BOOKMARKS_PREVIEW);
					}

					if("apns".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.APNS_PREVIEW);
					}

					if("settings".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.SETTINGS_PREVIEW);
					}
					
					if("words".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.WORDS_PREVIEW);
					}
						
					if("calendar".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.CALENDAR_PREVIEW);
					}
					
					if("wifi".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.WIFI_PREVIEW);
					}

					if("secure".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.SECURE_SETTINGS_PREVIEW);
					}

					if("apps".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.APPS_PREVIEW);
					}
					
					if("apps_data".equals(item.key))
					{
						preview = new WebViewProgress(context, Constans.APPS_DATA_PREVIEW);
					}
					if (preview != null)
					{
						preview.execute();
					}
				}
			});
		}	
		return row;
	}
	
	/**
	 * Returns the adapter's own list, so callers see the selected flags that the check boxes have
	 * written.
	 */
	public ArrayList<LabelItem> getData() 
	{
		return data;
	}

	/**
	 * Caches a row's widgets and the image's original layout params for reuse when the row is
	 * recycled.
	 */
	static class LabelItemHolder
	{
		ImageView imgNice;
		CheckBox chkTitle;
		TextView title;
		ImageButton img;
		ViewGroup.LayoutParams niceParams;
	}
}
