/*
 * Collects a book from its details screen, which is built from an intent carrying a BookInfo, and
 * follows the book to the collection page. There a long press and the dialog's first item remove
 * it, and reopening the page shows the empty view. The number the title carried is replaced by the
 * row's position, so 3.数据结构 shows as 1.数据结构.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.cx.api.BookInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CollectionTest extends AppTestBase {

	@Test
	public void aBookCollectedInItsDetailsShowsInMyCollectionAndGoesByLongPress() {
		BookInfo book = new BookInfo();
		book.setTitle("3.数据结构");
		book.setAuthor("严蔚敏");
		book.setPublishInfo("清华大学出版社");
		book.setBookIndex("TP311.12/5");
		book.setMarc_no("marc_no=0000100003");
		Intent intent = new Intent(main, ShowBookDetail.class).putExtra("bookitem", book);
		ShowBookDetail detail = Robolectric.buildActivity(ShowBookDetail.class, intent).setup().get();
		((ToggleButton) detail.findViewById(R.id.tgBt)).setChecked(true);
		assertEquals("收藏该书成功", ShadowToast.getTextOfLatestToast());

		openPage(2);
		ListView list = (ListView) main.findViewById(R.id.lv_content);
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ItemTitle1);
		assertEquals("1.数据结构", title.getText().toString());

		// The listener is called directly, so the view argument can be null.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		openPage(2);
		// Child 1 of the flipper is what the page shows when nothing is collected.
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.vf_common_content)).getDisplayedChild());
	}
}
