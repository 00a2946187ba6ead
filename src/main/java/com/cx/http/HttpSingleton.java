/*
 * Keeps one HTTP session with the library server and turns its HTML pages into BookInfo objects or
 * plain result text. getInstance creates the object and its HttpClient. httpLogin posts the
 * credentials, and because every later request goes through that same static client, the member
 * pages and the reservation, relegation and renewal calls all run under that login. httpQuery
 * stores its search terms in static fields, and getListData reads them back to build the result
 * list. logoutMylib drops both the instance and the client, so callers must get a new one from
 * getInstance before the next request.
 */
package com.cx.http;

import com.cx.api.BookInfo;
import com.cx.xmulib.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @Description 和图书馆交互产生Http Session的类，为单例模式
 * @param loginUsername
 *            登录帐号
 * @param loginPassword
 *            登录密码
 * @param loginType
 *            登录类型
 * @param strSearchType
 *            图书检索类型参数
 * @param strCheck
 *            图书检索关键字参数
 * @param queryPage
 *            图书页号参数
 * @param islogoutFlag
 *            图书馆退出标识，为True时已退出
 * @param errorInfo
 *            传递失败主要信息
 * @param url_host
 *            服务器地址
 * @param url_loginverify
 *            登陆校验服务器后台地址
 * @param url_result_logout
 *            退出登录地址
 * @param url_result
 *            登陆后结果显示页面地址
 * @param url_query
 *            检索服务
 * @param url_resultBook_lst
 *            图书列表页面地址
 * @param url_renew
 *            续借服务
 * @param url_resultBook_preg
 *            我的预约页面地址
 * @param url_requestBook_preg
 *            提起预定图书后台服务
 * @param url_cancelBook_preg
 *            取消预定图书后台服务
 * @param url_resultBook_weituo
 *            我的委托页面地址
 * @param url_cancelBook_relegate
 *            取消委托图书后台服务
 * @param url_requestBook_relegate
 *            提起委托图书后台服务
 * @param url_resultBook_shelf
 *            推荐图书页面地址
 * @param url_resultBook_store
 *            书店页面地址
 */
public class HttpSingleton {

	/**
	 * Created lazily by getInstance and set back to null by logoutMylib.
	 */
	private static HttpSingleton httpInstance = null;
	/**
	 * Reassigned by every constructor call. Sharing it is what carries the login session into
	 * later requests.
	 */
	public static HttpClient httpClient = null;

	/**
	 * Static, so these values outlive a logout; loginMylib reads them after httpLogin sets them.
	 */
	private static String loginUsername = null;
	private static String loginPassword = null;
	private static String loginType = null;

	private static String strSearchType = null;
	private static String strCheck = null;
	/**
	 * Page number of the search; httpQuery overwrites it on every call.
	 */
	private static String queryPage = "1";
	/**
	 * Set true by logoutMylib and false again only by a successful login.
	 */
	public static Boolean islogoutFlag = false;
	/**
	 * Rebuilt on every httpQuery call and filled by getListData.
	 */
	private ArrayList<BookInfo> queryblst;

	/**
	 * Set only when a login fails or a search request throws. Nothing here resets it, so it can
	 * still hold a message from an earlier failure.
	 */
	private static String errorInfo = null;
	/**
	 * Read once from the system property xmulib.library when the class loads. url_loginverify and
	 * url_query are built from it right away, so the property must be set before the class is
	 * first used.
	 */
	static String url_host = System.getProperty("xmulib.library", "https://203.0.113.10");
	static String url_loginverify = url_host + "/reader/redr_verify.php?";
	/**
	 * Paths without a host; callers prefix url_host, as getHtmlInfo does.
	 */
	static String url_result_logout = "/reader/logout.php";
	static String url_result = "/reader/redr_cust_result.php";

	static String url_query = url_host + "/opac/openlink.php";
	static String url_resultBook_lst = "/reader/book_lst.php";
	static String url_renew = "/reader/ajax_renew.php?";
	static String url_resultBook_preg = "/reader/preg.php";
	static String url_requestBook_preg = "/opac/userpreg_result.php?";
	static String url_cancelBook_preg = "/reader/ajax_preg.php?";
	static String url_resultBook_weituo = "/reader/relegate.php";
	static String url_cancelBook_relegate = "/reader/ajax_relegate.php?";
	static String url_requestBook_relegate = "/opac/userrelegate_result.php?";
	static String url_resultBook_shelf = "/reader/book_shelf.php";
	static String url_resultBook_store = "/reader/xmu_book_shelf.php";

	/**
	 * Per instance, so a new instance made after a logout starts as not logged in.
	 */
	private Boolean isloginFlag = false;

	/**
	 * Connect and read timeouts of 3000 ms make a slow server raise an exception instead of
	 * blocking indefinitely.
	 */
	private HttpSingleton() {
		httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(3000);
		httpClient.getHttpConnectionManager().getParams()
				.setSoTimeout(3000);
	}

	/**
	 * Returns an empty list when nothing matches. Otherwise element 0 holds only the total count,
	 * and each search hit follows from element 1 onward.
	 */
	public ArrayList<BookInfo> httpQuery(String strSearchType, String strCheck,
			String wPage) throws Exception {
		HttpSingleton.strSearchType = strSearchType;
		HttpSingleton.strCheck = strCheck;
		HttpSingleton.queryPage = wPage;
		queryblst = new ArrayList<BookInfo>();
		getListData();
		return queryblst;
	}

	/**
	 * Picks the login type from the username: "a@b" gives email, "00001234" gives bar_no, and
	 * "12345" gives cert_no. A null username throws a NullPointerException here.
	 */
	public void httpLogin(String username, String password) throws Exception {
		loginUsername = username;
		loginPassword = password;
		if (isEmail(loginUsername))
			loginType = "email";
		else if (loginUsername.startsWith("0000"))
			loginType = "bar_no";
		else
			loginType = "cert_no";
		loginMylib();
	}

	/**
	 * The current instance's httpClient reference becomes null, so its request methods fail after
	 * this; call getInstance again. It also clears MainActivity.isloginOK.
	 */
	public void logoutMylib() {
		httpInstance = null;
		httpClient = null;
		islogoutFlag = true;
		MainActivity.isloginOK = false;
	}

	/**
	 * The url argument is a path relative to url_host, such as url_resultBook_lst. The body is
	 * read in 1 KB chunks, decoded as UTF-8, and the connection is released after the read.
	 */
	public String getHtmlInfo(String url) throws Exception{
		HttpMethod getMethod = new GetMethod(url_host + url);
		
		httpClient.executeMethod(getMethod);
		InputStream content = getMethod.getResponseBodyAsStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = content.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		content.close();
		buffer = outputStream.toByteArray();
		String html = new String(buffer, "UTF-8");
		getMethod.releaseConnection();
		return html;
	}
	
	/**
	 * @Description 预定图书
	 * @param bookSelect
	 *            点击图书
	 * @return 请求完成后返回true
	 */
	public Boolean setBookPredetermined(BookInfo bookSelect) throws Exception {
		// Parameter names carry the book id. For example, id "3" gives preg_days3=30,
		// pregKeepDays3=3, location3, take_loca3 and callno3, while "check" carries the id itself.
		// The method returns true whenever the request completes, because the response body is
		// read but never inspected.
		HttpMethod method = new GetMethod(url_host
				+ url_requestBook_preg);
		String checkId = bookSelect.getId();
		NameValuePair param1 = new NameValuePair("marc_no",
				URIUtil.encodeQuery(bookSelect.getMarc_no()));
		NameValuePair param2 = new NameValuePair("count",
				URIUtil.encodeQuery(bookSelect.getCount()));
		NameValuePair param8 = new NameValuePair("check",
				URIUtil.encodeQuery(checkId));
		NameValuePair param3 = new NameValuePair("preg_days"+checkId,URIUtil.encodeQuery("30"));
		NameValuePair param4 = new NameValuePair("pregKeepDays"+checkId,URIUtil.encodeQuery("3"));
		NameValuePair param5 = new NameValuePair("location"+checkId,bookSelect.getStoreLoca());
		NameValuePair param6 = new NameValuePair("take_loca"+checkId,bookSelect.getTakeLoca());
		NameValuePair param7 = new NameValuePair("callno"+checkId,bookSelect.getBookIndex());		
		NameValuePair[] input = { param1, param2, param3, param4, param5, param6, param7,param8 };
		method.setQueryString(input);
		method.getURI();
		
		httpClient.executeMethod(method);
		InputStream content = method.getResponseBodyAsStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = content.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		content.close();
		buffer = outputStream.toByteArray();
		String html = new String(buffer, "UTF-8");
		method.releaseConnection();
		return true;
	}

	public boolean cancelBookPredetermined(BookInfo bookSelect)throws IOException {
		HttpMethod method = new GetMethod(url_host + url_cancelBook_preg);
		// The current epoch milliseconds are sent as "time", so every request URL differs.
		long time = (new java.util.Date()).getTime();
		NameValuePair param4 = new NameValuePair("time",URIUtil.encodeQuery(time+""));
		NameValuePair param1 = new NameValuePair("marc_no",URIUtil.encodeQuery(bookSelect.getMarc_no()));
		NameValuePair param2 = new NameValuePair("loca",bookSelect.getStoreLoca());
		NameValuePair param3 = new NameValuePair("call_no",bookSelect.getBookIndex());
		NameValuePair[] input = { param1, param2, param3,param4};
		method.setQueryString(input); 
		method.getURI();
			
		httpClient.executeMethod(method);
		int statusCode = method.getStatusCode();
        method.releaseConnection();
		// Success means HTTP status 200 only; the body is not read.
		if (statusCode == 200)
			return true;
		else
			return false;
	}
	
	/**
	 * @Description 图书委托
	 * @param bookSelect
	 *            用户所选择的图书
	 * @return Boolean 请求完成后返回true
	 */
	public boolean setBookRelegate(BookInfo bookSelect) throws IOException {
		// Same request shape as setBookPredetermined, but with keepDays3=3 and relegate_days3=10
		// for id "3". It returns true once the request completes.
		HttpMethod method = new GetMethod(url_host
				+ url_requestBook_relegate);
		String checkId = bookSelect.getId();
		NameValuePair param1 = new NameValuePair("marc_no",URIUtil.encodeQuery(bookSelect.getMarc_no()));
		NameValuePair param2 = new NameValuePair("count",URIUtil.encodeQuery(bookSelect.getCount()));
		NameValuePair param8 = new NameValuePair("check",URIUtil.encodeQuery(checkId));
		NameValuePair param3 = new NameValuePair("keepDays"+checkId,URIUtil.encodeQuery("3"));
		NameValuePair param4 = new NameValuePair("relegate_days"+checkId,URIUtil.encodeQuery("10"));
		NameValuePair param5 = new NameValuePair("location"+checkId,bookSelect.getStoreLoca());
		NameValuePair param6 = new NameValuePair("take_loca"+checkId,bookSelect.getTakeLoca());
		NameValuePair param7 = new NameValuePair("callno"+checkId,bookSelect.getBookIndex());
		NameValuePair[] input = { param1, param2, param3, param4, param5, param6, param7, param8 };
		method.setQueryString(input); 
		method.getURI();
		
		httpClient.executeMethod(method);
		InputStream content = method.getResponseBodyAsStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = content.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		content.close();
		buffer = outputStream.toByteArray();
		String html = new String(buffer, "UTF-8");
		method.releaseConnection();
		return true;
	}
	
	/**
	 * Sends only the call number and a millisecond timestamp; the result is true only on HTTP 200.
	 */
	public boolean cancelBookRelegate(BookInfo bookSelect)throws IOException {
		HttpMethod method = new GetMethod(url_host + url_cancelBook_relegate);
		long time = (new java.util.Date()).getTime();
		NameValuePair param2 = new NameValuePair("time",URIUtil.encodeQuery(time+""));
		NameValuePair param1 = new NameValuePair("call_no",bookSelect.getBookIndex());
		NameValuePair[] input = { param1, param2 };
		method.setQueryString(input); 
		method.getURI();
			
		httpClient.executeMethod(method);
		int statusCode = method.getStatusCode();
        method.releaseConnection();
		if (statusCode == 200)
			return true;
		else
			return false;
	}
	
	/**
	 * Sends the bar code from getBookNumber and the id as "check". The server's message is the
	 * joined text of every font element in the response, or an empty string if there is none.
	 */
	public String renewBook(BookInfo bookSelect) throws IOException {
		GetMethod method = new GetMethod(url_host + url_renew);
		long time = (new java.util.Date()).getTime();
		NameValuePair param3 = new NameValuePair("time",URIUtil.encodeQuery(time+""));
		NameValuePair param1 = new NameValuePair("bar_code",URIUtil.encodeQuery(bookSelect.getBookNumber()));
		NameValuePair param2 = new NameValuePair("check",URIUtil.encodeQuery(bookSelect.getId()));
		NameValuePair[] input = { param1 , param2, param3};
		method.setQueryString(input);
		method.getURI();
		
		httpClient.executeMethod(method);
		InputStream content = method.getResponseBodyAsStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = content.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		content.close();
		buffer = outputStream.toByteArray();
		String html = new String(buffer, "UTF-8");
		method.releaseConnection();
		String strResult;
		Document document = Jsoup.parse(html);
		Elements fontText = document.select("font");
		strResult = fontText.text();
		return strResult;
	}

	/**
	 * @Description 懒加载方式创建HttpSession单例
	 */
	public static HttpSingleton getInstance() throws Exception {
		// Also returns a fresh instance, with a new HttpClient, after logoutMylib has cleared the
		// old one.
		if (httpInstance == null) {
			httpInstance = new HttpSingleton();
		}
		return httpInstance;
	}

	/**
	 * @Description 获取登录错误信息
	 */
	public static String getErrorTips() {
		return errorInfo;
	}

	/**
	 * An HTTP 302 reply counts as a successful login; the follow-up GET of url_result uses the
	 * same client. Any other status keeps isloginFlag false and stores the failure text from the
	 * response page in errorInfo.
	 */
	private void loginMylib() throws Exception {
		httpClient.getHostConfiguration().setHost(url_host, 80);
		PostMethod postMethod = new PostMethod(url_loginverify);
		postMethod.setRequestBody(new NameValuePair[] {
				new NameValuePair("select", loginType),
				new NameValuePair("number", loginUsername),
				new NameValuePair("passwd", loginPassword) });
		System.out.println("With NameValuePairs:-->>> "
				+ postMethod.getURI().toString());
		// executues the method
		httpClient.executeMethod(postMethod);
		// 登录成功时服务器返回302跳转
		if (postMethod.getStatusCode() == 302) {
			postMethod.releaseConnection();
			islogoutFlag = false;
			isloginFlag = true;
			HttpMethod getMethod = new GetMethod(url_host + url_result);
			httpClient.executeMethod(getMethod);
			getMethod.releaseConnection();
		} else {
			isloginFlag = false;
			InputStream content = postMethod.getResponseBodyAsStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = content.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			content.close();
			buffer = outputStream.toByteArray();
			String htmlPost = new String(buffer, "UTF-8");
			errorInfo = getErrorInfo(htmlPost);
			postMethod.releaseConnection();
		}
	}

	/**
	 * Any username containing "@" counts as an email.
	 */
	private boolean isEmail(String username) {
		return (username.indexOf("@") != -1) ? true : false;
	}

	/**
	 * Because of "*" and matches(), an empty string returns true; "12a" returns false.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Takes the text of the page's last td element; a page with no td throws an
	 * IndexOutOfBoundsException.
	 */
	private String getErrorInfo(String html) {
		Document document = Jsoup.parse(html);
		Elements tdText = document.select("td");
		String errorInfo = tdText.get(tdText.size() - 1).text();
		return errorInfo;
	}

	/**
	 * @Description 获取图书信息
	 */
	private void getListData() throws Exception {
		// Asks for 20 hits per page, newest catalogue date first, forward matching, and all
		// document types and departments; only the keyword, search type and page vary.
		httpClient.getHostConfiguration().setHost(url_host + "/opac", 80);
		HttpMethod method = new GetMethod(url_query);

		NameValuePair param1 = new NameValuePair("historyCount",
				URIUtil.encodeQuery("1"));
		// Turns the keyword into bytes with the platform default charset and decodes them as
		// UTF-8; when the default is UTF-8, the text is unchanged.
		NameValuePair param2 = new NameValuePair("strText", new String(
				strCheck.getBytes(), "UTF-8"));
		NameValuePair param4 = new NameValuePair("strSearchType",
				URIUtil.encodeQuery(strSearchType));
		NameValuePair param5 = new NameValuePair("match_flag",
				URIUtil.encodeQuery("forward"));
		NameValuePair param3 = new NameValuePair("doctype",
				URIUtil.encodeQuery("ALL"));
		NameValuePair param6 = new NameValuePair("displaypg",
				URIUtil.encodeQuery("20"));
		NameValuePair param7 = new NameValuePair("sort",
				URIUtil.encodeQuery("CATA_DATE"));
		NameValuePair param8 = new NameValuePair("orderby",
				URIUtil.encodeQuery("desc"));
		NameValuePair param9 = new NameValuePair("showmode",
				URIUtil.encodeQuery("list"));
		NameValuePair param10 = new NameValuePair("dept",
				URIUtil.encodeQuery("ALL"));
		NameValuePair param11 = new NameValuePair("page",
				URIUtil.encodeQuery(queryPage));
		NameValuePair[] input = { param1, param2, param3, param4, param5,
				param6, param7, param8, param9, param10, param11 };
		method.setQueryString(input);

		// A failed request is printed and recorded in errorInfo, and execution then continues to
		// the parsing below.
		try {
			httpClient.executeMethod(method);
		} catch (Exception e) {
			e.printStackTrace();
			method.releaseConnection();
			errorInfo = "网络链接超时..";
		}
		// Sets the charset before the body is read as a string, so the page is decoded as UTF-8.
		method.getParams().setContentCharset("UTF-8");
		String html = method.getResponseBodyAsString();
		method.releaseConnection();
		Document document = Jsoup.parse(html);
		Elements h3 = document.select("h3");
		Elements p = document.select("p");
		// The fifth p element is expected to hold the total hit count in its first strong tag; a
		// page with fewer p elements throws here.
		Element eResult = p.get(4);
		// One h3 per hit. Zero leaves the list empty, with no header entry.
		int numOfResult = h3.size();
		if (numOfResult > 0) {
			// Header entry: only the count is set, so callers skip index 0 when listing books.
			BookInfo w0 = new BookInfo();
			String str_totalNums = eResult.select("strong").get(0).text();
			w0.setCount(str_totalNums);
			queryblst.add(w0);

			for (int i = 0; i < numOfResult; ++i) {
				Elements booktitleArray = h3.get(i).select("a");
				Elements languageArray = h3.get(i).select("span");
				String bookTitle = booktitleArray.get(0).text();
				Attributes bookDetail = booktitleArray.get(0).attributes();
				// marc_no is the link's href without its first 9 characters.
				String bookMarc_no = bookDetail.get("href").substring(9);
				String language = languageArray.get(0).text();
				String heading = h3.get(i).text();
				// Call number: the heading text after skipping as many characters as the language
				// and title hold together, then trimmed.
				String bookIndex = heading.substring(language.length()
						+ bookTitle.length()).trim();
				// Hit i's details are in p element i+7. The span text is split on spaces: the
				// first token is the holding count and the second is the available count, so fewer
				// than two tokens throws.
				String lend = p.get(i + 7).select("span").text();
				String[] duplicates = lend.split(" ");
				String bookStore = duplicates[0];
				String bookAvailable = duplicates[1];
				// With the span text removed, the rest is split on spaces. The third token from
				// the end is the publication info, and every token before it is joined with no
				// separator to form the author. For example, tokens [A, B, P, x, y] give author
				// "AB" and publication "P".
				String[] bookFroms = p.get(i + 7).text().replaceAll(lend, "")
						.trim().trim().split(" ");
				String bookAuthor = "";
				String bookPublish = bookFroms[bookFroms.length - 3];
				for (int j = 0; j < bookFroms.length - 3; j++) {
					bookAuthor = bookAuthor + bookFroms[j];
				}
				BookInfo w = new BookInfo();
				w.setTitle(bookTitle);
				w.setAuthor(bookAuthor);
				w.setPublishInfo(bookPublish);
				w.setMarc_no(bookMarc_no);
				w.setBookIndex(bookIndex);
				// Status reads "holding; available (language)".
				w.setBookStatus(bookStore + "; " + bookAvailable + " ("
						+ language + ")");
				queryblst.add(w);
			}
		}
	}

	/**
	 * Reflects the latest loginMylib result on this instance.
	 */
	public Boolean getLoginInfo() {
		return isloginFlag;
	}
}
