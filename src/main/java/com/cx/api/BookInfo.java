/*
 * Holds one book as plain strings taken from the library's web pages, and can be serialized.
 * HttpSingleton reads these fields to build its reservation, relegation, cancel and renewal
 * requests. The pickup location can be set directly, or picked by index from a code array that
 * setTakeLocas must supply first. A second array of display labels is kept separately for a
 * selection list.
 */
package com.cx.api;

import java.io.Serializable;

/**
 * @Description 本类是图书代理,用于存储检索图书信息
 * @param Strings
 *            均为页面中图书显示内容
 */
public class BookInfo implements Serializable {

	/**
	 * In search results only the first, header entry sets this, to the total hit count;
	 * reservation and relegation requests also send it as "count".
	 */
	private String count;
	/**
	 * Sent as "check" and also appended to the reservation and relegation parameter names, so it
	 * must be set before those requests.
	 */
	private String id;

	private String title;
	private String author;
	/**
	 * Sent as "bar_code" by renewBook.
	 */
	private String number;
	/**
	 * Call number, sent as "callno" or "call_no" and parsed from the search heading.
	 */
	private String index;

	private String publishinfo;
	private String storeLoca;
	private String storeLocaShow;
	private String status;
	/**
	 * Starts as false rather than null, so getPregAvail returns false until a value is set.
	 */
	private Boolean isPregAvailable = false;

	private String takeLoca;
	/**
	 * Filled from the search result link and sent as "marc_no".
	 */
	private String marc;
	private String dateBorr;
	private String dateReturn;

	/**
	 * Location codes; setTakeLoca(int) reads them by position, matching the labels in myseqShow.
	 */
	private String[] myseqEng;
	private CharSequence[] myseqShow;

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

   public String getMarc_no() {
		return this.marc;
	}

    public void setMarc_no(String marc) {
		this.marc = marc;
	}
    
    public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
		
	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBookIndex() {
		return this.index;
	}

	public void setBookIndex(String index) {
		this.index = index;
	}

	public String getBookNumber() {
		return this.number;
	}

	public void setBookNumber(String number) {
		this.number = number;
	}

	public String getPublishInfo() {
		return this.publishinfo;
	}

	public void setPublishInfo(String publishinfo) {
		this.publishinfo = publishinfo;
	}

	public String getStoreLoca() {
		return this.storeLoca;
	}

	public void setStoreLoca(String storeLoca) {
		this.storeLoca = storeLoca;
	}

	public String getStoreLocaShow() {
		return this.storeLocaShow;
	}

	public void setStoreLocaShow(String Show) {
		this.storeLocaShow = Show;
	}

	public String getBookStatus() {
		return this.status;
	}

	public void setBookStatus(String text) {
		this.status = text;
	}

    public Boolean getPregAvail() {
		return this.isPregAvailable;
	}

	public void setPregAvail(Boolean isPregAvailable) {
		this.isPregAvailable = isPregAvailable;
	}
	
	public String getTakeLoca() {
		return this.takeLoca;
	}

	public void setTakeLoca(String takeLoca) {
		this.takeLoca = takeLoca;
	}
	
	public void setTakeLocas(String[] seq) {
		this.myseqEng = seq;
	}
	
	/**
	 * Needs setTakeLocas to have run first with an array longer than selectIndex; otherwise this
	 * throws a NullPointerException or an ArrayIndexOutOfBoundsException.
	 */
	public void setTakeLoca(int selectIndex) {
		this.takeLoca = this.myseqEng[selectIndex];
	}

	public String getBorrowDate() {
		return this.dateBorr;
	}

	public void setBorrowDate(String dateBorr) {
		this.dateBorr = dateBorr;
	}

	public String getReturnDate() {
		return this.dateReturn;
	}

	public void setReturnDate(String dateReturn) {
		this.dateReturn = dateReturn;
	}

	/**
	 * Labels meant to line up by index with the setTakeLocas codes, so a selected position maps to
	 * the code stored by setTakeLoca(int).
	 */
	public void setSpinnerSeq(CharSequence[] array)
	{
		this.myseqShow = array;
	}
	
    public CharSequence[] getSpinnerSeq()
    {
    	return this.myseqShow;
    }
}
