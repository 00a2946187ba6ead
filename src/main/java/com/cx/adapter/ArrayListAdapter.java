/*
 * Holds the activity, the row list and a type or tag chosen by the constructor, and answers
 * BaseAdapter's count, item and id questions from mList, leaving getView to each subclass.
 */
package com.cx.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the list adapters: rows come from mList, and the subclasses read mType or mTag to
 * choose what a row shows.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected Activity mContext;
	protected ArrayList<T> mList;
	protected int mType;
	protected String mTag;

	public ArrayListAdapter(Activity context) {
		mContext = context;
	}

	public ArrayListAdapter(Activity context, int type) {
		mContext = context;
		mType = type;
	}

	public ArrayListAdapter(Activity context, String tag) {
		mContext = context;
		mTag = tag;
	}

	public void setList(ArrayList<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// Until setList is called mList is null, so the list shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
