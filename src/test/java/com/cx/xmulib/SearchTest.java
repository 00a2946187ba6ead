/*
 * Searches through the search page as the user does and reads the result list. That list carries a
 * load-more footer, so hits unwraps the HeaderViewListAdapter to count only books, while
 * list.getCount includes the footer. Results come twenty at a time, each title numbered by its
 * position. A search with no hit turns the flipper to its empty child, and a long press offers to
 * collect or uncollect a book.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cx.ui.ContentView00;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

	private ListView list;

	private void search(int type, String word) throws Exception {
		list = search(main, type, word);
	}

	private int hits() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void anEmptyFieldShowsAToastAndTheListLetsGoOfTheOldRows() throws Exception {
		search(R.id.rb_title, "围城");
		// The count is one book plus the footer.
		assertEquals(2, list.getCount());
		((EditText) main.findViewById(R.id.et_book)).setText("");
		main.findViewById(R.id.button_inquire).performClick();
		assertEquals("请先输入查询信息", ShadowToast.getTextOfLatestToast());
		// only the footer is left
		assertEquals(1, list.getCount());
	}

	@Test
	public void aTitleSearchListsTwentyAndLoadMoreBringsTheRest() throws Exception {
		search(R.id.rb_title, "计算机");
		assertEquals(20, hits());
		assertEquals("1.计算机网络", text(list, 0, R.id.ItemTitle1));
		assertEquals("谢希仁", text(list, 0, R.id.ItemTitle2));
		assertEquals("电子工业出版社", text(list, 0, R.id.ItemTitle3));
		assertEquals("TP393/X52", text(list, 0, R.id.ItemTitle5));
		assertEquals(View.VISIBLE, ContentView00.llMore.getVisibility());

		ContentView00.llMore.performClick();
		// The second page brings the last three books, 20 + 3 = 23, and the footer hides because
		// nothing is left.
		waitFor(() -> hits() == 23);
		assertEquals("23.计算机科学导论", text(list, 22, R.id.ItemTitle1));
		assertEquals(View.GONE, ContentView00.llMore.getVisibility());
		ContentView00.llMore.performClick();
		// The footer is hidden but still clicked directly, which only gives the all-loaded toast.
		assertEquals("数据全部加载完成，没有更多数据！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authorAndKeywordSearchesFindTheirBooks() throws Exception {
		search(R.id.rb_author, "同济");
		assertEquals(2, hits());
		assertTrue(text(list, 1, R.id.ItemTitle2).startsWith("同济"));
		search(R.id.rb_keyword, "算法");
		assertTrue(hits() > 0);
		for (int i = 0; i < hits(); i++) {
			// Every row begins with its position plus one and a dot, so the titles read 1., 2. and
			// so on in order.
			assertTrue(text(list, i, R.id.ItemTitle1).matches((i + 1) + "\\..*"));
		}
	}

	@Test
	public void aWordWithNoHitShowsTheNoResultsView() throws Exception {
		search(R.id.rb_title, "量子力学");
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.SearchViewFlipper)).getDisplayedChild());
	}

	@Test
	public void longPressCollectsAndUncollects() throws Exception {
		// a title that holds a dot of its own
		search(R.id.rb_title, "ASP");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Item 0 of the long-press dialog collects the book and item 1 uncollects it; afterwards
		// the collection page is empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("收藏该书成功", ShadowToast.getTextOfLatestToast());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("已取消收藏该书", ShadowToast.getTextOfLatestToast());
		openPage(2);
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.vf_common_content)).getDisplayedChild());
	}
}
