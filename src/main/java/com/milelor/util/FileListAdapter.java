/*
 * Supplies the rows of a file list from one row layout, and reuses each row's icon and name views
 * through a ViewHolder kept in the row's tag. Two parallel arrays can override the icon and label
 * of the first positions. Later rows fall back to a folder or dictionary icon and the file's own
 * name. The caller sets one selected position, and that row is drawn highlighted.
 */
package com.milelor.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelor.dict.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {
	private List<File>	files = null;
	private int[]		folderIconResIds = null;
	private String[]	folderDisplayStrings = null;
	private int nSelectedItem = -1;
	
	public FileListAdapter(Context context, List<File> files, int[] folderIconResIds, String[] folderDisplayStrings)
	{
		super(context, android.R.layout.simple_list_item_1 , files);
		this.files = files;
		this.folderIconResIds = folderIconResIds;
		this.folderDisplayStrings = folderDisplayStrings;
		nSelectedItem = -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (null == convertView)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_list_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.fileTypeIcon);
			holder.filename = (TextView)convertView.findViewById(R.id.filename);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		File file = files.get(position);
		// Overrides are indexed by position. With a two-entry icon array, rows 0 and 1 take their
		// icons from it and row 2 picks its icon by isDirectory. A null array means no overrides.
		if (null != folderIconResIds && position < folderIconResIds.length)
		{
			holder.icon.setImageResource(folderIconResIds[position]);
		}
		else if (file.isDirectory())
		{
			holder.icon.setImageResource(R.drawable.ic_lv_folder);
		}
		else
		{
			holder.icon.setImageResource(R.drawable.ic_lv_dictionary);
		}
		
		if (null != folderDisplayStrings && position < folderDisplayStrings.length)
		{
			holder.filename.setText(folderDisplayStrings[position]);
		}
		else
		{
			holder.filename.setText(file.getName());
		}
		
		// Both branches set the colours because a recycled row may still carry the highlight of
		// another position.
		if (position == nSelectedItem)
		{
			holder.filename.setTextColor(Color.BLUE);
			convertView.setBackgroundColor(Color.GRAY);
		}
		else
		{
			holder.filename.setTextColor(Color.WHITE);
			convertView.setBackgroundColor(Color.BLACK);
		}
		
		return convertView;
	}
	
	public File getFile(int pos)
	{
		return files.get(pos);
	}
	
	/**
	 * Only stores the index, where -1 means no selection. Rows change colour the next time getView
	 * runs, so the caller must refresh the list.
	 */
	public void setSelectedItem(int pos)
	{
		nSelectedItem = pos;
	}
	
	public int getSelectedItem()
	{
		return nSelectedItem;
	}
	
	private static class ViewHolder
	{
		ImageView icon;
		TextView filename;
	}
}
