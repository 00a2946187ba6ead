/*
 * Fills a list_items row for each BookInfo in mList and picks which fields to show by mTag. 馆藏
 * shows location, status, and call number with number. 借阅 shows title, author, publisher info,
 * status and call number. 收藏 shows title, author, publisher info and call number.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cx.api.BookInfo;
import com.cx.xmulib.R;

public class StoreAdapter extends ArrayListAdapter<BookInfo>{
	

	public StoreAdapter(Activity context, String Tag) {
		super(context, Tag);
		
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
		
		// Every call inflates a new row, so the visibility changes below never carry over to
		// another book.
		View view = LayoutInflater.from(mContext)
				.inflate(R.layout.list_items, null);
		
        TextView tv1=(TextView) view.findViewById(R.id.ItemTitle1);
        TextView tv2=(TextView) view.findViewById(R.id.ItemTitle2);
        TextView tv3=(TextView) view.findViewById(R.id.ItemTitle3);
        TextView tv4=(TextView) view.findViewById(R.id.ItemTitle4);
        TextView tv5=(TextView) view.findViewById(R.id.ItemTitle5);
        
    	BookInfo user = mList.get(position);
      // Each branch catches any exception from the getters or setters and only prints its stack
      // trace, which leaves the row partly filled. An unmatched tag returns the row with the
      // layout's own texts.
      if(mTag.equals("馆藏")){
    	try{
    	tv1.setText(user.getStoreLocaShow()); 
    	tv2.setText(user.getBookStatus()); 
    	tv3.setText(user.getBookIndex()+";"+user.getBookNumber());  
    	tv4.setVisibility(View.GONE);  
    	tv5.setVisibility(View.GONE);
       
    	
	    	
    	}catch(Exception e){
	    	
	    	e.printStackTrace();
	    	
	    	}
	   }
      if(mTag.equals("借阅")){
        	try{
        	tv1.setText(user.getTitle()); 
        	tv2.setText(user.getAuthor()); 
        	tv3.setText(user.getPublishInfo());
        	tv4.setText(user.getBookStatus());  
        	tv5.setText(user.getBookIndex());
           
        	    	
        	}catch(Exception e){
    	    	
    	    	e.printStackTrace();
    	    	
    	    	}
      }
      
      if(mTag.equals("收藏")){
      	try{
      	tv1.setText(user.getTitle()); 
      	tv2.setText(user.getAuthor()); 
      	tv3.setText(user.getPublishInfo());
      	tv4.setText(user.getBookIndex());  
      	tv5.setVisibility(View.GONE);
         
      	    	
      	}catch(Exception e){
  	    	
  	    	e.printStackTrace();
  	    	
  	    	}
    }
      
	   return view;	   
	}

}
