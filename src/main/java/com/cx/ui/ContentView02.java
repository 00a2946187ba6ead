/*
 * Builds the borrowed-books screen. When the user is logged in, init queues CHECK_MYBORROW_OPRA;
 * otherwise flipper child 2 is shown. showBkListView parses the returned HTML through extractData
 * into myListItems and then shows either the summary line and the list, or a no-data message. init
 * must run first, since the static methods use the views and adapter it stores.
 */
package com.cx.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cx.adapter.ManageAdapter;
import com.cx.api.BookInfo;
import com.cx.constant.ConstantValues;
import com.cx.http.MyThread;
import com.cx.xmulib.MainActivity;
import com.cx.xmulib.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentView02 {

    private Activity mContext;

    public TextView tv_content;
    public ImageView iv_more;
    public ImageView iv_guide;
    public static TextView tv;
    private static ListView mCommonListView;
    private static ViewFlipper mCommonViewFlipper;
    private static ManageAdapter myBkAdapter;	//适配器对象
    public static ArrayList<BookInfo> myListItems;
    private static ImageView list_bg_divider;//listView背景分隔符
    private static String myBorrowInfo = "";//保存我的借阅列表简介（即借书总本数）

    public ContentView02(Activity context){
        mContext = context;
    }

    public void init(){
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View mybkView = mInflater.inflate(R.layout.content_mybklst, null);
        LinearLayout ll_bklst = (LinearLayout) mybkView.findViewById(R.id.ll_common_content);
        iv_guide = (ImageView) ll_bklst.findViewById(R.id.iv_guide);
        tv_content = (TextView) ll_bklst.findViewById(R.id.title_content);
        iv_more = (ImageView) ll_bklst.findViewById(R.id.iv_more);
        tv = (TextView) ll_bklst.findViewById(R.id.tv);
        mCommonListView = (ListView) ll_bklst.findViewById(R.id.lv_content);
        myBkAdapter = new ManageAdapter(mContext,ConstantValues.BKBORROW);
        mCommonListView.setAdapter(myBkAdapter);
        list_bg_divider = (ImageView) ll_bklst.findViewById(R.id.list_bg_divider);
        mCommonViewFlipper = (ViewFlipper) ll_bklst.findViewById(R.id.vf_common_content);

        MainActivity.ll_content.removeAllViews();
        MainActivity.ll_content.addView(ll_bklst );
        // Only init empties this list; extractData appends to it, so parsing twice without init
        // lists the same books twice.
        myListItems = new ArrayList<BookInfo>();
        if(MainActivity.isloginOK) refreshMyInfoView();
        else showErrorView();
    }


    private void refreshMyInfoView(){
        tv_content.setText("我的借阅");	// 在界面上显示提示信息
        // 显示第一个ViewFlipper的布局
        mCommonViewFlipper.setDisplayedChild(0);
        // 交由后台执行查询
        HashMap<String,Object> mComment= new HashMap<String,Object>();
        // CHECK_MYBORROW_OPRA requests the borrow list; showBkListView handles the returned page.
        mComment.put("operation", MyThread.CHECK_MYBORROW_OPRA);
        MainActivity.myBackgroundWork.addOperation(mComment);
    }
    public static void extractData(String mText){
        Document doc = Jsoup.parse(mText);
        // The summary is the second p element inside the element with id mylib_content; if that is
        // missing, get(1) throws.
        myBorrowInfo = doc.getElementsByAttributeValue("id", "mylib_content").select("p").get(1).text().trim();
        Elements trElements = doc.select("tr");
        // The first tr is the header row, so rows 1 to size-1 are books; with one tr or none, num
        // is at most 0 and nothing is added.
        int num = trElements.size()-1;
        if(num > 0){
            for(int i = 1;i <= num;i++){
                // Each row needs at least five td cells, for number, title link, borrow date,
                // return date and count.
                Elements temp = trElements.get(i).select("td");

                BookInfo item = new BookInfo();
                item.setBookNumber(temp.get(0).text());
                item.setTitle(temp.get(1).select("a").text().trim());
                item.setBorrowDate(temp.get(2).text().trim());
                item.setReturnDate(temp.get(3).text().trim());
                item.setCount(temp.get(4).text().trim());

                // 获取在线续借必要的数据，保存在字符串str中
                String mOperate = temp.select("input").attr("onclick");
                // Takes the second argument of the onclick call without its surrounding quotes.
                // Example: "renew('A1','B2','C3')" gives "'A1','B2','C3'", split gives "'B2'" as
                // the second part, and dropping its first and last characters gives "B2".
                String str1 = mOperate.substring(mOperate.indexOf("(")+1, mOperate.lastIndexOf(")"));
                String []str2 = str1.split(",");
                String str=str2[1].substring(1, str2[1].length()-1);
                item.setId(str);
                myListItems.add(item);
            }
        }
    }
    public static void showBkListView(String mText){

        extractData(mText);
        // Child 1 holds the list; it is shown even when no rows were found, so the no-data text is
        // visible.
        mCommonViewFlipper.setDisplayedChild(1);
        if(myListItems.size() > 0) {
            tv.setText(myBorrowInfo);
            tv.setVisibility(View.VISIBLE);
            list_bg_divider.setVisibility(View.VISIBLE);
            refreshBkList();
        } else{
            tv.setText("暂无您的借阅信息");	// 无数据
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Child 2 is the error view, also shown by init when not logged in.
     */
    public static void showErrorView(){
        mCommonViewFlipper.setDisplayedChild(2);
    }

    /**
     * Passes the accumulated list to the adapter and redraws it.
     */
    public static void refreshBkList(){
        myBkAdapter.setList(myListItems);
        myBkAdapter.notifyDataSetChanged();
    }
}
