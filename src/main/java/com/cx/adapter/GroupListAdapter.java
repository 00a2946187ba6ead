/*
 * Shows a list of strings in which some entries act as headers: any item also found in listTag is
 * drawn with the tag layout and cannot be selected, and every other item uses the item layout.
 * Both layouts must contain the text view group_list_item_text.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cx.xmulib.R;

import java.util.List;

public class GroupListAdapter extends ArrayAdapter<String>{
    private List<String> listTag = null;
	
	public  GroupListAdapter(Activity context, List<String> listItem, List<String> listTag){
		super(context, 0, listItem);	
		this.listTag = listTag;
	}
	
    /**
     * Header rows report disabled, so the list ignores clicks on them.
     */
    public boolean isEnabled(int position){
    	return listTag.contains(getItem(position))?false:super.isEnabled(position);
    }
	
	
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v;
        // A new view is inflated on every call and convertView is never reused, so a header row
        // cannot be recycled into an item row or the other way round.
        if (listTag.contains(getItem(position))) { 
            v = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_tag, null);  
        } else {  
        	v = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, null);  
        }  
        TextView text = (TextView) v.findViewById(R.id.group_list_item_text);  
        text.setText(getItem(position));  
        return v;
    }
    
    
	
}
