/*
 * Builds the delegation-list screen and fills it from a background fetch. init inflates the
 * layout, puts its content into MainActivity.ll_content and wires a ManageAdapter to the list. It
 * then queues a fetch on the shared background worker, or shows the error page if no one is logged
 * in. The handler later calls the static showBkListView or showErrorView, which read the static
 * view fields set by the most recent init, so init must run before those calls. The ViewFlipper
 * shows page 0 while the request runs, page 1 for results and page 2 on error.
 */
package com.cx.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentView04 {
	private static ViewFlipper mCommonViewFlipper;
	public ImageView iv_guide, iv_more;
	public  TextView tv_content;
	private Activity mContext;
	private static TextView tv;
	private static ListView mCommonListView;
	/**
	 * Public because the handler removes a cancelled delegation from this list by its row position
	 * before calling refreshBkList.
	 */
	public static ArrayList<BookInfo> myListItems;
	private static ManageAdapter myBkAdapter;
	private static ImageView list_bg_divider;

	public ContentView04(Activity context) {
		this.mContext = context;
	}

	public void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout listView_infos = (LinearLayout) inflater.inflate(
				R.layout.content_mybklst, null);
		LinearLayout child = (LinearLayout) listView_infos
				.findViewById(R.id.ll_common_content);
		iv_guide = (ImageView) child.findViewById(R.id.iv_guide);
		tv_content = (TextView) child.findViewById(R.id.title_content);
		iv_more = (ImageView) child.findViewById(R.id.iv_more);
		tv = (TextView) child.findViewById(R.id.tv);
		mCommonListView = (ListView) child.findViewById(R.id.lv_content);
		// BKWEITUO selects the adapter's delegation mode, so its rows use the delegation columns
		// of BookInfo.
		myBkAdapter = new ManageAdapter(mContext, ConstantValues.BKWEITUO);
		mCommonListView.setAdapter(myBkAdapter);
		list_bg_divider = (ImageView) child.findViewById(R.id.list_bg_divider);
		mCommonViewFlipper = (ViewFlipper) child
				.findViewById(R.id.vf_common_content);
		// Clears whatever screen was showing so only this content stays in the shared container.
		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(child);
		// extractData only appends to this list, so each init starts it empty.
		myListItems = new ArrayList<BookInfo>();
		// Only a logged-in user can see the delegate list.
		if (MainActivity.isloginOK) {
			refreshMyInfoView();
		} else {
			showErrorView();
		}
	}

	private void refreshMyInfoView() {
		tv_content.setText("我的委托");
		mCommonViewFlipper.setDisplayedChild(0);
		// Fetch the delegate list on the background worker; the result comes back through the Handler.
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The Handler's FINISH_MYWEITUO_MESSAGE passes the page to showBkListView, and
		// ERROR_MYWEITUO_MESSAGE calls showErrorView.
		map.put("operation", MyThread.CHECK_MYWEITUO_OPRA);
		MainActivity.myBackgroundWork.addOperation(map);
	}

	/**
	 * 解析委托列表表格，第一行为表头：
	 * <pre>
	 * <tr><th>序号</th><th>书名 </th><th>著者</th><th>典藏地</th><th>委托日期</th><th>失效日期</th><th>状态</th></tr>
	 * </pre>
	 * 
	 * @param html
	 */
	private static void extractData(String html) {
		Document doc = Jsoup.parse(html);
		Elements tr = doc.select("tr");
		// Row 0 is the header, so a table with 4 tr elements gives totalNum 3, read from indices 1
		// to 3. With zero or one tr nothing is added.
		int totalNum = tr.size() - 1;
		if (totalNum > 0) {
			for (int i = 1; i <= totalNum; i++) {
				// Each data row is read as seven td cells in header order, from index 0 to 6.
				Elements trChild = tr.get(i).select("td");
				BookInfo p = new BookInfo();
				p.setBookIndex(trChild.get(0).text());
				p.setTitle(trChild.get(1).text().trim());
				p.setAuthor(trChild.get(2).text().trim());
				p.setStoreLocaShow(trChild.get(3).text().trim());// 设置典藏地信息
				p.setBorrowDate(trChild.get(4).text().trim());// 设置委托日期
				p.setReturnDate(trChild.get(5).text().trim());// 设置失效日期
				p.setBookStatus(trChild.get(6).text().trim());// 设置委托状态
				myListItems.add(p);
			}
		}
	}

	public static void showBkListView(String html) {
		extractData(html);
		// The result page is shown even when no rows were parsed; only the message text differs.
		mCommonViewFlipper.setDisplayedChild(1);
		if (myListItems.size() > 0) {
			tv.setText("您的委托书如下：");
			tv.setVisibility(View.VISIBLE);
			// The divider is made visible only when there are rows to show under it.
			list_bg_divider.setVisibility(View.VISIBLE);
			refreshBkList();
		} else {
			tv.setText("暂无您的委托书信息");
			tv.setVisibility(View.VISIBLE);
		}
	}

	public static void showErrorView() {
		mCommonViewFlipper.setDisplayedChild(2);
	}

	public static void refreshBkList() {
		myBkAdapter.setList(myListItems);
		myBkAdapter.notifyDataSetChanged();
	}
}
