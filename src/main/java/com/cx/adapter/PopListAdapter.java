/*
 * Feeds a popup list with one row per string, inflating listitem_pop only when no recycled row is
 * given and writing the string into its groupItem text.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cx.xmulib.R;

/**
 * Rows of the popup lists, one text each.
 */
public class PopListAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * Starts as an empty array so getCount answers 0 before setList is called.
	 */
	private String[] mList = new String[0];

	public PopListAdapter(Activity context) {
		mContext = context;
	}

	public void setList(String[] list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.length;
	}

	@Override
	public Object getItem(int position) {
		return mList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the inflated layout, so only its text has to change.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_pop, null);
		}
		((TextView) convertView.findViewById(R.id.groupItem)).setText(mList[position]);
		return convertView;
	}
}
