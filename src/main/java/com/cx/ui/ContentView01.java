/*
 * Builds the personal info screen. When the user is logged in, it queues a request for the
 * reader's page; showUserInfo then parses the returned HTML into a reminder text and the user
 * name. init must run first, because the static methods use the views it stores in static fields.
 */
package com.cx.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cx.http.MyThread;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentView01 {

    public   ImageView iv_more;
	private static Activity mContext;
	public static  ProgressBar pgBar;//页面加载进度条
	public static ProgressDialog pgDialog;//页面进度对话框
	public static TextView tv_content;
	public ImageView iv_guide;
	private static ViewFlipper mViewFlipper;
	private static TextView tvMyInfo;//个人信息静态显示文本
	public ContentView01(Activity context) {
		mContext = context;
	}

	public void init() {

		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View myInfoView = mInflater.inflate(
				R.layout.content_personal, null);
		LinearLayout ll_personal = (LinearLayout) myInfoView.findViewById(R.id.ll_personal);
		iv_guide = (ImageView) ll_personal.findViewById(R.id.iv_guide);
		tv_content = (TextView) ll_personal.findViewById(R.id.title_content);
		iv_more = (ImageView) ll_personal.findViewById(R.id.iv_more);
		mViewFlipper = (ViewFlipper) ll_personal.findViewById(R.id.personViewFlipper);
		pgBar = (ProgressBar) ll_personal.findViewById(R.id.pgBar);
		tvMyInfo = (TextView) ll_personal.findViewById(R.id.tv_personalInfo);
		// Logged out: only the title text changes and flipper child 1 is shown, and nothing is
		// requested.
		if(MainActivity.isloginOK) {	// 如果已经登陆
			mViewFlipper.setDisplayedChild(0);
			refreshMyInfoView();
		}
		else{
			tv_content.setText("请先登录");
			mViewFlipper.setDisplayedChild(1);
		}
		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(ll_personal);
	}

	/**
	 * Static, so it can be called again without rebuilding the screen.
	 */
	public static void refreshMyInfoView(){
		tv_content.setText("提醒信息");
		pgBar.setVisibility(View.VISIBLE);
		HashMap<String,Object> mComment= new HashMap<String,Object>();
		mComment.put("operation", MyThread.SHOW_MLIB_OPRA);
		// SHOW_MLIB_OPRA carries no params. pgBar is shown here and is not hidden in this class.
		MainActivity.myBackgroundWork.addOperation(mComment);
	}

	/**
	 * Does nothing for an empty string. Otherwise it needs at least four links under elements of
	 * class mylib_msg and at least two TD cells, or the get calls throw IndexOutOfBoundsException.
	 */
	public static void showUserInfo(String mText){	// 解析源码并显示提醒信息和用户名
		if(!mText.equals("")){

			Document doc = Jsoup.parse(mText);
			Elements mesg = doc.getElementsByAttributeValue("class", "mylib_msg").select("a");
			String mInfo = "温馨提醒："+"\n"+mesg.get(0).text()+"\n"+mesg.get(1).text()+"\n"+mesg.get(2).text()+"\n"+mesg.get(3).text();
			Elements tData = doc.select("TD");
			String userName = tData.get(1).text();
			// Keeps the text after the first full-width colon, e.g. "Label：Name" becomes "Name".
			// With no colon, indexOf returns -1 and the whole text is kept.
			userName = userName.substring(userName.indexOf("：")+1);
			MainActivity.tv_title.setText(userName);
			tvMyInfo.setText(mInfo);
		}
	}
}
