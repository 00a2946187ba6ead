/*
 * Loads the list of copies that can be delegated, but only once the user is logged in: when logged
 * out, onCreate opens LoginActivity and the first later resume that finds a valid login queues
 * SHOWBOOKWEITUO_OPRA instead. hasRefreshed records whether a load has been queued, so only one
 * load is ever requested per instance. RefleshHandler resets BookWeituoList on success and calls
 * getDataFromHtmlandShow, which keeps rows whose action button is enabled and binds them to a new
 * PrepAdapter, or shows a two-line message in tv and tv2 when none qualify.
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
 * Lists the copies that can be delegated, fetched as SHOWBOOKWEITUO_OPRA. The page is parsed with
 * the same table layout as the reservation list.
 */
public class BookWeituo extends Activity{
	
	/**
	 * Delegation page path; bkMarc_no is appended directly after the '?'.
	 */
	private static String strBkWeituo="/opac/userrelegate.php?";
	
	private static TextView tv;
	/**
	 * Second line of the empty message, shown only together with tv.
	 */
	private static TextView tv2;

	private String html = "";
	/**
	 * Cleared only by onSaveInstanceState, which runs when the activity goes to the background, so
	 * the resume right after onCreate never loads.
	 */
	private Boolean isfirstResume = true;

	private static ArrayList<BookInfo> BookWeituoList;
	private ProgressDialog loginTip;
	/**
	 * True once a load has been queued; after that no resume loads again, even if the request
	 * failed.
	 */
	private boolean hasRefreshed = false;
	public static MyThread detailsBackgroundWork;
	private String tag="委托";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybklst_view);

		tv = (TextView) findViewById(R.id.tv);
		tv2 = (TextView) findViewById(R.id.tv2);

		detailsBackgroundWork = new MyThread(new RefleshHandler());
		detailsBackgroundWork.Start();

		if(HttpSingleton.islogoutFlag||!MainActivity.isloginOK){
			showLoginDialog();
			Toast.makeText(getApplicationContext(), "亲，您还没登录哦..",Toast.LENGTH_SHORT).show();
		}else{
			loginTip = ProgressDialog.show(this, "",
						"请稍候，数据加载中..", true, true);
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("operation", MyThread.SHOWBOOKWEITUO_OPRA);
			map.put("params", strBkWeituo+ShowBookDetail.bkMarc_no);
			detailsBackgroundWork.addOperation(map);
			// Marks the load as queued so the following resumes skip it.
			hasRefreshed=true;
		}

	}
	@Override  
	public void onResume() {  
		super.onResume();  
		MobclickAgent.onResume(this);
		// Retries on each resume while no load has been queued; a resume that still finds no login
		// only shows a toast.
		if (!isfirstResume&&!hasRefreshed) {
	
			if (!HttpSingleton.islogoutFlag &&MainActivity.isloginOK) {
					loginTip = ProgressDialog.show(this, "",
							"请稍候，数据加载中..", true, true);
					HashMap<String,Object> map=new HashMap<String,Object>();
					map.put("operation", MyThread.SHOWBOOKWEITUO_OPRA);
					map.put("params", strBkWeituo+ShowBookDetail.bkMarc_no);
					detailsBackgroundWork.addOperation(map);
					hasRefreshed=true;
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
	
	private void showLoginDialog() {
		Intent intent = new Intent(BookWeituo.this, LoginActivity.class);
		startActivity(intent);
	}
	public void showToast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
	}

	private class RefleshHandler extends Handler {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MyThread.FINISH_OPRA_MESSAGE:

				html = (String) msg.obj;

				// A new list for each result, so a reload starts from empty.
				BookWeituoList = new ArrayList<BookInfo>();

				loginTip.dismiss();
				getDataFromHtmlandShow(html);

				break;
			case MyThread.ERROR_OPRA_MESSAGE:
				loginTip.dismiss();
				showToast("亲，请检查网络是否可用");

				break;
			// Results of the second operation kind only raise a toast; the list stays as it is.
			case MyThread.FINISH_OPRA2_MESSAGE:
				showToast("委托成功！");
				break;
			case MyThread.ERROR_OPRA2_MESSAGE:
				showToast("亲，请检查网络是否可用");
				break;
			}
		}
	}
	private void getDataFromHtmlandShow(String html) {
		Document document=Jsoup.parse(html);
		Elements all_tr = document.select("tr");
		// The header row 0 and the last row are skipped: 6 tr elements give num 4 and rows 1 to 4
		// are read.
		int num = all_tr.size()-2;int count_prep=0;
		for (int i =1;i<=num;i++) {
		
			// Columns used: 0 bookIndex, 1 storeLocaShow, 6 the option list, 7 inputs with index 1
			// as storeLoca and index 3 as the button whose disabled attribute drops the row.
			Elements all_td = all_tr.get(i).select("td");
			String bookIndex = all_td.get(0).text().trim();
			String storeLocaShow = all_td.get(1).text().trim();
			String storeLoca = all_td.get(7).select("input").get(1).attr("value");
			storeLoca = storeLoca.trim();
			// a disabled button means this copy cannot be delegated
			boolean isPreg = all_td.get(7).select("input").get(3).hasAttr("disabled");
			if(!isPreg){
				count_prep++;
				BookInfo w = new BookInfo();
				// count is the total number of data rows read, not count_prep; id is the table row
				// index, so it can skip numbers.
				w.setCount(num+"");
				w.setId(i+"");
				w.setBookIndex(bookIndex);
				w.setStoreLoca(storeLoca);
				w.setStoreLocaShow(storeLocaShow);
				w.setPregAvail(true);
				// Parallel arrays from column 6: the shown option text and the trimmed value
				// attribute at the same index.
				int size2 = all_td.get(6).select("option").size();
				CharSequence[] myseqShow=new CharSequence[size2];
				String[] myseqEng =new String[size2];
				for (int j = 0; j < size2; j++) {
					myseqShow[j] = all_td.get(6).select("option").get(j).text();
					myseqEng[j] =all_td.get(6).select("option").get(j).attr("value").trim();
				}
				w.setSpinnerSeq(myseqShow);
				w.setTakeLocas(myseqEng);
				BookWeituoList.add(w);
			}
		}
		
		// Both text views are filled and made visible only when no row passed the button check.
		if(count_prep==0){
			tv.setText("您当前暂不能委托!");
			tv2.setText("（只有翔安校区读者才可以委托哦）");
			tv.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
		}else{
			
			findViewById(R.id.list_bg_divider).setVisibility(View.VISIBLE);
			
			// A new adapter is bound on each load rather than an existing one being updated.
			PrepAdapter bkadapater = new PrepAdapter(this, tag);
			bkadapater.setList(BookWeituoList);
			ListView bklist = (ListView) findViewById(R.id.lv_content);
			bklist.setAdapter(bkadapater);
	
		}
		
	}
	
}
