/*
 * Checks login before loading: when the user is logged out it opens LoginActivity and defers the
 * load to a later onResume, otherwise it queues a SHOWBOOKPREP_OPRA request on the MyThread worker
 * at once. The worker reports back through PRefleshHandler, which resets BookPregList and hands
 * the page HTML to getDataFromHtmlandShow. That method keeps only rows whose reserve button is
 * enabled and binds them to a new PrepAdapter, or shows a zero-count message in tv. The worker is
 * started in onCreate and stopped in onDestroy.
 */
package com.cx.xmulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.adapter.PrepAdapter;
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
 * Lists the copies of the current book that can still be reserved. The page is fetched by the
 * worker as SHOWBOOKPREP_OPRA, and PRefleshHandler parses it on the UI thread.
 */
public class BookPrep extends Activity{
	
	/**
	 * Path prefix of the reservation page; the book's bkMarc_no is appended straight after the '?'
	 * to form the request params.
	 */
	private static String strBkPrep="/opac/userpreg.php?";
	
	private static TextView tv;
	private static String html="";
	private static ArrayList<BookInfo> BookPregList;
	private ProgressDialog pgdTip;
	/**
	 * Turned false only by onSaveInstanceState, which runs when this activity goes to the
	 * background, such as while LoginActivity is on top, so the onResume right after onCreate
	 * never reloads.
	 */
	private Boolean isfirstResume=true;
	/**
	 * Set when the first load was skipped for lack of login; it stays true until a reload is
	 * actually queued, so every later resume retries.
	 */
	private boolean needtoRefresh=false;
	/**
	 * Public and static, so the worker is reachable from outside this activity instance.
	 */
	public static MyThread detailsBackgroundWork;
	private String tag="预约";

	/**
	 * Counts onResume calls, used only in the log lines.
	 */
	int i=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybklst_view);
	
		tv = (TextView) findViewById(R.id.tv);
		detailsBackgroundWork=new MyThread(new PRefleshHandler());
		detailsBackgroundWork.Start();

		if(HttpSingleton.islogoutFlag||!MainActivity.isloginOK){
				showLoginDialog();
				needtoRefresh=true;
				Toast.makeText(getApplicationContext(), "亲，您还没登录哦..", Toast.LENGTH_SHORT).show();
		}else{
			// Cancelable progress dialog; the handler dismisses it on either the finish or the
			// error message.
			pgdTip = ProgressDialog.show(this, "","请稍候，数据加载中..", true, true);
			// The worker reads the request from the keys operation and params.
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("operation", MyThread.SHOWBOOKPREP_OPRA);
			map.put("params",  strBkPrep+ShowBookDetail.bkMarc_no);
			detailsBackgroundWork.addOperation(map);
		}
			
		
	}

	@Override  
	public void onResume() {  
		super.onResume();  
		MobclickAgent.onResume(this);
		i++;
		Log.e("resume", i+"");
		// reload once after returning from the login screen
		if(!isfirstResume&&needtoRefresh){

			// needtoRefresh is cleared only here, once the login check passes; on failure it stays
			// set and the toast repeats on each resume.
			if(!HttpSingleton.islogoutFlag&&MainActivity.isloginOK){
				needtoRefresh=false;
				
				Log.e("resumeref", i+"");
				
				 pgdTip = ProgressDialog.show(this, "","请稍候，数据加载中..", true, true);
				 HashMap<String,Object> map=new HashMap<String,Object>();
				 map.put("operation", MyThread.SHOWBOOKPREP_OPRA);
					map.put("params",  strBkPrep+ShowBookDetail.bkMarc_no);
					detailsBackgroundWork.addOperation(map);
			}else{
				Toast.makeText(getApplicationContext(), "亲，登录不了吗?请返回重试..", Toast.LENGTH_SHORT).show();
			}
		}
	} 

	@Override  
	public void onPause() {  
		super.onPause();  
		MobclickAgent.onPause(this);
	} 
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the worker started in onCreate.
		detailsBackgroundWork.Stop();
		Log.e(tag, "onDestroy");
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isfirstResume=false;
	}
	private void showToast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
	}
	
	private void getDataFromHtmlandShow(String html) {
		Document document=Jsoup.parse(html);
		
		Elements all_tr = document.select("tr");
		// Skips the header row at index 0 and the last row: with 5 tr elements num is 3 and rows 1
		// to 3 are read. count_prep counts only the rows that pass the button check.
		int num = all_tr.size()-2;int count_prep=0;
		for (int i =1;i<=num;i++) {
		
			// Columns used: 0 feeds bookIndex, 1 storeLocaShow, 6 holds the option list, 7 holds
			// inputs whose index 1 gives storeLoca and whose index 3 decides availability.
			Elements all_td = all_tr.get(i).select("td");
			String bookIndex = all_td.get(0).text().trim();
			String storeLocaShow = all_td.get(1).text().trim();
			all_td.get(6).select("option").size();
			all_td.get(6).select("option").get(0).attr("value").trim();
			all_td.get(6).select("option").get(0).text().trim();
			String storeLoca = all_td.get(7).select("input").get(1).attr("value");
			storeLoca = storeLoca.trim();

			// a disabled button means this copy cannot be reserved
			boolean isPreg = all_td.get(7).select("input").get(3).hasAttr("disabled");
			if(!isPreg){
				count_prep++;
				BookInfo w = new BookInfo();
				// count is num, the number of data rows read, not count_prep; id is the row's
				// table index, so ids skip numbers where rows were dropped.
				w.setCount(num+"");
				w.setId(i+"");
				w.setBookIndex(bookIndex);
				w.setStoreLoca(storeLoca);
				w.setStoreLocaShow(storeLocaShow);
				w.setPregAvail(true);
				
				// Builds two parallel arrays from the select in column 6: the shown option text,
				// untrimmed, and the trimmed value attribute at the same index.
				int size2 = all_td.get(6).select("option").size();
				CharSequence[] myseqShow=new CharSequence[size2];
				String[] myseqEng =new String[size2];
				for (int j = 0; j < size2; j++) {
					myseqShow[j] = all_td.get(6).select("option").get(j).text();
					myseqEng[j] =all_td.get(6).select("option").get(j).attr("value").trim();
				}
				w.setSpinnerSeq(myseqShow);
				w.setTakeLocas(myseqEng);
				// Appends to the list the handler creates just before calling this method.
				BookPregList.add(w);
			}

		}
		
		if(count_prep==0){
			tv.setText("您当前可预约的数量为0，暂不能预约");
			tv.setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.list_bg_divider).setVisibility(View.VISIBLE);
			
			// A new adapter is bound on each load rather than an existing one being updated.
			PrepAdapter bkadapater = new PrepAdapter(this, tag);
			bkadapater.setList(BookPregList);
			ListView bklist = (ListView) findViewById(R.id.lv_content);
			bklist.setAdapter(bkadapater);
	
		}
		
		
	}
private class PRefleshHandler extends Handler{
		
		
		
		/**
		 * FINISH_OPRA_MESSAGE carries the page HTML in obj and ERROR_OPRA_MESSAGE means the load
		 * failed. FINISH_OPRA2_MESSAGE and ERROR_OPRA2_MESSAGE report the result of a reservation.
		 */
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case MyThread.FINISH_OPRA_MESSAGE:
	
				html=(String) msg.obj;
					
				
				// A fresh list for each finished load, so a reload does not append to earlier
				// rows.
				BookPregList = new ArrayList<BookInfo>();
	
				if(pgdTip.isShowing())pgdTip.dismiss();
				getDataFromHtmlandShow(html);
	
				break;
			case MyThread.ERROR_OPRA_MESSAGE:
				if(pgdTip.isShowing())pgdTip.dismiss();
				showToast("亲，请检查网络是否可用");
				
				break;
			// Results of the second operation kind only raise a toast; the list is not reloaded.
			case MyThread.FINISH_OPRA2_MESSAGE:
				showToast("已成功预约！");
				break;
			case MyThread.ERROR_OPRA2_MESSAGE:
				showToast("亲，请检查网络是否可用");
				break;
			}
		}
		
	};
	/**
	 * Starts LoginActivity; the reload after it returns is handled in onResume.
	 */
	private void showLoginDialog(){
		Intent intent =new Intent(BookPrep.this,LoginActivity.class);
		startActivity(intent);
	}
}
