/*
 * Fetches pages from the lecture site with one reusable commons-httpclient client and returns each
 * response body decoded as UTF-8. The static path fields are relative paths that getHtmlInfo
 * appends to url_host.
 */
package com.cx.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class Mylecture {
	public HttpClient httpClient=null;
	/**
	 * Base address, which the xmulib.lecture system property can override. getHtmlInfo puts it in
	 * front of every path.
	 */
	public String url_host=System.getProperty("xmulib.lecture", "http://lecture.xmu.edu.cn");
	public static String url_main="/ajaxs/lecture/all/main/";
	public static String url_ALL="/ajaxs/lecture/all/all/";
	public static String url_xiangan="/ajaxs/lecture/all/xiangan/";
	private String net="http://lecture.xmu.edu.cn/ajaxs/lecture/all/main/1/";
	public static String url_xiamen="/ajaxs/lecture/all/xiamen/";
	public static String url_ALL2="/ajaxs/lecture/all/all/2/";
	public Mylecture(){
		this.httpClient=new HttpClient();
		// Both the connect and the socket-read timeouts are 30000 ms, so a stalled server fails
		// after 30 seconds instead of blocking the worker indefinitely.
		this.httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
		this.httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);
	}
	public String getHtmlInfo(String url) throws Exception {
		this.httpClient.getHostConfiguration().setHost(this.url_host, 80);
		// The request URL is url_host followed by the path. For example, getHtmlInfo(url_ALL2)
		// requests the base followed by /ajaxs/lecture/all/all/2/.
		HttpMethod getMethod = new GetMethod(url_host+url);
		getMethod.getURI();
		this.httpClient.executeMethod(getMethod);
		InputStream content=getMethod.getResponseBodyAsStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer=new byte[1024];
		while(true)
		{
			// Copies the body in 1 KB chunks until end of stream, then decodes it all at once.
			int len=content.read(buffer);
			if(len==-1)
				break;
			outputStream.write(buffer,0,len);
		}
		content.close();
		buffer=outputStream.toByteArray();
		String html=new String(buffer,"UTF-8");
		// Returns the connection to the client after the body is fully read. Errors from
		// executeMethod or the read go to the caller, and MyThread.getLectureData turns them into
		// ERROR_LECTURE_MESSAGE.
		getMethod.releaseConnection();
		
		return html;
	}
}
