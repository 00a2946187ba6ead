/*
 * Binds BookInfo rows from mList into the book_manage layout and reuses views through a ViewHolder
 * in the row tag. When a row's button is shown, clicking it queues a request on
 * MainActivity.myBackgroundWork. The request is a map holding an operation code from MyThread and
 * the selected BookInfo as params, and a renew request also shows a short toast. The row index is
 * kept in the button's tag, so the handler acts on the row the button was last bound to.
 */
package com.cx.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.api.BookInfo;
import com.cx.constant.ConstantValues;
import com.cx.http.MyThread;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;

import java.util.HashMap;

/**
 * mType picks the row content: BKBORROW shows borrow and due dates with a renew button, while
 * BKPREP and BKWEITUO show author, call number, dates and status, with a button only for certain
 * statuses.
 */
public class ManageAdapter  extends ArrayListAdapter<BookInfo> {

	/**
	 * getView compares mType with BKBORROW, BKPREP and BKWEITUO, and for any other value it fills
	 * in no fields.
	 */
	public ManageAdapter(Activity context, int type) {
		super(context, type);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent){
		 View vi=convertView;
	        ViewHolder holder;
	       
	        if (convertView == null) {
	            vi = LayoutInflater.from(mContext).inflate(R.layout.book_manage, null);
	            holder = new ViewHolder();
	            
	            holder.bt = (Button)vi.findViewById(R.id.bt_manage);
	           
	            holder.tvTitle = (TextView)vi.findViewById(R.id.mtv0);
	            holder.tv1=(TextView) vi.findViewById(R.id.mtv1);
	            holder.tv2=(TextView) vi.findViewById(R.id.mtv2);
	            holder.tv3=(TextView) vi.findViewById(R.id.mtv3);
	            holder.tv4=(TextView) vi.findViewById(R.id.mtv4);
	            holder.tv5=(TextView) vi.findViewById(R.id.mtv5);
	            holder.tv6=(TextView) vi.findViewById(R.id.mtv6);
	            
	           
	            vi.setTag(holder);
	        } else {
	            holder = (ViewHolder) vi.getTag();
	        }
		 // Borrow mode has only three detail lines, so tv4 to tv6 are hidden and the button gets
		 // the renew label.
		 if(mType==ConstantValues.BKBORROW){
	        	final BookInfo bookShow = mList.get(position);
	        	holder.tvTitle.setText(bookShow.getTitle());
	        	holder.tv1.setText("借阅日期："+bookShow.getBorrowDate());
	        	holder.tv2.setText("应还日期："+bookShow.getReturnDate());
	        	holder.tv3.setText("已续借量："+bookShow.getCount());
	        	holder.tv4.setVisibility(View.GONE);
	        	holder.tv5.setVisibility(View.GONE);
	        	holder.tv6.setVisibility(View.GONE);
	        	
	        	
	        	holder.bt.setText("续借");
	        	
	        	// The position is boxed into the tag and read back at click time. For example, a
	        	// button first bound at position 0 and later rebound at 7 renews mList.get(7), not
	        	// the book captured when the first listener was made.
	        	holder.bt.setTag(Integer.valueOf(position));
	        	holder.bt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int rowindex =(Integer) v.getTag(); 
						BookInfo bookSelect = mList.get(rowindex);
		        		showToast("进行续借！" );
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("operation", MyThread.DO_RENEW_OPRA);
						map.put("params", bookSelect);
						MainActivity.myBackgroundWork.addOperation(map);
					}
	        		
	        	});
	        	
	      }
	      
	      // In reservation mode a book whose status is 已到书 gets no button, and every other status
	      // gets a button that queues CANCEL_PREPMANAGE_OPRA.
	      if(mType==ConstantValues.BKPREP){
	        	final BookInfo bookShow = mList.get(position);
	        	holder.tvTitle.setText(bookShow.getTitle());
	        	holder.tv1.setText("责任者："+bookShow.getAuthor());
	        	holder.tv2.setText("索书号："+bookShow.getBookIndex());
	        	holder.tv3.setText("预约/到书："+bookShow.getBorrowDate());
	        	holder.tv4.setText("截止日期："+bookShow.getReturnDate());
	        	holder.tv5.setText("取书地："+bookShow.getTakeLoca());
	        	String status = bookShow.getBookStatus();
	        	holder.tv6.setText("状态："+status);
	        	
	        	// Visibility is set in both branches, so a recycled row never keeps the previous
	        	// book's button state.
	        	if(status.equals("已到书")){
		        	holder.bt.setVisibility(View.GONE);
	        		
	        	}else{
	        		holder.bt.setVisibility(View.VISIBLE);
	        		holder.bt.setTag(Integer.valueOf(position));
	        		holder.bt.setOnClickListener(new View.OnClickListener(){
	        			@Override
	        			public void onClick(View v) {
	        				int rowindex =(Integer) v.getTag(); 
	        				BookInfo bookSelect = mList.get(rowindex);
	        				// The queued book carries its row index as its id, written as a
	        				// decimal string, so row 3 gives "3".
	        				bookSelect.setId(rowindex+"");
	        				HashMap<String, Object> map = new HashMap<String, Object>();
	        				map.put("operation", MyThread.CANCEL_PREPMANAGE_OPRA);
	        				map.put("params", bookSelect);
	        				MainActivity.myBackgroundWork.addOperation(map);
	        				
	        				
	        			}
	        		});
	        	}
	      }
	      
	      // Entrust mode reverses the test: only the status 申请中 shows a button, which queues
	      // CANCEL_WEITUOMANAGE_OPRA. The fifth line shows the store location instead of the
	      // pickup place.
	      if(mType==ConstantValues.BKWEITUO){
	    	  
		        	final BookInfo bookShow = mList.get(position);
		        	holder.tvTitle.setText(bookShow.getTitle());
		        	holder.tv1.setText("责任者："+bookShow.getAuthor());
		        	holder.tv2.setText("索书号："+bookShow.getBookIndex());
		        	holder.tv3.setText("委托/到书："+bookShow.getBorrowDate());
		        	holder.tv4.setText("截止日期："+bookShow.getReturnDate());
		        	holder.tv5.setText("馆藏地："+bookShow.getStoreLocaShow());
		        	String status = bookShow.getBookStatus();
		        	holder.tv6.setText("状态："+status);
		        	
		        	if(status.equals("申请中")){
			        	holder.bt.setVisibility(View.VISIBLE);
			        	holder.bt.setTag(Integer.valueOf(position));
		        		holder.bt.setOnClickListener(new View.OnClickListener(){
		        			@Override
		        			public void onClick(View v) {
		        				int rowindex =(Integer) v.getTag();
		        				BookInfo bookSelect = mList.get(rowindex);
		        				bookSelect.setId(rowindex+"");
		        				HashMap<String, Object> map = new HashMap<String, Object>();
		        				map.put("operation", MyThread.CANCEL_WEITUOMANAGE_OPRA);
		        				map.put("params", bookSelect);
		        				MainActivity.myBackgroundWork.addOperation(map);
		        			}
		        		});
		        	}else{
			        	holder.bt.setVisibility(View.GONE);
			        	
		        	}
	      }
	      
	      return vi;
	}
	
	 /**
	  * Shows a short toast on the adapter's context; only the renew click calls it.
	  */
	 private void showToast(String string) {
			Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	 }

	public class ViewHolder {
		public Button bt;
        public TextView tvTitle,tv1,tv2,tv3,tv4,tv5,tv6;
    }

}
