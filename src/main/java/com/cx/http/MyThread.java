/*
 * Runs one background worker that takes queued request maps in arrival order, each holding an
 * Integer under "operation" and an optional "params" value, and passes each code to a method that
 * makes the network call through MainActivity.httpTest or ContentLectureView.lectureHttp. Each
 * method reports its outcome by sending a FINISH_ or ERROR_ message code to the Handler given at
 * construction, with any result such as HTML, a book list or a flag in msg.obj. Callers queue work
 * with addOperation and call Start once. Stop clears the flag, and the loop exits after its
 * current request or sleep.
 */
package com.cx.http;

import android.os.Handler;
import android.os.Message;

import com.cx.api.BookInfo;
import com.cx.ui.ContentLectureView;
import com.cx.xmulib.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MyThread {
	/**
	 * Loop guard read by the worker thread and written by Start and Stop from other threads. It is
	 * volatile so the change is seen and the loop ends at its next check.
	 */
	private volatile boolean enable = false;
	private Thread myThread;
	/**
	 * Pending requests, oldest at index 0. Both constructors wrap it in a synchronized list
	 * because callers add from other threads while the worker reads and removes.
	 */
	private List<HashMap<String, Object> > operations = null;
	private ArrayList<Integer> operationNames = new ArrayList<Integer>();
	private Handler myHandler;
	/**
	 * Operation codes go under the "operation" key of a queued map and select a branch in
	 * RequestRunnable.run. The *_MESSAGE codes below are the Message.what values sent back. The
	 * two sets share numbers (LOGIN_OPRA and START_LOGIN_MESSAGE are both 1), so a Handler must
	 * compare only against message codes.
	 */
	public static final int CHECK_MYBORROW_OPRA = 0xa;
	public static final int CHECK_MYPREP_OPRA = 0xc;
	public static final int CHECK_MYWEITUO_OPRA = 0xe;
	public static final int CHECK_UPDATE=0x11;
	public static final int CANCEL_LOGIN_OPRA = 0x0;
	
	/**
	 * Reader-info path fetched by getUserTips through the logged-in HTTP helper.
	 */
	private String url_mInfo = "/reader/redr_info.php";
	/**
	 * Borrow-list path fetched by getMyBookList.
	 */
	public static final String url_resultBook_lst  = "/reader/book_lst.php";
	public static final int CANCEL_PREPMANAGE_OPRA = 0xd;
	public static final int CANCEL_WEITUOMANAGE_OPRA = 0xf;
	public static final int DO_RENEW_OPRA = 0xb;
	public static final int DO_PREP_OPRA = 0x7;
	public static final int DO_WEITUO_OPRA = 0x9;
	public static final int LOAD_LECTURE_OPRA = 0x12;
	public static final int LOGIN_OPRA = 0x1;
	public static final int LOGIN_OPRA2 = 0x10;
	public static final int QUERY_MORE_OPRA = 0x3;
	public static final int QUERY_OPRA = 0x2;
	public static final int SHOWBOOKPREP_OPRA = 0x6;
	public static final int SHOWBOOKSTORE_OPRA = 0x5;
	public static final int SHOWBOOKWEITUO_OPRA = 0x8;
	public static final int SHOW_MLIB_OPRA = 0x4;
	public static final int START_LOGIN_MESSAGE = 0x1;
	public static final int CANCEL_LOGIN_MESSAGE = 0x4;
	public static final int ERROR_MYBORROW_MESSAGE = 0x8;
	public static final int ERROR_RENEW_MESSAGE = 0xa;
	public static final int ERROR_CANCELMYPREP_MESSAGE = 0x10;
	public static final int ERROR_MLIBTIPS_MESSAGE = 0x6;
	public static final int FINISH_MYWEITUO_MESSAGE = 0x11;
	public static final int ERROR_MYWEITUO_MESSAGE = 0x12;
	public static final int FINISH_LOGIN_MESSAGE = 0x2;
	public static final int ERROR_LOGIN_MESSAGE = 0x3;
	public static final int FINISH_MLIBTIPS_MESSAGE = 0x5;
	public static final int FINISH_MYBORROW_MESSAGE = 0x7;
	public static final int FINISH_RENEW_MESSAGE = 0x9;
	public static final int FINISH_MYPREP_MESSAGE = 0xd;
	public static final int FINISH_CANCELMYPREP_MESSAGE = 0xf;
	public static final int ERROR_MYPREP_MESSAGE = 0xe;
	public static final int ERROR_CANCELMYWEITUO_MESSAGE = 0x14;
	public static final int FINISH_CANCELMYWEITUO_MESSAGE = 0x13;
	public static final int FINISH_QUERY_MESSAGE = 0x15;
	public static final int ERROR_QUERY_MESSAGE = 0x16;
	public static final int FINISH_QUERYMORE_MESSAGE = 0x17;
	public static final int ERROR_QUERYMORE_MESSAGE = 0x18;
	public static final int FINISH_OPRA2_MESSAGE = 0x19;
	public static final int ERROR_OPRA2_MESSAGE = 0x1a;
	public static final int ERROR_OPRA_MESSAGE = 0x1c;
	public static final int FINISH_OPRA_MESSAGE = 0x1b;
	public static final int NEED_UPDATE_MESSAGE = 0x1d;
	public static final int NEED_NOTIFY_MESSAGE =0X1E;
	public static final int ERROR_LECTURE_MESSAGE = 0xB;
	public static final int FINISH_LECTURE_MESSAGE = 0xC;
	/**
	 * Creates the worker thread but does not start it; it runs only after Start.
	 */
	public MyThread(){
		operations=Collections.synchronizedList(new ArrayList<HashMap<String, Object> >());
		myThread=new Thread(new RequestRunnable());
	}
	public MyThread(Handler myHandler){
		operations=Collections.synchronizedList(new ArrayList<HashMap<String, Object> >());
		myThread=new Thread(new RequestRunnable());
		this.myHandler=myHandler;
	}
	/**
	 * A Thread can be started only once, so a second Start on the same instance throws
	 * IllegalThreadStateException.
	 */
	public void Start(){
		this.enable = true;
		this.myThread.start();
	}
	
	/**
	 * Only clears the flag. A request already in progress runs to completion, and the thread is
	 * not interrupted.
	 */
	public void Stop(){
		this.enable=false;
	}
	
	//依次处理队列中的操作，队列为空时休眠
	private class RequestRunnable implements Runnable{
		public void run() {
			
			while (MyThread.this.enable){
				int CurrerntOperation;
				if(MyThread.this.operations.size() > 0){
					
					// Reads the head without removing it, so entries added during this request
					// queue up behind it. The "operation" value must be an Integer for this cast.
					CurrerntOperation=(Integer) MyThread.this.operations.get(0).get("operation");
					
					// A code with no case here, such as LOGIN_OPRA or CANCEL_LOGIN_OPRA, matches
					// nothing, and its entry is removed below without any message being sent.
					switch (CurrerntOperation) {
					// Only this branch catches exceptions itself, because checkForUpdate declares
					// them. The other methods catch their own and report them as ERROR_ messages.
					case CHECK_UPDATE:
						try {
							checkForUpdate();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case LOAD_LECTURE_OPRA:
						String urllecture=(String) MyThread.this.operations.get(0).get("params");
						getLectureData(urllecture);
						break;
					case CHECK_MYBORROW_OPRA:
						getMyBookList();
						break;
					case CHECK_MYPREP_OPRA:
						getMyPrepBook();
						break;
					case CHECK_MYWEITUO_OPRA:
						getMyWeituoBook();
						break;
					case DO_PREP_OPRA:
						// For booking, renewal and cancellation codes, "params" must be a
						// BookInfo. For login and query codes it must be a String[], and for page
						// codes a String path.
						BookInfo prepbook=(BookInfo) MyThread.this.operations.get(0).get("params");
						doBookPrep(prepbook);
						break;
					case CANCEL_PREPMANAGE_OPRA:
						BookInfo pbook=(BookInfo) MyThread.this.operations.get(0).get("params");
						cancelPrepBook(pbook);
						break;
					case DO_RENEW_OPRA:
						BookInfo sbook=(BookInfo) MyThread.this.operations.get(0).get("params");
						doRenew(sbook);
						break;	
					case DO_WEITUO_OPRA:
						BookInfo weituobook=(BookInfo) MyThread.this.operations.get(0).get("params");
						doBookWeituo(weituobook);
						break;
					case CANCEL_WEITUOMANAGE_OPRA:
						BookInfo wbook=(BookInfo) MyThread.this.operations.get(0).get("params");
						cancelWeituoBook(wbook);
						break;	
					case LOGIN_OPRA2:
						String[] p_login=(String[]) MyThread.this.operations.get(0).get("params");
						login(p_login);
						break;
					case QUERY_OPRA:
						String[] queryParams=(String[]) MyThread.this.operations.get(0).get("params");
						getQuery(queryParams);
						break;
					case QUERY_MORE_OPRA:
						String[] queryMoreParams=(String[]) MyThread.this.operations.get(0).get("params");
						getQueryMore(queryMoreParams);
						break;
					case SHOW_MLIB_OPRA:
						getUserTips();
						break;
					case SHOWBOOKSTORE_OPRA:
						String url=(String) MyThread.this.operations.get(0).get("params");
						getBookStoreInfo(url);
						break;
					// All three SHOWBOOK codes call getBookStoreInfo, so the Handler gets
					// FINISH_OPRA_MESSAGE for each and cannot tell them apart by code.
					case SHOWBOOKPREP_OPRA:
						String urlprep=(String) MyThread.this.operations.get(0).get("params");
						getBookStoreInfo(urlprep);
						break;
					case SHOWBOOKWEITUO_OPRA:
						String urlweituo=(String) MyThread.this.operations.get(0).get("params");
						getBookStoreInfo(urlweituo);
						break;	
					}
					// The entry is removed only after its method returns, so index 0 stays the
					// request being worked on for the whole dispatch.
					MyThread.this.operations.remove(0);					
					
				}else{
					try {
						// With an empty queue the worker polls every 200 ms, which bounds the
						// delay before newly added work starts.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	/**
	 * The worker runs entries in insertion order, one at a time.
	 */
	public void addOperation(HashMap<String, Object> OperationName ){
		operations.add(OperationName);
	}
	
	public void addOperation(Integer OperationName ){
		operationNames.add(OperationName);
	}
	
	
	
	//查询
	public void getQuery(String[] params){
		// When the logout flag is set, the shared MainActivity.httpTest is replaced with
		// HttpSingleton.getInstance() before querying. A failure there is only printed, and the
		// query still runs.
		if(HttpSingleton.islogoutFlag){
			try {
				MainActivity.httpTest=HttpSingleton.getInstance();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		
		try {
			// params needs at least three strings, passed by position to httpQuery. With fewer,
			// the array access throws, and the catch turns it into ERROR_QUERY_MESSAGE.
			ArrayList<BookInfo> lsitems=MainActivity.httpTest.httpQuery(params[0],params[1],params[2]);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_QUERY_MESSAGE;
			msg.obj = lsitems;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			msg.what = ERROR_QUERY_MESSAGE;
			// The error reply carries HttpSingleton.getErrorTips() so the UI can show a reason.
			msg.obj = HttpSingleton.getErrorTips();
			myHandler.sendMessage(msg);
		}
	}
	//更新检测
	public void checkForUpdate() throws Exception{
		// The update page location can be overridden with the xmulib.update system property.
		String strPath = System.getProperty("xmulib.update", "https://updates.example/item/50814a39c9c3c2129dc65ee4");
		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		byte[] buff=new byte[1024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Reads the whole body in 1 KB chunks until read returns -1, then decodes it as UTF-8 in
		// one step so multi-byte characters split across chunks decode correctly.
		while(true)
		{
			int len=is.read(buff);
			if(len==-1)
				break;
			outputStream.write(buff,0,len);
		}
		is.close();
		buff=outputStream.toByteArray();
		String html=new String(buff,"UTF-8");
		manageUpdate(html);
	}
	private void manageUpdate(String html) throws Exception {
		// Expects an element with id "content" whose p children are fields by position: 1 is the
		// version, 2 the notify flag, 3 the update text, 4 the update URL, 5 the notice title and
		// 6 the notice body. A missing element, too few p tags or a non-numeric version throws
		// back to the caller.
		Document document = Jsoup.parse(html);
		
		Element content = document.getElementById("content");
		String version =  content.select("p").get(1).text().trim();
		int versionCodeNew=Integer.valueOf(version);
		String willNotify= content.select("p").get(2).text().trim();
		String updateUrl,updateInfo,notifyTitle,notifyInfo;
		// A newer version takes precedence. For example, a local versionCode of 5 and a page
		// version of 6 send NEED_UPDATE_MESSAGE with {text, url}. With a page version of 5 and
		// flag "0", NEED_NOTIFY_MESSAGE is sent with {title, body}. In any other case nothing is
		// sent.
		if(MainActivity.versionCode<versionCodeNew){
			updateUrl= content.select("p").get(4).text().trim();
			updateInfo= content.select("p").get(3).text().trim();
			String[] updateInfos={updateInfo,updateUrl};
			Message msg = myHandler.obtainMessage();
			msg.what = NEED_UPDATE_MESSAGE;
			msg.obj=updateInfos;
			myHandler.sendMessage(msg);
		}else if(willNotify.equals("0")){
			notifyTitle=content.select("p").get(5).text().trim();
			notifyInfo= content.select("p").get(6).text().trim();
			String[] noInfo={notifyTitle,notifyInfo};
			Message msg = myHandler.obtainMessage();
			msg.what = NEED_NOTIFY_MESSAGE;
			msg.obj = noInfo;
			myHandler.sendMessage(msg);
		}
		
	}
	//查询更多
	public void getQueryMore(String[] params){
		if(HttpSingleton.islogoutFlag){
			try {
				MainActivity.httpTest=HttpSingleton.getInstance();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		try {
			// Runs the same query as getQuery, but drops the first returned item before sending. A
			// result of n items arrives as n-1, and an empty result stays empty.
			ArrayList<BookInfo> lsitems=MainActivity.httpTest.httpQuery(params[0],params[1],params[2]);
			if(lsitems.size()>0)
				lsitems.remove(0);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_QUERYMORE_MESSAGE;
			msg.obj = lsitems;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			msg.what = ERROR_QUERYMORE_MESSAGE;
			msg.obj = HttpSingleton.getErrorTips();
			myHandler.sendMessage(msg);
		}
	}
	//预借
	public void doBookPrep(BookInfo prepbook){
		try {
			// A false return and an exception both give ERROR_OPRA2_MESSAGE, so the Handler cannot
			// tell a refusal from a network failure.
			boolean isOk=MainActivity.httpTest.setBookPredetermined(prepbook);
			if(isOk)
				myHandler.sendEmptyMessage(FINISH_OPRA2_MESSAGE);
			else
				myHandler.sendEmptyMessage(ERROR_OPRA2_MESSAGE);
		} catch (Exception e) {
			myHandler.sendEmptyMessage(ERROR_OPRA2_MESSAGE);
		}
	}
	//委托
	public void doBookWeituo(BookInfo weituobook){
		try {
			// Uses the same FINISH_OPRA2 and ERROR_OPRA2 codes as doBookPrep, so the Handler knows
			// which request it made only from its own state.
			boolean isOK=MainActivity.httpTest.setBookRelegate(weituobook);
			
			if(isOK)
				myHandler.sendEmptyMessage(FINISH_OPRA2_MESSAGE);
			else
				myHandler.sendEmptyMessage(ERROR_OPRA2_MESSAGE);
		
		} catch (Exception e) {
			myHandler.sendEmptyMessage(ERROR_OPRA2_MESSAGE);
			e.printStackTrace();
		}
		
	}
	
	//获取更多信息
	public void getBookStoreInfo(String url){
		try {
			// The path is passed unchanged to getHtmlInfo. Raw HTML goes to the Handler, and
			// parsing is left to the receiver.
			String htm=MainActivity.httpTest.getHtmlInfo(url);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_OPRA_MESSAGE;
			msg.obj = htm;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			myHandler.sendEmptyMessage(ERROR_OPRA_MESSAGE);
			
		}
	}
	//加载课堂
	public void getLectureData(String url){
		// Creates the shared Mylecture client on first use and reuses it after that. The url is a
		// path that client appends to its host.
		if(ContentLectureView.lectureHttp==null)
			ContentLectureView.lectureHttp= new Mylecture();
		try {
			String html1=ContentLectureView.lectureHttp.getHtmlInfo(url);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_LECTURE_MESSAGE;
			msg.obj = html1;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			myHandler.sendEmptyMessage(ERROR_LECTURE_MESSAGE);
		}
	}
	//获取借阅列表信息
	public void getMyBookList(){
		// While the logout flag is set, or before login has succeeded, this sends nothing at all,
		// not even an error, so the Handler may get no reply to this request.
		if(HttpSingleton.islogoutFlag){}
		else{
			if(MainActivity.isloginOK){
				String htm=null;
				try {
					htm=MainActivity.httpTest.getHtmlInfo(url_resultBook_lst);
					Message msg = myHandler.obtainMessage();
					msg.what = FINISH_MYBORROW_MESSAGE;
					msg.obj = htm;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					myHandler.sendEmptyMessage(ERROR_MYBORROW_MESSAGE);
				}
			}
		}
	}
	//续借
	public void doRenew(BookInfo sbook){
		String reslut=null;
		try {
			// The String returned by renewBook is passed through unchanged as the
			// FINISH_RENEW_MESSAGE payload.
			reslut=MainActivity.httpTest.renewBook(sbook);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_RENEW_MESSAGE;
			msg.obj = reslut;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(ERROR_RENEW_MESSAGE);
		}
	}
	/**
	 * Same guard as getMyBookList: no message at all while logged out or not yet logged in.
	 */
	public void getUserTips(){
		if(HttpSingleton.islogoutFlag){}
		else{
			if(MainActivity.isloginOK){
				String htm=null;
				try {
					htm=MainActivity.httpTest.getHtmlInfo(url_mInfo);
					Message msg = myHandler.obtainMessage();
					msg.what = FINISH_MLIBTIPS_MESSAGE;
					msg.obj = htm;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(ERROR_MLIBTIPS_MESSAGE);
				}
			}
		}
	}
	
	//登录
	public void login(String[] loginParams){
		// START_LOGIN_MESSAGE goes out before the request. Afterwards FINISH_LOGIN_MESSAGE carries
		// getLoginInfo's Boolean, so a rejected login still arrives as FINISH with false; only an
		// exception gives ERROR_LOGIN_MESSAGE.
		myHandler.sendEmptyMessage(START_LOGIN_MESSAGE);
		try {
			MainActivity.httpTest.httpLogin(loginParams[0],loginParams[1]);
			Boolean islogin=MainActivity.httpTest.getLoginInfo();
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_LOGIN_MESSAGE;
			msg.obj = islogin;
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(ERROR_LOGIN_MESSAGE);
		}
	}
	
	//预约管理
	public void getMyPrepBook(){
		// Same guard and reply pattern as getMyBookList, using HttpSingleton's booking-list path.
		if(HttpSingleton.islogoutFlag){}
		else{
			if(MainActivity.isloginOK){
				String html=null;
				try {
					html=MainActivity.httpTest.getHtmlInfo(HttpSingleton.url_resultBook_preg);
					Message msg = myHandler.obtainMessage();
					msg.what = FINISH_MYPREP_MESSAGE;
					msg.obj = html;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(ERROR_MYPREP_MESSAGE);
				}
			}
		}
	}
	//取消预约
	public void cancelPrepBook(BookInfo thebook){
		Boolean isok = false;
		try {
			isok=MainActivity.httpTest.cancelBookPredetermined(thebook);
			if(isok){
				Message msg = myHandler.obtainMessage();
				msg.what = FINISH_CANCELMYPREP_MESSAGE;
				
				// The id is sent as an int so the Handler can find the cancelled entry. A
				// non-numeric id throws here after the cancel has already succeeded, and the catch
				// reports ERROR_CANCELMYPREP_MESSAGE.
				msg.obj = Integer.parseInt(thebook.getId());
				
				myHandler.sendMessage(msg);
			}else
				myHandler.sendEmptyMessage(ERROR_CANCELMYPREP_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(ERROR_CANCELMYPREP_MESSAGE);
		}
	}
	
	//委托管理
	public void getMyWeituoBook(){
		// Same guard and reply pattern as getMyBookList, using HttpSingleton's relegate-list path.
		if(HttpSingleton.islogoutFlag){}
		else{
			
			if(MainActivity.isloginOK){
				
				String html=null;
				try {
					
					html=MainActivity.httpTest.getHtmlInfo(HttpSingleton.url_resultBook_weituo);
					Message msg = myHandler.obtainMessage();
					msg.what = FINISH_MYWEITUO_MESSAGE;
					msg.obj = html;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					myHandler.sendEmptyMessage(ERROR_MYWEITUO_MESSAGE);
				}
			}
		}
	}
	//取消委托
	public void cancelWeituoBook(BookInfo wbook){
		Boolean isok = false;
		try {
			isok=MainActivity.httpTest.cancelBookRelegate(wbook);
			if(isok){
				Message msg = myHandler.obtainMessage();
				msg.what = FINISH_CANCELMYWEITUO_MESSAGE;
				
				// Same int payload as in cancelPrepBook. A non-numeric id ends in
				// ERROR_CANCELMYWEITUO_MESSAGE.
				msg.obj = Integer.parseInt(wbook.getId());
				
				myHandler.sendMessage(msg);
			}else
				myHandler.sendEmptyMessage(ERROR_CANCELMYWEITUO_MESSAGE);
		} catch (Exception e) {
			myHandler.sendEmptyMessage(ERROR_CANCELMYWEITUO_MESSAGE);
		}
	}
}
