/*
 * Shows the details of one book passed in through the launching intent and offers three tabs, each
 * hosting its own activity. onCreate binds the views, then copies the title, author and publish
 * info from the intent into them before building the tabs. A toggle adds the book to the
 * collection or removes it through ContentView00. The book's marc number is kept in a static
 * field, so it outlives this instance and can be read from other classes.
 */
package com.cx.xmulib;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cx.api.BookInfo;
import com.cx.ui.ContentView00;
import com.umeng.analytics.MobclickAgent;

public class ShowBookDetail extends TabActivity implements OnClickListener {
	private TabHost tabHost;

	private TextView tBookTitle;
	private TextView tBookAuthor;
	private TextView tBookPublish;
	private TextView tv_content;

	private String bkTitle;
	private String bkAuthor;
	private String bkPublish;
	/**
	 * Overwritten on every onCreate, so it always holds the marc number of the most recently
	 * opened book.
	 */
	public static String bkMarc_no;
	private ImageView iv_guide;
	private TabWidget tabWidget;
	/**
	 * Replaced in extractDataFromIntent by the object carried in the intent.
	 */
	private BookInfo itemSelected=new BookInfo();
	private ToggleButton tgCollection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookinfo);
		iv_guide = (ImageView) findViewById(R.id.iv_guide);
		tv_content = (TextView) findViewById(R.id.title_content);
		ImageView more=(ImageView) findViewById(R.id.iv_more);
		more.setVisibility(android.view.View.INVISIBLE);
		iv_guide.setImageResource(R.drawable.icon_return);
		tv_content.setText("本书详情");
		iv_guide.setOnClickListener(this);
		tBookTitle = (TextView) findViewById(R.id.tbkTitle);
		tBookAuthor = (TextView) findViewById(R.id.tbkAuthor);
		tBookPublish = (TextView) findViewById(R.id.tbkPublish);
		tgCollection = (ToggleButton) findViewById(R.id.tgBt);
		// Must run after the title, author and publish views are found, because it writes into
		// them.
		extractDataFromIntent();

		tabHost = getTabHost();

		tabWidget = tabHost.getTabWidget();

		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(createView("馆藏"))
				.setContent(new Intent(this, BookStore.class)));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(createView("预约"))
				.setContent(new Intent(this, BookPrep.class)));
		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator(createView("委托"))
				.setContent(new Intent(this, BookWeituo.class)));
		// Runs after all three tabs are added, so each indicator gets a height of 50 and a width
		// of 60 pixels.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = 50;
			tabWidget.getChildAt(i).getLayoutParams().width = 60;
		}
		tabHost.setCurrentTab(0);

		// Fires only when the state changes; checked collects the book and unchecked removes it,
		// both using the trimmed title.
		tgCollection.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked)
				{
					ContentView00.collectThisBookItem(ShowBookDetail.this, itemSelected);

				}else
				{
					
					ContentView00.cancelCollectedItem(ShowBookDetail.this, itemSelected);
				}
				
			}});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void extractDataFromIntent() {
		// Requires a "bookitem" extra holding a BookInfo with a non-null title.
		itemSelected = (BookInfo) getIntent().getSerializableExtra("bookitem");

		bkTitle = itemSelected.getTitle();
		// drop the leading list number up to the first '.'
		bkTitle = bkTitle.substring(bkTitle.indexOf('.') + 1);
		// Writing the trimmed title back means the collect and cancel calls store it without the
		// number; for example, "3.Java" becomes "Java", while a title with no '.' gets index 0 and
		// stays whole.
		itemSelected.setTitle(bkTitle);
		bkAuthor = itemSelected.getAuthor();
		bkPublish = itemSelected.getPublishInfo();

		bkMarc_no = itemSelected.getMarc_no();

		tBookTitle.setText(bkTitle);
		tBookAuthor.setText("责任者：" + bkAuthor);
		tBookPublish.setText("出版信息：" + bkPublish);
	}

	public TextView createView(String tab) {

		TextView text = new TextView(this);
		text.setText(tab);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		// Color comes from a selector, so the label changes color with the tab's selected state.
		text.setTextColor(getResources().getColorStateList(R.drawable.tab_textcolor_selector));
		text.setTextSize(20);
		text.setPadding(10, 10, 10, 0);
		return text;
	}

	@Override
	public void onClick(View v) {
		// Only the back icon is registered with this listener, so any click here closes the
		// screen.
		finish();
	}

}
