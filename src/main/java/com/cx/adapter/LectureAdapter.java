/*
 * Binds LectureInfo entries from mList to lecture_items rows, each with five summary lines and a
 * details line hidden behind a toggle row. Views are reused through a ViewHolder kept in the row's
 * tag. Expanding a row is left to the listener passed in, which is set on every toggle row and
 * finds the details layout through that row's tag.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cx.api.LectureInfo;
import com.cx.xmulib.R;

public class LectureAdapter extends ArrayListAdapter<LectureInfo>{

	/**
	 * One listener shared by all rows; only the caller decides what a click on a toggle row does.
	 */
	private View.OnClickListener onClickListener;
	public LectureAdapter(Activity context, View.OnClickListener onclicklistener) {
		super(context);
		this.onClickListener = onclicklistener;
		
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
		 
        ViewHolder holder;
       
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lecture_items, null);
            holder = new ViewHolder();
           
            holder.tv1=(TextView) convertView.findViewById(R.id.ItemTitle1);
            holder.tv2=(TextView) convertView.findViewById(R.id.ItemTitle2);
            holder.tv3=(TextView) convertView.findViewById(R.id.ItemTitle3);
            holder.tv4=(TextView) convertView.findViewById(R.id.ItemTitle4);
            holder.tv5=(TextView) convertView.findViewById(R.id.ItemTitle5);
            
            holder.llHide = (LinearLayout)convertView.findViewById(R.id.ll06);
            holder.ll_hide6 = (LinearLayout)convertView.findViewById(R.id.ll_hide6);
    		holder.tv6=(TextView) convertView.findViewById(R.id.ItemTitle6);
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
    	LectureInfo user = mList.get(position);
    	holder.tv1.setText(user.getTitle());
    	holder.tv2.setText(user.getLectureTime());
    	holder.tv3.setText(user.getLectureLoca());
    	holder.tv4.setText(user.getAuthor());
    	holder.tv5.setText("Tags:"+user.getLectureTag());
    	// The leading newline puts a blank line above the details text.
    	holder.tv6.setText("\n"+user.getLectureDetails());
    	// Every bind resets the row to its collapsed state, with the collapsed label and the down
    	// icon, because a recycled view may have been expanded while it showed another lecture.
    	holder.ll_hide6.setVisibility(View.GONE);
    	((TextView) holder.llHide.getChildAt(0)).setText("展开");
		((ImageView) holder.llHide.getChildAt(1)).setImageResource(R.drawable.icon_favourite_tab_down);
    	// the toggle row carries the collapsible details layout for the click listener
    	holder.llHide.setTag(holder.ll_hide6);
    	holder.llHide.setOnClickListener(onClickListener);

    	return convertView;
    }

	public class ViewHolder {
        public TextView tv1,tv2,tv3,tv4,tv5,tv6;
        LinearLayout llHide;
        public LinearLayout ll_hide6;
    }
}
