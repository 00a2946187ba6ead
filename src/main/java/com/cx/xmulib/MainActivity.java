/*
 * Builds the main screen: a grouped menu whose row positions pick a page, and a content area that
 * each page fills when its init runs. onCreate reads the version code, starts the background
 * worker with a handler bound to this activity, shows the search page and queues an update check.
 * The worker is stopped on destroy or on exit from the options menu. Logout and the about dialog
 * can be reached from both the menu list and the options menu. The public static fields are read
 * by pages, the worker and its handler.
 */
package com.cx.xmulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.adapter.GroupListAdapter;
import com.cx.constant.ConstantValues;
import com.cx.http.HttpSingleton;
import com.cx.http.MyThread;
import com.cx.ui.ContentCollectionView;
import com.cx.ui.ContentLectureView;
import com.cx.ui.ContentView00;
import com.cx.ui.ContentView01;
import com.cx.ui.ContentView02;
import com.cx.ui.ContentView03;
import com.cx.ui.ContentView04;
import com.cx.util.CommomHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The start: a menu of the pages on the left, and ll_content, where every page puts itself. The
 * static members are shared with the pages, the worker and its handler.
 */
public class MainActivity extends Activity {

	public static boolean isloginOK = false;
	public static HttpSingleton httpTest;
	public static int versionCode;
	public static LinearLayout ll_content;
	public static MyThread myBackgroundWork;
	public static TextView tv_title;
	/**
	 * Set in onCreate so that showNotifyDialog, which is static, can build its dialog on the most
	 * recently created activity.
	 */
	private static Activity mContext;

	// 菜单项，序号与ConstantValues一致，0、4、9为分组标题
	private static final String[] menuItems = { "公共服务", "馆藏检索", "我的收藏", "讲座信息",
			"我的图书馆", "提醒信息", "我的借阅", "我的预约", "我的委托", "其他", "注销登录", "关于" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mContext = this;
		// If either call fails, the error is only printed: versionCode stays 0 and httpTest keeps
		// whatever value it had before.
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			httpTest = HttpSingleton.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_title = (TextView) findViewById(R.id.title);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		ListView lv_set = (ListView) findViewById(R.id.lv_set);
		// The full array gives the rows, and the three entries named by the module constants are
		// the rows shown as group titles; each array position is also the position handed to
		// openPage.
		lv_set.setAdapter(new GroupListAdapter(this, Arrays.asList(menuItems),
				Arrays.asList(menuItems[ConstantValues.MODUL_COMMON],
						menuItems[ConstantValues.MODUL_INLINE], menuItems[ConstantValues.MODUL_OTHER])));
		lv_set.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(position);
			}
		});

		// The update check is not run here; it is queued on the worker as a map whose operation
		// key names the job.
		myBackgroundWork = new MyThread(new CommomHandler(this));
		myBackgroundWork.Start();
		new ContentView00(this).init();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("operation", MyThread.CHECK_UPDATE);
		myBackgroundWork.addOperation(map);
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
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		myBackgroundWork.Stop();
	}

	private void openPage(int position) {
		// Positions without a case, the group titles among them, fall to default and do nothing.
		switch (position) {
		case ConstantValues.BOOK_QUERY:
			new ContentView00(this).init();
			break;
		case ConstantValues.BOOK_COLLECT:
			new ContentCollectionView(this).init();
			break;
		case ConstantValues.LECTURE_QUERY:
			new ContentLectureView(this).init();
			break;
		case ConstantValues.MY_TIPS:
			new ContentView01(this).init();
			break;
		case ConstantValues.MY_BORROW:
			new ContentView02(this).init();
			break;
		case ConstantValues.MY_BKPREP:
			new ContentView03(this).init();
			break;
		case ConstantValues.MY_BKWEITUO:
			new ContentView04(this).init();
			break;
		case ConstantValues.LOGOUT:
			logout();
			break;
		case ConstantValues.ABOUT:
			showAbout();
			break;
		default:
			break;
		}
	}

	private void logout() {
		// The title goes back to the app name because reader pages may have put the reader's name
		// there.
		httpTest.logoutMylib();
		tv_title.setText(R.string.app_name);
		Toast.makeText(this, "已注销登录", Toast.LENGTH_SHORT).show();
	}

	private void showAbout() {
		new AlertDialog.Builder(this).setTitle(R.string.menu_about)
				.setMessage(R.string.app_about).setPositiveButton("确定", null).show();
	}

	/**
	 * notifyInfos holds the title at 0 and the message at 1; the dialog is built on mContext, so a
	 * MainActivity must have been created first.
	 */
	public static void showNotifyDialog(String[] notifyInfos) {
		new AlertDialog.Builder(mContext).setTitle(notifyInfos[0])
				.setMessage(notifyInfos[1]).setPositiveButton("确定", null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_login:
			startActivity(new Intent(this, LoginActivity.class));
			return true;
		case R.id.menu_about:
			showAbout();
			return true;
		case R.id.menu_logout:
			logout();
			return true;
		case R.id.menu_exit:
			myBackgroundWork.Stop();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
