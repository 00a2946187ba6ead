/*
 * Builds the reservations screen from the same layout as the borrow list. When the user is logged
 * in, init shows a progress bar and queues CHECK_MYPREP_OPRA; otherwise flipper child 2 is shown.
 * showBkListView parses the returned HTML table through extractData into myListItems, one BookInfo
 * per row including the two values needed to reserve online, then shows either the list or a
 * no-data message. init must run first, since the static methods use its views and adapter.
 */
package com.cx.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cx.adapter.ManageAdapter;
import com.cx.api.BookInfo;
import com.cx.constant.ConstantValues;
import com.cx.http.MyThread;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class ContentView03 {

	public ImageView iv_guide;

	public TextView tv_content;
	public   ImageView iv_more;
	private static TextView tv;
	private static ListView mCommonListView;
	private static ViewFlipper mCommonViewFlipper;
	private static ManageAdapter myBkAdapter;
	private Activity mContext;
	public static ArrayList<BookInfo> myListItems;
	private ProgressBar pgBar;
	private static ImageView list_bg_divider;//listView背景分隔符

	public ContentView03(Activity context) {
		mContext = context;
	}

	public void init() {

		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View mybkView = mInflater.inflate(
				R.layout.content_mybklst, null);
		LinearLayout ll_bklst = (LinearLayout) mybkView.findViewById(R.id.ll_common_content);
		iv_guide = (ImageView) ll_bklst.findViewById(R.id.iv_guide);
		tv_content = (TextView) ll_bklst.findViewById(R.id.title_content);
		iv_more = (ImageView) ll_bklst.findViewById(R.id.iv_more);
		tv = (TextView) ll_bklst.findViewById(R.id.tv);
		pgBar = (ProgressBar) ll_bklst.findViewById(R.id.pgBar);
		mCommonListView = (ListView) ll_bklst.findViewById(R.id.lv_content);
		myBkAdapter = new ManageAdapter(mContext,ConstantValues.BKPREP);
		mCommonListView.setAdapter(myBkAdapter);
		list_bg_divider = (ImageView) ll_bklst.findViewById(R.id.list_bg_divider);
		mCommonViewFlipper = (ViewFlipper) ll_bklst.findViewById(R.id.vf_common_content);

		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(ll_bklst );
		// Only init empties this list; extractData appends to it on every call.
		myListItems = new ArrayList<BookInfo>();
		if(MainActivity.isloginOK) refreshMyInfoView();
		else mCommonViewFlipper.setDisplayedChild(2);
	}
	/**
	 * 从源码获取书籍信息，同时获取必要的操作键数据存放于字符串中
	 *
	 */
	private static void extractData(String mText) {
		// The first tr is the header, so rows 1 to size-1 are parsed; with one tr or none, nothing
		// is added.
		Elements trElements = Jsoup.parse(mText).select("tr");
		int num = trElements.size()-1;
		if(num > 0){
			for(int i = 1;i <= num;i++){
				// Each row needs at least eight td cells, as cells 0 to 7 are read.
				Elements temp = trElements.get(i).select("td");

				BookInfo item = new BookInfo();
				item.setBookIndex(temp.get(0).text());
				item.setTitle(temp.get(1).select("a").text().trim());
				// The author is the cell text after its first '/', untrimmed, e.g. "Title/Author"
				// gives "Author". With no '/', indexOf returns -1 and the whole cell text is kept.
				String atemp1 = temp.get(1).text();
				String atemp2 = atemp1.substring(atemp1.indexOf("/")+1);
				item.setAuthor(atemp2);
				item.setStoreLocaShow(temp.get(2).text().trim());
				// Cells are read out of order: 5 is the pickup location, 3 and 4 are the dates,
				// and 6 is the status.
				item.setTakeLoca(temp.get(5).text().trim());
				item.setBorrowDate(temp.get(3).text().trim());
				item.setReturnDate(temp.get(4).text().trim());
				item.setBookStatus(temp.get(6).text().trim());

				// 获取在线预约所需的两个参数,书号和索书号
				if(!temp.get(7).text().trim().isEmpty()){
					String mOperate = temp.get(7).select("input").attr("onclick");
					String str1 = mOperate.substring(mOperate.indexOf("(")+1, mOperate.lastIndexOf(")"));
					String []str2 = str1.split(",");
					// Takes the first and fourth onclick arguments without their quotes, e.g.
					// "f('M1','x','y','L2')" sets marc_no to "M1" and storeLoca to "L2"; fewer
					// than four arguments throws.
					String str3=str2[0].substring(1, str2[0].length()-1);
					String str4=str2[3].substring(1, str2[3].length()-1);
					item.setMarc_no(str3);
					item.setStoreLoca(str4);
				}
				myListItems.add(item);
			}
		}
	}

	private void refreshMyInfoView()
	{
		tv_content.setText("我的预约");	// 在界面上显示提示信息
		// 显示第一个ViewFlipper的布局
		mCommonViewFlipper.setDisplayedChild(0);
		// Shown here and not hidden anywhere in this class.
		pgBar.setVisibility(View.VISIBLE);

		// 交由后台执行查询
		HashMap<String,Object> mComment= new HashMap<String,Object>();
		// CHECK_MYPREP_OPRA requests the reservation list; showBkListView handles the returned page.
		mComment.put("operation", MyThread.CHECK_MYPREP_OPRA);
		MainActivity.myBackgroundWork.addOperation(mComment);
	}

	public static void showErrorView(){
		mCommonViewFlipper.setDisplayedChild(2);
	}

	public static void showBkListView(String mText) {

		extractData(mText);
		// Child 1 is shown in both branches, so either the list or the no-data text is visible.
		mCommonViewFlipper.setDisplayedChild(1);
		if(myListItems.size() > 0) {
			tv.setText("您的预约书如下：");
			tv.setVisibility(View.VISIBLE);
			list_bg_divider.setVisibility(View.VISIBLE);
			refreshBkList();
		} else{
			tv.setText("暂无您的预约信息");	// 无数据
			tv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 *书籍Listview刷新操作
	 */
	public static void refreshBkList(){	//书list显示

		// Passes the accumulated list to the adapter and redraws it.
		myBkAdapter.setList(myListItems);
		myBkAdapter.notifyDataSetChanged();
	}
}
