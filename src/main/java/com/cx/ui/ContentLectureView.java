/*
 * Builds the lecture listing screen: it inflates the shared layout, puts it into MainActivity's
 * container and queues a request on the shared background worker for page 1 of a lecture listing
 * URL. exactDataFromHtml parses a fetched listing page with Jsoup into LectureInfo items in the
 * static listItems. updateListView then pushes that list to the adapter and picks the list or
 * empty view. These two are static, so the list, adapter, views and totalPage live in static
 * fields set by the most recent init, which must run before either is called. When scrolling
 * stops, the next page is requested while pages remain. The iv_more popup switches among four
 * listing URLs and restarts at page 1.
 */
package com.cx.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cx.adapter.LectureAdapter;
import com.cx.adapter.PopListAdapter;
import com.cx.api.LectureInfo;
import com.cx.http.MyThread;
import com.cx.http.Mylecture;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as the click listener for iv_more and for expandable rows, whose tag holds the section to
 * toggle.
 */
public class ContentLectureView implements View.OnClickListener{
	private Activity mContext;
	private static ProgressBar pgBar;
	public static ProgressDialog pgDialog;
	public static Mylecture lectureHttp=null;
	private static LectureAdapter mLectureAdapater;
	private String[] contentString;
	private ImageView iv_more;
	private PopupWindow popupWindow;
	private ListView lv_group;
	private TextView tv_content;
	public ImageView iv_guide;
	private static ListView mCommonListView;
	private static ArrayList<LectureInfo> listItems; 
	private static ViewFlipper mCommonViewFlipper;
	/**
	 * Recomputed from the section's visibility on every row click, so its stored value carries
	 * nothing between clicks.
	 */
	private boolean isHided=true;
    /**
     * showPage is the page number to request next; type (0 to 3) selects the listing URL in
     * loadRemnantListItem; totalPage comes from the parsed page count.
     */
    int showPage=1;
    int type=0;
    static int totalPage=1;
	public ContentLectureView(Activity context) {
		mContext = context;
	}
	public void init() {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.content_lecture,null);
		LinearLayout ll_content =(LinearLayout)ll.findViewById(R.id.ll_common_content);
		iv_guide = (ImageView)ll_content.findViewById(R.id.iv_guide);
		iv_more = (ImageView)ll_content.findViewById(R.id.iv_more);
		tv_content = (TextView)ll_content.findViewById(R.id.title_content);

		pgBar = (ProgressBar)ll_content.findViewById(R.id.pgBar);

		mCommonListView = (ListView) ll_content.findViewById(R.id.lv_content);
		listItems = new ArrayList<LectureInfo>();
		// Reset here because the static value survives from any earlier instance.
		totalPage=1;
		mLectureAdapater = new LectureAdapter(mContext,this);
		mCommonListView.setAdapter(mLectureAdapater);
		mCommonListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				 switch (scrollState) {
		          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:       		 		        	
		        	 // Post-increment compares the old value, then advances. With totalPage 3:
		        	 // page 2 is requested, then page 3; on the third stop 3<3 fails and both
		        	 // counters return to 1. This runs on every stop of scrolling, not only at the
		        	 // list's end.
		        	 if(showPage++<totalPage){
		        		    loadRemnantListItem();
		        		    Toast.makeText(mContext, "加载中..", Toast.LENGTH_SHORT).show();
		        		}else{
		        			totalPage=1;
		        			showPage=1;
		        		}
		        	break;
		          }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
          mCommonViewFlipper = (ViewFlipper) ll_content.findViewById(R.id.vf_common_content);
          // Child 0 holds the list and progress bar while the first page loads.
          mCommonViewFlipper.setDisplayedChild(0);
          registerListeners();
		
		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(ll_content);
		lectureHttp =new Mylecture();
		// The URL is the listing base plus page number plus a slash, so page 1 gives url_ALL+"1/".
		loadLectureData(Mylecture.url_ALL+showPage+"/");
	}
 
	private void registerListeners() {
		  tv_content.setText("所有");
		  iv_more.setOnClickListener(this);
	}

	protected void loadLectureData(String url_ALL) {

		// The worker reads the request from the "operation" and "params" keys.
		HashMap<String, Object> map = new HashMap<String, Object>();
	  	// The request is queued on the shared background worker as LOAD_LECTURE_OPRA.
	  	map.put("operation", MyThread.LOAD_LECTURE_OPRA);
		map.put("params", url_ALL);
		MainActivity.myBackgroundWork.addOperation(map);
	}

	public static void exactDataFromHtml(String html) {
		// The list is cleared only while totalPage is 1, that is, on a listing's first page; later
		// pages append.
		if(listItems.size()>0&&totalPage==1){
			listItems.clear();
		}
		Document document = Jsoup.parse(html);
		// A page containing an "error-title" element adds no items.
		Elements errorTitles= document.getElementsByClass("error-title");
		if(errorTitles.size()==0){
	    if(totalPage==1){
	    String total=document.getElementsByClass("total").text();
	    // Takes the first run of digits in the total text, so "12 of 40" yields 12.
	    Matcher pages=Pattern.compile("\\d+").matcher(total);
	    if(pages.find()){
		  // The page count is the first number in the total text.
		  totalPage=Integer.parseInt(pages.group());
	    }}	
		Elements divs=document.getElementsByClass("post");
        int totalNums1=divs.size();

		for(int j=0;j<totalNums1;j++){
		LectureInfo lecture = new LectureInfo();	
     	Element postDiv=divs.get(j);
		String ltitle=postDiv.select("h2").text();
		// Reads time, location and speaker by position from the first three li elements of each
		// post.
		String ltime=postDiv.select("li").get(0).text();
		String lloca=postDiv.select("li").get(1).text();
		String lspeaker=postDiv.select("li").get(2).text();
		
		lecture.setTitle(ltitle);
		lecture.setLectureTime(ltime);
		lecture.setLectureLoca(lloca);
		lecture.setAuthor(lspeaker);
		
		Elements details=postDiv.getElementsByClass("detail");
		if(details.text().length()>0){
		// Joins the first h3 heading with the first paragraph; a second heading and paragraph are
		// appended only when there are exactly two h3 elements.
		String lec_details=details.select("h3").get(0).text()+"\n"+
		              details.select("p").get(0).text();
		if(details.select("h3").size()==2){
			lec_details=lec_details+"\n"+
          details.select("h3").get(1).text()+"\n"+
          details.select("p").get(1).text();
		}
		lecture.setLectureDetails(lec_details);
		}
		else
			lecture.setLectureDetails("暂无");
		Elements meta=postDiv.getElementsByClass("meta");	
		// The tag is the whole meta text.
		lecture.setLectureTag(meta.text());
		if(meta.text().length()>0){
		 Elements keywords=postDiv.getElementsByClass("meta").select("a");
		 int size=keywords.size();
		 String[] tag = new String[size];
		 if(size>0){ 	 
			for(int i=0;i<keywords.size();i++){
				tag[i] = keywords.get(i).text();	
			}		 
		 }
		}	
		listItems.add(lecture);
}}
	}
	public static void updateListView() {
		mLectureAdapater.setList(listItems);
		mLectureAdapater.notifyDataSetChanged();
		// Hides the progress bar once data has been applied, then shows the empty child if the
		// list has no rows.
		pgBar.setVisibility(View.GONE);
		if(mCommonListView.getCount()>0){
		mCommonViewFlipper.setDisplayedChild(0);
		}else{
		mCommonViewFlipper.setDisplayedChild(1);	
		}
	}
	@Override
	public void onClick(View v) {
		// A LinearLayout click comes from an expandable row. Its tag must be the LinearLayout
		// section to show or hide, by that section's own state.
		if (v instanceof LinearLayout) { // 隐藏和显示操作
			// The tag must be a LinearLayout, otherwise the cast throws.
			LinearLayout ll_hide6 = (LinearLayout) v.getTag();
			isHided = ll_hide6.getVisibility() == LinearLayout.VISIBLE;
			LinearLayout llHide = (LinearLayout) v;

			TextView txtView = (TextView) llHide.findViewById(R.id.tv_hide);
			ImageView ivHide = (ImageView) llHide.findViewById(R.id.iv_hide);

			if (!isHided) {
				ll_hide6.setVisibility(LinearLayout.VISIBLE);
				txtView.setText("收起");
				ivHide.setImageResource(R.drawable.icon_favourite_tab_up);
			} else {
				ll_hide6.setVisibility(LinearLayout.GONE);
				txtView.setText("展开");
				ivHide.setImageResource(R.drawable.icon_favourite_tab_down);
			}
		}else if(v.getId()==R.id.iv_more){	
		showPopupWindow(v);	
	 }
	}
	private void initPopupWindow() {
		contentString = new String[] { 
				"所有", "本部", "翔安校区", "厦门市" };
		// 公共层的布局
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup is given a fixed width of 200 pixels.
		View commonView = mLayoutInflater.inflate(R.layout.list_pop, null);
		// 第一级
		lv_group = (ListView) commonView.findViewById(R.id.lvGroup);
		PopListAdapter groupAdapter = new PopListAdapter(mContext);
		groupAdapter.setList(contentString);
		lv_group.setAdapter(groupAdapter);
		// 列表弹出的宽度
		popupWindow = new PopupWindow(commonView, 200,
				LayoutParams.WRAP_CONTENT);
	}

	private void showPopupWindow(View v) {
		if (popupWindow == null) {
			initPopupWindow();
		}
		// 使其聚集
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 获取出当前屏幕的总宽度
		WindowManager mManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int xScreenWidth = mManager.getDefaultDisplay().getWidth();
		int xPopwindowWidth = popupWindow.getWidth();
		// 设置位置
		int x = (xScreenWidth / 2) - (xPopwindowWidth / 2);
		popupWindow.showAsDropDown(v, x, 0);
		// Set on each show, replacing the previous listener.
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// Resetting totalPage makes the next parse clear the list and read the page count
				// again; the new campus starts at its first page.
				totalPage=1;
				showPage=1;
				type=position;
				tv_content.setText(contentString[position]);
				lv_group.setItemChecked(position, true);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Old items are cleared and the progress bar is shown at once, so the previous
				// listing is not shown while the new one loads.
				listItems.clear();
				mLectureAdapater.setList(listItems);
				mLectureAdapater.notifyDataSetChanged();
				pgBar.setVisibility(View.VISIBLE);
				mCommonViewFlipper.setDisplayedChild(0);
				loadRemnantListItem();
			}
		});
	}
	private void loadRemnantListItem() {
		// The cases follow the popup order in contentString; any other value requests nothing.
		switch (type) {
		case 0:
			loadLectureData(Mylecture.url_ALL+showPage+"/");
			break;
		case 1:
			loadLectureData(Mylecture.url_main+showPage+"/");
			break;
		case 2:
			loadLectureData(Mylecture.url_xiangan+showPage+"/");
			break;
		case 3:
			loadLectureData(Mylecture.url_xiamen+showPage+"/");
			break;
		default:
			break;
		}
	}
}
