package com.cx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cx.adapter.StoreAdapter;
import com.cx.api.BookInfo;
import com.cx.http.Mylecture;
import com.cx.util.TodoDBAdapter;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;
import com.cx.xmulib.ShowBookDetail;

import java.util.ArrayList;

public class ContentCollectionView {
	private Activity mContext;
	private static ProgressBar pgBar;
	public static ProgressDialog pgDialog;
	public static Mylecture lectureHttp=null;
	private StoreAdapter bkadapater;
	/**
	 * Backs the adapter in the same order as the rows, so a click position indexes straight into
	 * it.
	 */
	private ArrayList<BookInfo> clistItems;
	private ImageView iv_more;
	public TextView tv_content;
	public ImageView iv_guide;
	private static ListView mCommonListView;
	private static ViewFlipper mCommonViewFlipper;
	private TodoDBAdapter mDBAdapter1;
	public ContentCollectionView(Activity context) {
		mContext = context;
	}
	/**
	 * Ordering matters: getDataFromBase must run before refreshView, because refreshView reads
	 * clistItems, which stays null until then.
	 */
	public void init() {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.content_lecture,null);
		LinearLayout ll_content =(LinearLayout)ll.findViewById(R.id.ll_common_content);
		iv_guide = (ImageView)ll_content.findViewById(R.id.iv_guide);
		tv_content = (TextView)ll_content.findViewById(R.id.title_content);
		iv_more = (ImageView)ll_content.findViewById(R.id.iv_more);
		// Hides the more-button but keeps its space in the header. This view never gives the
		// button a listener.
		iv_more.setVisibility(View.INVISIBLE);
		tv_content.setText("我的收藏");

		pgBar = (ProgressBar)ll_content.findViewById(R.id.pgBar);
		pgBar.setVisibility(View.INVISIBLE);

		mCommonListView = (ListView) ll_content.findViewById(R.id.lv_content);
		String tag ="收藏";
		bkadapater = new StoreAdapter(mContext,tag);
		mCommonListView.setAdapter(bkadapater);
		mCommonViewFlipper = (ViewFlipper) ll_content.findViewById(R.id.vf_common_content);
		registerListeners();
		
		// Replaces whatever the main container was showing with this screen.
		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(ll_content);	
		
		getDataFromBase();
		refreshView();

	}
	
	/**
	 * With items, pushes the list to the adapter and shows the list child. With none, it only
	 * flips to child 1; the adapter then still holds whatever list it was last given.
	 */
	private void refreshView() {
		if(clistItems.size()>0){
		    this.bkadapater.setList(clistItems);
		    bkadapater.notifyDataSetChanged();
		    mCommonViewFlipper.setDisplayedChild(0);
		}else{
			mCommonViewFlipper.setDisplayedChild(1);
		}
	}
	/**
	 * Creates a fresh list on each call, so reloading does not append duplicates, and holds the
	 * database open only while the rows are read.
	 */
	private void getDataFromBase() {
	    mDBAdapter1 = new TodoDBAdapter(mContext);
	    mDBAdapter1.open();
	    clistItems = new ArrayList<BookInfo>();
	    populateCollectItem();
	    mDBAdapter1.close();
	}
	private void populateCollectItem() {
		// Expected column order: 0 id, 1 title, 2 author, 3 publisher, 4 call number, 5 marc_no.
		Cursor toDoItemCursor = this.mDBAdapter1.getAllToDoItemCursor();
		int index=0;
		if (toDoItemCursor.moveToFirst()) {
			do {
				
             // Numbering starts at 1, so the third row titled "Java" is shown as "3.Java".
             index++;
			 int id = toDoItemCursor.getInt(0);
		     String title=toDoItemCursor.getString(1);
		     String author=toDoItemCursor.getString(2);
		     String publish=toDoItemCursor.getString(3);
		     String bookindex=toDoItemCursor.getString(4).trim();
		     String marc_no=toDoItemCursor.getString(5);
		     // After trimming, a call number of only spaces also counts as empty and gets the
		     // placeholder text.
		     if(bookindex.equals("")){
		    	 bookindex="暂缺，请轻按查看详情";
		    	 }
		     BookInfo m =new BookInfo();
		     // The id is stored as text; cancelCollectedItem parses it back with Integer.parseInt.
		     m.setId(id+"");
		     m.setTitle(index+"."+title);
		     m.setAuthor(author);
		     m.setPublishInfo(publish);
		     m.setBookIndex(bookindex);
		     m.setMarc_no(marc_no);
		     this.clistItems.add(m);
			} while (toDoItemCursor.moveToNext());
		}
		toDoItemCursor.close();	
	}
	private void registerListeners() {
		mCommonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, used as the index into clistItems.
				showBookDetails(arg2);
			}
		});
		  mCommonListView.setOnItemLongClickListener (new ListView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {	
					  // There is only one entry, so the click handler's which is 0 for it.
					  final String[] menus = { "取消收藏" };
					  new AlertDialog.Builder(mContext)
				               .setIcon(android.R.drawable.ic_menu_more)
				               .setTitle("收藏选项")
				               .setItems(menus,new DialogInterface.OnClickListener()
				                      {
				                          public void onClick(DialogInterface dialog, int which) 
				                          {
				                              switch (which)
				                              {
				                             case 0:
				                             {
				                            	// The database row is deleted before the list entry
				                            	// is removed, so position still refers to the same
				                            	// book during the delete.
				                            	BookInfo dataCollect = clistItems.get(position);	                            	
				                          	    cancelCollectedItem(mContext, dataCollect);
				                          	    clistItems.remove(position);
				                          	    bkadapater.setList(clistItems);
				                          	    bkadapater.notifyDataSetChanged();      	        
				                          	    // Once the last book is removed, refreshView flips
				                          	    // to the empty child.
				                          	    refreshView();
				                            		break;
				                            	}
				                              default:
				                            	  break;
				                              }
				                          }})
				               .show();	
					return true;
				}
			});  
	}
	
	private void showBookDetails(int position) {

		Intent intent;
        intent = new Intent(mContext, ShowBookDetail.class);
        // The detail screen receives the whole BookInfo under the key "bookitem".
        intent.putExtra("bookitem",clistItems.get(position));
		mContext.startActivity(intent);
		// Called right after startActivity so the new screen uses the slide animations.
		mContext.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_right);
	}
	private static void cancelCollectedItem(Context mContext,BookInfo dataCollect) {
		TodoDBAdapter mDBAdapter = new TodoDBAdapter(mContext);
        mDBAdapter.open();
        mDBAdapter.removeItem(Integer.parseInt(dataCollect.getId()));
        Toast.makeText(mContext, "已取消收藏该书", Toast.LENGTH_SHORT).show();
        mDBAdapter.close();
	}
}
