/*
 * Binds BookInfo entries from mList into book_prep rows. Each row shows the call number and
 * location, a spinner filled from the book's getSpinnerSeq, and a button labelled with mTag. A
 * click on the button copies the row's spinner position into the book as its take location and
 * sets its marc number from ShowBookDetail. It then queues a map on the BookPrep or BookWeituo
 * background worker, depending on whether mTag contains 预约 or 委托.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.api.BookInfo;
import com.cx.http.MyThread;
import com.cx.xmulib.BookPrep;
import com.cx.xmulib.BookWeituo;
import com.cx.xmulib.R;
import com.cx.xmulib.ShowBookDetail;

import java.util.HashMap;

public class PrepAdapter  extends ArrayListAdapter<BookInfo> {

    /**
     * One field shared by all rows: it holds the last spinner selection made in any row. The
     * button handler reads its own row's spinner at click time.
     */
    protected int selectIndex=0; 
	public PrepAdapter(Activity context, String Tag) {
		super(context, Tag);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
		 View vi=convertView;
	        final ViewHolder holder;
	       
	        if (convertView == null) {
	            vi = LayoutInflater.from(mContext).inflate(R.layout.book_prep, null);
	            holder = new ViewHolder();
	           
	            holder.spinner = (Spinner)vi.findViewById(R.id.spinner1);
	            holder.btPreg = (Button)vi.findViewById(R.id.bt_preg);
	            holder.tvTitle = (TextView)vi.findViewById(R.id.titletext);
	           
	            vi.setTag(holder);
	        } else {
	            holder = (ViewHolder) vi.getTag();
	        }
	        final BookInfo bookShow = mList.get(position);
	        
	    	holder.tvTitle.setText(bookShow.getBookIndex()+bookShow.getStoreLocaShow());
	    	final CharSequence[] seq = bookShow.getSpinnerSeq();
	    	// A new spinner adapter is built on every bind, so a recycled row's spinner lists the
	    	// choices of the book now shown.
	    	ArrayAdapter<CharSequence> spadapter = new ArrayAdapter<CharSequence>(mContext,android.R.layout.simple_spinner_item, seq);
	    	spadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        holder.spinner.setAdapter(spadapter);
	    	
	    	holder.btPreg.setText(mTag);
	    	// The holder captured by the listener belongs to the view being bound, so the spinner
	    	// read at click time sits in the same row as the button.
	    	holder.btPreg.setTag(Integer.valueOf(position));
	    	holder.btPreg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int rowindex =(Integer) v.getTag(); 
					BookInfo bookSelect = mList.get(rowindex);
					// setTakeLoca receives the spinner index, for example 2 for the third choice,
					// and not the location text.
					bookSelect.setTakeLoca(holder.spinner.getSelectedItemPosition());
					// bkMarc_no is "marc_no=" followed by the number: the eight characters of the
					// prefix are dropped.
					bookSelect.setMarc_no(ShowBookDetail.bkMarc_no.substring(8));
	        		showToast("执行"+mTag+"!" );
	        		// The two checks are independent: a tag containing both words queues on both
	        		// workers, and a tag containing neither only shows the toast.
	        		if(mTag.contains("预约")){
	        			HashMap<String, Object> map = new HashMap<String, Object>();
	        			map.put("operation", MyThread.DO_PREP_OPRA);
	        			map.put("params", bookSelect);
	        			BookPrep.detailsBackgroundWork.addOperation(map);
	        		}
	        		if(mTag.contains("委托")){
	        			HashMap<String, Object> map = new HashMap<String, Object>();
	        			map.put("operation", MyThread.DO_WEITUO_OPRA);
	        			map.put("params", bookSelect);
	        			BookWeituo.detailsBackgroundWork.addOperation(map);
	        		}
				}
				
	    	});
	    	holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    		
	    		@Override
	    		public void onItemSelected(AdapterView<?> parent, View view,
	    				int position, long id) {

	    			selectIndex = position;
	    		}

	    		@Override
	    		public void onNothingSelected(AdapterView<?> arg0) {
	    			selectIndex =0;
	    		}
	    	});
	    	
	      return vi;
	}
	
	 private void showToast(String string) {
			Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	 }

	public class ViewHolder {
		public Button btPreg;
        public TextView tvTitle;
		public Spinner spinner;
    }

}
