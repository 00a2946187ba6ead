/*
 * Routes results from the MyThread background worker to the screens, on the thread whose Looper
 * this handler uses. Each msg.what selects a case that passes msg.obj on to static members of a
 * content view and may show a toast. What msg.obj holds depends on the case: an HTML String, an
 * Integer row index, an ArrayList of BookInfo or a String array. The static view fields used here
 * must already be set by each screen's init before its messages arrive. Message codes that match
 * no case are ignored.
 */
package com.cx.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.cx.api.BookInfo;
import com.cx.http.MyThread;
import com.cx.ui.ContentLectureView;
import com.cx.ui.ContentView00;
import com.cx.ui.ContentView01;
import com.cx.ui.ContentView02;
import com.cx.ui.ContentView03;
import com.cx.ui.ContentView04;
import com.cx.xmulib.MainActivity;

import java.util.ArrayList;

public class CommomHandler extends Handler {
	private Activity mContext;
	/**
	 * Holds only the latest page text until it is handed to the view in the same case.
	 */
	private String html="";

	public CommomHandler(Activity context) {
		mContext = context;
	}

	/**
	 * Overriding dispatchMessage instead of handleMessage replaces Handler's default routing, so
	 * Runnables posted to this handler are not run. Only msg.what is used.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MyThread.FINISH_MLIBTIPS_MESSAGE:
			html = (String) msg.obj;
			ContentView01.pgBar.setVisibility(View.GONE);
			ContentView01.showUserInfo(html);
			break;
		case MyThread.ERROR_MLIBTIPS_MESSAGE:
			ContentView01.pgBar.setVisibility(View.GONE);
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.FINISH_MYBORROW_MESSAGE:
			html = (String) msg.obj;
			ContentView02.showBkListView(html);
			break;
		case MyThread.ERROR_MYBORROW_MESSAGE:
			ContentView02.showErrorView();
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.FINISH_RENEW_MESSAGE:
			String renewResult = (String) msg.obj;
			// Success is found by looking for the success phrase in the reply. Any other reply is
			// shown in full after a prefix.
			if (renewResult.contains("续借成功")) {
				ShowToast("续借成功！");
			} else
				ShowToast("亲~" + renewResult);
			break;
		case MyThread.ERROR_RENEW_MESSAGE:
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.ERROR_LECTURE_MESSAGE:
			ShowToast("亲，请检查网络是否可用");
			ContentLectureView.updateListView();
			break;
		case MyThread.FINISH_LECTURE_MESSAGE:
			String lecture = (String) msg.obj;
			ContentLectureView.exactDataFromHtml(lecture);
			ContentLectureView.updateListView();
			break;
		case MyThread.FINISH_MYPREP_MESSAGE:
			html = (String) msg.obj;
			ContentView03.showBkListView(html);
			break;
		case MyThread.ERROR_MYPREP_MESSAGE:
			ContentView03.showErrorView();
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.FINISH_CANCELMYPREP_MESSAGE:
			ShowToast("预约已取消！");
			// msg.obj is the list position of the cancelled row, and remove(int) deletes by that
			// position.
			int rowindex = (Integer) msg.obj;
			ContentView03.myListItems.remove(rowindex);
			ContentView03.refreshBkList();
			break;
		case MyThread.ERROR_CANCELMYPREP_MESSAGE:
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.FINISH_MYWEITUO_MESSAGE:
			html = (String) msg.obj;
			ContentView04.showBkListView(html);
			break;
		case MyThread.ERROR_MYWEITUO_MESSAGE:
			ContentView04.showErrorView();
			ShowToast("亲，请检查网络是否可用");
			break;
		case MyThread.FINISH_CANCELMYWEITUO_MESSAGE:
			ShowToast("委托已取消！");
			int rowindex2 = (Integer) msg.obj;
			ContentView04.myListItems.remove(rowindex2);
			ContentView04.refreshBkList();
			break;
		case MyThread.ERROR_CANCELMYWEITUO_MESSAGE:
			ShowToast("亲，请检查网络是否可用");
			break;
			
		case MyThread.FINISH_QUERY_MESSAGE:
			ArrayList<BookInfo> mItems = (ArrayList<BookInfo>) msg.obj;
			//第一个book对象存的是总记录数信息
			if(mItems.size() > 0)
			{
				// The first item carries only the total hit count. At 20 hits per page, 45 hits
				// gives ceil(2.25) = 3 pages, and 0 hits gives 0. parseInt throws on a non-numeric
				// count.
				int TotalNums = Integer.parseInt(mItems.get(0).getCount());
				if(TotalNums == 0)
					ContentView00.TotalPage = 0;
				else
					ContentView00.TotalPage = (int) Math.ceil((double)TotalNums/20);
				// The count item is removed so only real books reach the list.
				mItems.remove(0);
			}
			ContentView00.pgDialog.dismiss();
			ContentView00.setupListView(mItems);
			break;
			
		case MyThread.ERROR_QUERY_MESSAGE:
			ContentView00.pgDialog.dismiss();
			String errTips = (String) msg.obj;
			ShowToast("亲，检索出错了："+errTips);
			break;
		case MyThread.FINISH_QUERYMORE_MESSAGE:
			ArrayList<BookInfo> items = (ArrayList<BookInfo>) msg.obj;
			ContentView00.setupListView(items);
			break;
		case MyThread.ERROR_QUERYMORE_MESSAGE:
			// Hides the second child of the load-more row. showPage is stepped back to undo the
			// page advance, but never below 1.
			ContentView00.llMore.getChildAt(1).setVisibility(View.GONE);
			if(ContentView00.showPage>1)
				ContentView00.showPage--;
			String errTips2 = (String) msg.obj;
			ShowToast("亲，请重试："+errTips2);
			break;
		case MyThread.NEED_UPDATE_MESSAGE:
			String[] updateInfos = (String[]) msg.obj;
			UpdateManager mUpdateManager = new UpdateManager(mContext, updateInfos);
			mUpdateManager.checkUpdateInfo();
			break;
		case MyThread.NEED_NOTIFY_MESSAGE:
			String[] notifyInfos = (String[]) msg.obj;
			MainActivity.showNotifyDialog(notifyInfos);
			break;
		}
	}

	private void ShowToast(String string) {
		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	}

}
