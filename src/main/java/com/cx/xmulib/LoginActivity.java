/*
 * Presents a login form that is pre-filled from private preferences and sends the typed
 * credentials to a MyThread worker, which reports back through LoginHandler on the main thread.
 * Tapping the login button checks the two fields, shows a progress dialog and starts a new worker
 * carrying a "login" operation map. On success the handler sets MainActivity.isloginOK, saves the
 * credentials and closes the screen. The static loginUsername and loginPassword carry the values
 * from handleLoginOpea to saveloginInfo. A header menu opens a popup list with a declaration panel
 * and a feedback screen.
 */
package com.cx.xmulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.adapter.PopListAdapter;
import com.cx.http.HttpSingleton;
import com.cx.http.MyThread;
import com.cx.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.util.HashMap;

public class LoginActivity extends Activity implements View.OnClickListener{

	private static final String NAME = "NAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String SETTING_INFOS = "SETTING_Infos";
	/**
	 * Key given to StringUtil both when the password is encrypted for storage and when it is
	 * decrypted on load, so changing it makes passwords saved earlier unreadable.
	 */
	private final static String constructKey = "KEY_PLACEHOLDER";
	private Context mContext;
	private TextView tv_content;
	private ImageView iv_guide;
	/**
	 * Static, so these views outlive the instance; findView reassigns them on every onCreate.
	 */
	private static EditText edtUsername, edtPasswd;
	private ImageView iv_more;
	private PopupWindow popupWindow;
	private ListView lv_group;
	private int kuan;
	/**
	 * Static so that the static saveloginInfo can read what handleLoginOpea last captured;
	 * saveloginInfo leaves the encrypted form in loginPassword.
	 */
	private static String loginUsername = "", loginPassword = "";
	private ProgressDialog pgDialog;
	private String[] contentString;
	private Button btLogin;
	private MyThread loginBackgroundWork;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_view);
		setTheme(R.style.pgdialog);
		mContext = this;
		// Created here so that onPause can always call Stop, even before any login tap.
		loginBackgroundWork=new MyThread(new LoginHandler(this));
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels, which sets the widths of both popups.
		kuan = wm.getDefaultDisplay().getWidth();

		findView();
		setupListener();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Halts any login in progress when the screen leaves the foreground, so no result is
		// handled in the background.
		loginBackgroundWork.Stop();
		MobclickAgent.onPause(this);
	}
	
	private void findView() {
		iv_guide = (ImageView) findViewById(R.id.iv_guide);
		tv_content = (TextView) findViewById(R.id.title_content);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_guide.setImageResource(R.drawable.icon_return);
		tv_content.setText("登录图书馆");
		
		edtPasswd=(EditText)findViewById(R.id.edt_passwd);
		edtUsername=(EditText)findViewById(R.id.edt_username);
		// Must run after both EditTexts are found, since it writes the stored values into them.
		readloginInfo(mContext);
		btLogin=(Button)findViewById(R.id.bt_login);

	}
	
	private void setupListener() {
		iv_guide.setOnClickListener(this);
		iv_more.setOnClickListener(this);
		btLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_guide:
			finish();
			break;
		case R.id.iv_more:
			showPopupWindow(v);
			break;
		case R.id.bt_login:
			handleLoginOpea();
			break;
		default:
			break;
		}
		
	}
	
	private void initPopupWindow() {
		contentString = new String[] { "声明", "反馈" };
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_pop, null);    
		lv_group = (ListView) view.findViewById(R.id.lvGroup);
		PopListAdapter groupAdapter = new PopListAdapter(this);
		groupAdapter.setList(contentString);
		lv_group.setAdapter(groupAdapter);
		// Half the screen wide; on a 720 px screen that is 360 px.
		popupWindow = new PopupWindow(view, kuan / 2,
				LayoutParams.WRAP_CONTENT);
	}
	
	private void showPopupWindow(final View parent) {
		if (popupWindow == null) {
			initPopupWindow();
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, with outside touch on, a tap outside the popup
		// dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// Offset from the anchor's left edge; with a 720 px screen and a 360 px popup this gives
		// 360 - 180 = 180.
		int xPos = wm.getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;
		popupWindow.showAsDropDown(parent, xPos, 0);
		// Set again on every show, replacing the listener from the previous show; positions follow
		// contentString's order.
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				lv_group.setItemChecked(position, true);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				switch (position) {
				case 0:
					showDeclarationView(parent);
					break;
				case 1:
					UMFeedbackService.setGoBackButtonVisible();
					UMFeedbackService.openUmengFeedbackSDK(mContext);
					break;
				default:
					break;
				}
			}

		});

	}
	
	protected void showDeclarationView(View anchor) {
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.login_tips, null);
		view.setBackgroundResource(R.drawable.v5_0_1_pop_back);
		Button bt_cancel_pop = (Button) view
				.findViewById(R.id.cancel_pop);
		// Two thirds of the screen wide, so on a 720 px screen the width is 480 and xPos is 360 -
		// 240 = 120.
		final PopupWindow pop = new PopupWindow(view, kuan * 2 / 3,
				LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int xPos = wm.getDefaultDisplay().getWidth() / 2 - pop.getWidth() / 2;
		pop.showAsDropDown(anchor, xPos, 0);
		bt_cancel_pop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
	
	/**
	 * An empty username is reported before an empty password, and neither case starts a worker.
	 */
	private void handleLoginOpea(){
		loginUsername=edtUsername.getText().toString();
		loginPassword=edtPasswd.getText().toString();
		if(loginUsername.length()==0){
			ShowToast("请先输入用户名");
		}else if (loginPassword.length()==0) {
			ShowToast("亲，您还没输入密码呢");		
		}else{
			// After a logout the shared HTTP object is fetched again from HttpSingleton; a failure
			// is only printed, and the login continues.
			if(HttpSingleton.islogoutFlag){
				try {
					MainActivity.httpTest=HttpSingleton.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reuses a dialog that is still showing rather than stacking a second one; the
			// trailing true lets the user cancel it.
			if (pgDialog == null || !pgDialog.isShowing()) {
				pgDialog = ProgressDialog.show(mContext, "", "请稍候...",
						true, true);
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			// MyThread reads the operation code under "operation" and the username and password
			// array under "params".
			map.put("operation", MyThread.LOGIN_OPRA2);
			String[] params = { loginUsername, loginPassword };
			map.put("params", params);
			// A thread starts only once: each tap gets a new worker, and the last one stops.
			loginBackgroundWork.Stop();
			loginBackgroundWork=new MyThread(new LoginHandler(this));
			loginBackgroundWork.addOperation(map);
			loginBackgroundWork.Start();
		}
	}
	
	private void readloginInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		loginUsername=settings.getString(NAME, "");
		loginPassword=settings.getString(PASSWORD, "");
		// An empty stored password is left as it is and is not passed to the decrypter.
		if(loginPassword.length()!=0){
			StringUtil decode=new StringUtil(constructKey);
			loginPassword = decode.decryptStr(loginPassword);
		}
		edtUsername.setText(loginUsername);
		edtPasswd.setText(loginPassword);
	}

	public static void saveloginInfo(Context context) {
		StringUtil encode=new StringUtil(constructKey);
		// Encrypts in place, so after this call loginPassword holds the stored form rather than
		// the typed text.
		loginPassword=encode.encryptStr(loginPassword);
		SharedPreferences settings = context.getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		settings.edit().putString(NAME, loginUsername)
				.putString(PASSWORD, loginPassword).commit();
	}
	
	private void ShowToast(String string) {
		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	}
	
	private class LoginHandler extends Handler {
		private Activity mContext;

		private LoginHandler(Activity context) {
			this.mContext = context;
		}

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MyThread.FINISH_LOGIN_MESSAGE:
				// msg.obj must be a Boolean here; the cast fails on anything else and unboxing
				// fails on null.
				MainActivity.isloginOK=(Boolean)msg.obj;
				pgDialog.dismiss();
				if (MainActivity.isloginOK) {
					// Credentials are written only after a successful login, so a failed attempt
					// keeps the last good pair.
					saveloginInfo(mContext);
					ShowToast("登录成功");
					finish();
				} else {
					ShowToast("出错了，亲~"+HttpSingleton.getErrorTips());
				}
				break;
			case MyThread.ERROR_LOGIN_MESSAGE:
				// Unlike the finish case, this branch checks isShowing first, because the user may
				// already have cancelled the dialog.
				if(pgDialog.isShowing()){
					pgDialog.dismiss();
				}
				ShowToast("登录失败");
				break;
			default:
				break;
			}
		}
	}
	

}
