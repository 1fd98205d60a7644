/*
 * Binds a list of FileLabelItem entries to rows that show a title and an optional icon, and turns
 * taps on either widget into callbacks that carry the row position. getView inflates or recycles a
 * row, caches its widgets in a holder kept as the row's tag, and then binds the title text and
 * both click listeners. Title taps reach listeners added with addTextListener, and icon taps reach
 * those added with addIconListener. Each group is notified through ListenerList.fireEvent with a
 * handler that passes the position on.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.utils.ListenerList;

import java.util.ArrayList;

public class FileLabelItemAdapter extends ArrayAdapter<FileLabelItem> 
{
	int layoutResourceId;
	Context context;
	ArrayList<FileLabelItem> data = null;
	boolean iconVisible;
	
	private ListenerList<ItemSelectedListener>showRowListenerList = new ListenerList<ItemSelectedListener>();
	private ListenerList<ItemSelectedListener>deleteRowListenerList = new ListenerList<ItemSelectedListener>();
	
	public FileLabelItemAdapter(Context context, int layoutResourceId, ArrayList<FileLabelItem> data) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data=data;
	}

	public FileLabelItemAdapter(Context context, int layoutResourceId, ArrayList<FileLabelItem> data, boolean iconVisible) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data=data;
		this.iconVisible=iconVisible;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) 
	{
		FileLabelItemHolder holder = null;
		
		if(row == null)
		{
			// The cast requires the adapter's context to be an Activity, because its inflater is
			// used.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new FileLabelItemHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.ibBackupDelete);
			// The icon is hidden only when a row is first inflated. iconVisible is fixed for the
			// adapter's lifetime, so recycled rows already carry the right visibility.
			if(iconVisible == false)
			{
				holder.imgIcon.setVisibility(ImageView.GONE);
			}
			holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
			row.setTag(holder);
		}
		else
		{
			holder = (FileLabelItemHolder)row.getTag();
		}
		
		// listener associated with the text view will call the listener associated with this adapter
		holder.txtTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				fireTextSelectedEvent(position);
			}	
		});
		// Both listeners are replaced on every bind so that the captured position matches the item
		// now shown. Without this, a recycled row would report the position it had before.
		holder.imgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				fireIconSelectedEvent(position);		
			}	
		});
		
		final FileLabelItem item = data.get(position);
		holder.txtTitle.setText(item.label);
		return row;
	}

	/**
	 * These two methods edit the list given to the constructor directly, and neither notifies the
	 * view. Rows redraw only after the adapter is told that its data changed.
	 */
	public synchronized void clear()
	{
		data.clear();
	}

	/**
	 * This overloads the inherited addAll with an ArrayList parameter, so calls that pass an
	 * ArrayList reference resolve to this method.
	 */
	public void addAll(ArrayList<FileLabelItem> data) 
	{
		this.data.addAll(data);
	}
	
	public void addTextListener(ItemSelectedListener listener)
	{
		showRowListenerList.add(listener);
	}
	
	public void removeTextListener(ItemSelectedListener listener)
	{
		showRowListenerList.remove(listener);
	}

	public void addIconListener(ItemSelectedListener listener)
	{
		deleteRowListenerList.add(listener);
	}
	
	public void removeIconListener(ItemSelectedListener listener)
	{
		deleteRowListenerList.remove(listener);
	}

	// Fire the text event (from the text/filename view)
	private void fireTextSelectedEvent(final int position)
	{
		showRowListenerList.fireEvent(new ListenerList.FireHandler<ItemSelectedListener>()
		{
			public void fireEvent(ItemSelectedListener listener)
			{
				listener.itemSelected(position);
			}
		});
	}

	// Fire the icon event (from the delete image)
	private void fireIconSelectedEvent(final int position)
	{
		deleteRowListenerList.fireEvent(new ListenerList.FireHandler<ItemSelectedListener>()
		{
			public void fireEvent(ItemSelectedListener listener)
			{
				listener.itemSelected(position);
			}
		});
	}

	/**
	 * Receives the index into the adapter's list of the row whose title or icon was tapped.
	 */
	public static interface ItemSelectedListener {
		public void itemSelected(int position);
	}

	/**
	 * Caches a row's widgets so that recycled rows skip findViewById.
	 */
	static class FileLabelItemHolder
	{
		TextView txtTitle;
		ImageView imgIcon;
	}
}
