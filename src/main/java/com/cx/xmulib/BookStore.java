/*
 * Loads the holdings table for the current book as soon as the screen opens, with no login check;
 * if the logout flag is set it first replaces MainActivity.httpTest with
 * HttpSingleton.getInstance(). The request goes through a MyThread worker whose result arrives at
 * RefleshHandler, which looks up tv and passes the HTML to getDataFromHtmlandShow. Parsed rows
 * fill the static BookStoreList, which showStoreList hands to the adapter that onCreate already
 * attached to the list view. The static getBookStoreInfo posts to the same handler.
 */
package com.cx.xmulib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.adapter.StoreAdapter;
import com.cx.api.BookInfo;
import com.cx.http.HttpSingleton;
import com.cx.http.MyThread;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Shows the holdings table for ShowBookDetail.bkMarc_no, fetched as SHOWBOOKSTORE_OPRA. Unlike the
 * other lists, it does not send the user to log in.
 */
public class BookStore extends Activity {

	/**
	 * Created in onCreate and only appended to afterwards.
	 */
	private static ArrayList<BookInfo> BookStoreList;
	private static TextView tv;
	private StoreAdapter sBkAdapter;
	
	private String strBkStore="/opac/ajax_item.php?";
	
	/**
	 * Static so the static getBookStoreInfo can read it; set in onCreate from strBkStore plus
	 * bkMarc_no.
	 */
	private static String urlBkStore="";
	private String html="";

	private ProgressDialog loginTip;
	private String tag="馆藏";
	private MyThread detailsBackgroundWork;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybklst_view);
		urlBkStore=strBkStore+ShowBookDetail.bkMarc_no;
		
		if(HttpSingleton.islogoutFlag){
			// A failure here is only printed; loading goes on with whatever httpTest holds.
			try {
				MainActivity.httpTest=HttpSingleton.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loginTip = ProgressDialog.show(this, "","请稍候，数据加载中..", true, true);

		ListView slist=(ListView) findViewById(R.id.lv_content);	
		// The adapter is attached before any data exists; showStoreList later supplies the list
		// and notifies it.
		sBkAdapter=new StoreAdapter(this, tag);
	
		slist.setAdapter(sBkAdapter);
		
		BookStoreList = new ArrayList<BookInfo>();
	
		// Assigned before the worker starts, so the static field is set by the time any result is
		// posted.
		refleshHandler=new RefleshHandler();
		detailsBackgroundWork=new MyThread(refleshHandler);
		detailsBackgroundWork.Start();
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("operation", MyThread.SHOWBOOKSTORE_OPRA);
		map.put("params", urlBkStore);
		detailsBackgroundWork.addOperation(map);
	}
	@Override  
	public void onResume() {  
		super.onResume();  
		MobclickAgent.onResume(this);
	} 
	@Override  
	public void onPause() {  
		super.onPause();  
		MobclickAgent.onPause(this);
		// The worker is stopped on every pause, not only on destroy, and onResume does not start
		// it again.
		detailsBackgroundWork.Stop();
		Log.e(tag, "onPause");
	}

	private void getDataFromHtmlandShow(String html) {
		Document document=Jsoup.parse(html);

		Elements all_tr = document.select("tr");
		// first row is the table header
		int num = all_tr.size()-1;

		// With 4 tr elements num is 3 and rows 1 to 3 are read; a page with only a header row
		// gives num 0, and one with no rows gives -1, and both show the empty message.
		if(num>0){
			for(int i = 1;i<=num;i++){
				// Columns used: 0 index, 1 number, 3 shown location, 4 status; column 2 is not
				// read.
				Elements all_td = all_tr.get(i).select("td");		
								
				BookInfo s=new BookInfo();
				s.setBookIndex(all_td.get(0).text().trim());
				s.setBookNumber(all_td.get(1).text().trim());
				s.setStoreLocaShow(all_td.get(3).text().trim());

				s.setBookStatus(all_td.get(4).text().trim());				
				BookStoreList.add(s);
			}
		
			showStoreList();
	
		}else{
			tv.setText("暂无该书馆藏信息");
			tv.setVisibility(View.VISIBLE);
		}
		
	}
	private void showStoreList(){
		sBkAdapter.setList(BookStoreList);
		sBkAdapter.notifyDataSetChanged();

		findViewById(R.id.list_bg_divider).setVisibility(View.VISIBLE);
		
	}
 	
	/**
	 * Static so getBookStoreInfo can post to it; it holds the handler of the most recently created
	 * instance.
	 */
	private static Handler refleshHandler;

	/**
	 * Fetches the holdings page and posts it as FINISH_OPRA_MESSAGE. Any exception is sent as
	 * ERROR_OPRA_MESSAGE instead. This depends on onCreate having set urlBkStore and refleshHandler.
	 */
	public static void getBookStoreInfo() {
		try{	
			String htm = MainActivity.httpTest.getHtmlInfo(urlBkStore);
			
			Message msg = refleshHandler.obtainMessage();
			msg.what = MyThread.FINISH_OPRA_MESSAGE;
			msg.obj = htm;
			refleshHandler.sendMessage(msg);

		}catch(Exception e){
			refleshHandler.sendEmptyMessage(MyThread.ERROR_OPRA_MESSAGE);
		}
	}
	@SuppressLint("HandlerLeak")
	private class RefleshHandler extends Handler{
		
		
		
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case MyThread.FINISH_OPRA_MESSAGE:
	
				html=(String) msg.obj;
							
				// tv is looked up here rather than in onCreate, and must be set before
				// getDataFromHtmlandShow can write the empty message to it.
				tv=(TextView) findViewById(R.id.tv);

				loginTip.dismiss();
				getDataFromHtmlandShow(html);

				break;
			case MyThread.ERROR_OPRA_MESSAGE:
				loginTip.dismiss();
				showToast("亲，请检查网络是否可用");
				
				break;

			}
		}
		
	};
	public void showToast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
	}

}
