package com.cx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cx.adapter.StoreAdapter;
import com.cx.api.BookInfo;
import com.cx.http.MyThread;
import com.cx.util.TodoDBAdapter;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;
import com.cx.xmulib.ShowBookDetail;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentView00 implements RadioGroup.OnCheckedChangeListener{

	/**
	 * Static so that setupListView can show or hide it; its second child is the loading indicator,
	 * which loadMoreData shows and setupListView hides.
	 */
	public static LinearLayout llMore;//加载更多按钮

	public  ImageView iv_more;
	/**
	 * Page count of the current search, assigned outside this class; it must be set before
	 * loadMoreData or setupListView runs, since both unbox it in comparisons.
	 */
	public static Integer TotalPage;

	private Button btInquire;//查询按钮

	/**
	 * Static and overwritten by every constructor call, so the static methods always use the
	 * activity that built the latest instance.
	 */
	private static Activity mContext;

	public TextView tv_content;
	public   ImageView iv_guide;
	private EditText mBookTitle;
	private RadioButton rbTitle;
	private RadioGroup radioType;
    private static ViewFlipper mViewFlipper;
    private static ListView mSearchListView;
    /**
     * Sent as the first search param; onCheckedChanged sets it to title, author or keyword.
     */
    private String searchType = "title";
	/**
	 * Text of the last submitted search; loadMoreData reuses it so that later pages match the
	 * first.
	 */
	private static String searchInfo;
	/**
	 * 1-based number of the last page requested: each new search resets it to 1 and each load-more
	 * raises it by one.
	 */
	public static int showPage = 1;//用于加载更多显示页
	public static ProgressDialog pgDialog;
    /**
     * Item positions in the list view index into this list, which holds every page loaded so far.
     */
    private static ArrayList<BookInfo> listItems;//存放查询到的所有项
    private static StoreAdapter bkadapater;

	public ContentView00(Activity context) {
		mContext = context;
	}

	public void init() {

		//查询布局 start
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View queryView = mInflater.inflate(
				R.layout.content_inquery, null);
		LinearLayout ll_query = (LinearLayout) queryView.findViewById(R.id.ll_inquires);
		ll_query.setBackgroundResource(R.drawable.bg_list);
		iv_guide = (ImageView) ll_query.findViewById(R.id.iv_guide);
		tv_content = (TextView) ll_query.findViewById(R.id.title_content);
		iv_more = (ImageView) ll_query.findViewById(R.id.iv_more);
		btInquire = (Button) ll_query.findViewById(R.id.button_inquire);
		mBookTitle = (EditText) ll_query.findViewById(R.id.et_book);
		rbTitle = (RadioButton) ll_query.findViewById(R.id.rb_title);
		radioType = (RadioGroup) ll_query.findViewById(R.id.radio_type);
		//查询布局 end
		
		View moreView = mInflater.inflate(R.layout.moredata,null);
		llMore = (LinearLayout) moreView.findViewById(R.id.ll_moredata);//加载更多项
        mSearchListView = (ListView) ll_query.findViewById(R.id.SearchListView);
        bkadapater = new StoreAdapter(mContext,"借阅");
        // The footer is added before setAdapter, which older Android versions require.
        mSearchListView.addFooterView(moreView); //在ListView最后增加更多
        mSearchListView.setAdapter(bkadapater);
        mViewFlipper = (ViewFlipper) ll_query.findViewById(R.id.SearchViewFlipper);
		// Child 2 stays on screen until results arrive; setupListView then switches to child 0
		// when there are items or child 1 when there are none.
		mViewFlipper.setDisplayedChild(2);
		registerListeners();
		// Replaces whatever screen the shared content container held before.
		MainActivity.ll_content.removeAllViews();
		MainActivity.ll_content.addView(ll_query);
		// Created anew on each init, so reopening the screen starts with no results.
		listItems = new ArrayList<BookInfo>();	// listItems存放所有查询数据（分页累积而来）
	}

	private void registerListeners() {

		radioType.setOnCheckedChangeListener(this);
		// Checked only after the listener is attached, so that when this changes the selection,
		// onCheckedChanged applies the title hint.
		rbTitle.setChecked(true);

		btInquire.setOnClickListener(new Button.OnClickListener() {//设置查询按钮点击监听器

			@Override
			public void onClick(View v) {
				// Paging state is reset before the empty check, so a click with empty input still
				// drops the accumulated list, and the list view is told so.
				listItems.clear();
				bkadapater.notifyDataSetChanged();
				showPage = 1;//将查询页设为第一页
				llMore.setVisibility(View.GONE);//隐藏更多项
				searchInfo = mBookTitle.getText().toString();
				if(searchInfo==null||searchInfo.length()==0){	//判断输入框是否有内容
					Toast.makeText(mContext, "请先输入查询信息",
						Toast.LENGTH_SHORT).show();
					return;
				}
				InputMethodManager imm = (InputMethodManager) mContext.getBaseContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏软键盘
				imm.hideSoftInputFromWindow(mBookTitle.getWindowToken(), 0);

				// 提交查询条件给后台搜索，并显示pgDialog
				HashMap<String,Object> mComment = new HashMap<String,Object>();
				// QUERY_OPRA starts a new search. Params are always type, text and page in that
				// order, with page "1" here.
				mComment.put("operation", MyThread.QUERY_OPRA);
				String[] mQueryText = {searchType,searchInfo,String.valueOf(showPage)};
				mComment.put("params", mQueryText);
				MainActivity.myBackgroundWork.addOperation(mComment);

				// Indeterminate and cancelable; it is kept in a static field and is not dismissed
				// anywhere in this class.
				pgDialog = ProgressDialog.show(mContext, "","请稍候,数据加载中...",true,true);

			}
		});

		llMore.setOnClickListener(new LinearLayout.OnClickListener() {// 加载更多按钮监听器
			@Override
			public void onClick(View v) {

				loadMoreData();
			}
		});

		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){//查询列表单点监听

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showBookDetails(position);
			}

		});
		setupItemOnLongClick2();//收藏监听
	}

	private void setupItemOnLongClick2()
	{
		mSearchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// Menu entry 0 saves the item and entry 1 removes it from the saved items.
				final String[] menus = mContext.getResources().getStringArray(R.array.sc_menu_items);
				new AlertDialog.Builder(mContext)
						.setIcon(android.R.drawable.ic_menu_more)
						.setTitle("收藏选项")
						.setItems(menus,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											// Titles in the list carry a prefix up to the first
											// '.', which is stripped before saving. For example,
											// "12.Title" becomes "Title"; a title with no '.' is
											// kept whole. The item gets its listed title back
											// afterwards, so each choice strips the same prefix.
											BookInfo mBookItem = listItems.get(position);
											String mTitle = mBookItem.getTitle();
											String mTitle1 = mTitle.substring(mTitle.indexOf('.') + 1);
											mBookItem.setTitle(mTitle1);
											collectThisBookItem(mContext,mBookItem);
											mBookItem.setTitle(mTitle);
											break;
										// Removal uses the same prefix stripping, so it matches
										// the title that was saved.
										case 1:
											BookInfo mBookCollected = listItems.get(position);
											String mTitle2 = mBookCollected.getTitle();
											String mTitle3 = mTitle2.substring(mTitle2
													.indexOf('.') + 1);
											mBookCollected.setTitle(mTitle3);
											cancelCollectedItem(mContext,mBookCollected);
											mBookCollected.setTitle(mTitle2);
											break;
										default:
											break;
										}
									}
								}
						)
						.show();
				// Returning true consumes the long press, so the item's click listener does not
				// also fire.
				return true;
			}
		});


	}
	/**
	 * putExtra with a BookInfo compiles only if BookInfo is Serializable or Parcelable.
	 */
	private void showBookDetails(int position) { // 显示书籍详情
		Intent intent = new Intent(mContext, ShowBookDetail.class);
		intent.putExtra("bookitem", listItems.get(position));
		mContext.startActivity(intent);
		// overridePendingTransition has to follow startActivity to apply to that transition.
		mContext.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_right);
	}

	@SuppressWarnings("unused")
	protected void showKeyboard(View v) { // 显示键盘
		InputMethodManager input = (InputMethodManager) mContext.getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.showSoftInputFromInputMethod(v.getWindowToken(), 0);
	}

	/**
	 * Example: with showPage 2 and TotalPage 3, the indicator is shown, showPage becomes 3 and
	 * page "3" is queued; with showPage 3, only the toast appears.
	 */
	private void loadMoreData() {// 加载更多
		if (showPage < TotalPage) {
			llMore.getChildAt(1).setVisibility(View.VISIBLE);
			showPage++;
			HashMap<String, Object> mComment = new HashMap<String, Object>();
			// QUERY_MORE_OPRA requests the next page with the same type and text as the last search.
			mComment.put("operation", MyThread.QUERY_MORE_OPRA);
			String[] mQueryText = { searchType, searchInfo,String.valueOf(showPage) };
			mComment.put("params", mQueryText);
			MainActivity.myBackgroundWork.addOperation(mComment);

		}else{
			Toast.makeText(mContext, "数据全部加载完成，没有更多数据！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Example: a first page of a 3-page search leaves the footer visible; page 3 of 3 hides it and
	 * shows the toast; a 1-page search hides it without a toast. If showPage exceeds TotalPage,
	 * the footer is left as it was. When no items have been loaded at all, child 1 is shown.
	 */
	public static void setupListView(ArrayList<BookInfo> mItems) {//listView显示操作
		listItems.addAll(mItems);
		// The adapter is handed the same accumulated list each time, so it always shows every
		// loaded page.
		bkadapater.setList(listItems);
		bkadapater.notifyDataSetChanged();
		// Hides the loading indicator that loadMoreData showed.
		llMore.getChildAt(1).setVisibility(View.GONE);
		if(listItems.size() > 0) {
			mViewFlipper.setDisplayedChild(0);
			if (showPage < TotalPage) 	llMore.setVisibility(View.VISIBLE);
			else if (showPage == TotalPage ){
				llMore.setVisibility(View.GONE);
				if(TotalPage != 1){
					Toast.makeText(mContext, "亲，数据已全部加载完成，没有更多数据！",
						Toast.LENGTH_SHORT).show();
				}
			}
		}
		else mViewFlipper.setDisplayedChild(1);
	}
	/**
	 * Single quotes are doubled only for the duplicate check, e.g. "Tom's" becomes "Tom''s".
	 * insertItem still receives the unchanged item. If the title is already saved, only a toast is
	 * shown.
	 */
	public static void collectThisBookItem(Context context,BookInfo keyBody) {//收藏书籍信息，写入数据库
		TodoDBAdapter mDBAdapter = new TodoDBAdapter(context);
		mDBAdapter.open();
		
		String title = keyBody.getTitle();
		if(title.contains("'")){
			title = title.replace("'","''");
			
		}
		if (mDBAdapter.isItemRepeatInKeyBT(title)) {
			Toast.makeText(context, "亲，您已经收藏过这本书了..", Toast.LENGTH_SHORT).show();
		} else {
			mDBAdapter.insertItem(keyBody);
			Toast.makeText(context, "收藏该书成功", Toast.LENGTH_SHORT).show();

		}
		
		// Reached from both branches, so the database is closed whether or not a row was inserted.
		mDBAdapter.close();
	}
	/**
	 * Matches the saved row by the item's title. The same toast appears whether or not a row was
	 * removed, because the result of removeItemByBT is not checked.
	 */
	public static void cancelCollectedItem(Context context,BookInfo dataCollect) {//从数据库中抹去一条收藏
		TodoDBAdapter mDBAdapter = new TodoDBAdapter(context);
		mDBAdapter.open();
		mDBAdapter.removeItemByBT(dataCollect.getTitle());
		Toast.makeText(context, "已取消收藏该书", Toast.LENGTH_SHORT).show();
		mDBAdapter.close();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){//更改查询方式和提示信息
		case R.id.rb_title:
			searchType = "title";
			mBookTitle.setHint("请输入题名");
			break;
		case R.id.rb_author:
			searchType = "author";
			mBookTitle.setHint("请输入责任者名");
			break;
		case R.id.rb_keyword:
			searchType = "keyword";
			mBookTitle.setHint("请输入关键词");
			break;
		}
	}
}
