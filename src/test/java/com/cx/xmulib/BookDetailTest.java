/*
 * Drives the book details screen by searching by title, clicking the first hit and building by
 * hand the activity that MainActivity started from that click. The holdings, reservation and
 * delegation activities are then built the same way, without an intent of their own. Their lists
 * are waited for because they fill from the worker. Login state decides whether reserving and
 * delegating show copies, the server's refusal text or the login screen.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BookDetailTest extends AppTestBase {

	/** Finds the book by its title and opens its details from the result list. */
	private ShowBookDetail openDetails(String title) throws Exception {
		ListView results = search(main, R.id.rb_title, title);
		results.performItemClick(null, 0, 0);
		// Robolectric does not start the next activity on its own, so the intent that main
		// recorded is used to build it.
		return Robolectric.buildActivity(ShowBookDetail.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	private static ListView listOf(Activity tab) throws Exception {
		ListView list = (ListView) tab.findViewById(R.id.lv_content);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static String tv(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheBookAndItsHoldings() throws Exception {
		ShowBookDetail detail = openDetails("计算机网络");
		assertEquals("计算机网络", tv(detail, R.id.tbkTitle));
		assertEquals("责任者：谢希仁", tv(detail, R.id.tbkAuthor));
		assertEquals("出版信息：电子工业出版社", tv(detail, R.id.tbkPublish));
		TextView label = (TextView) shadowOf(shadowOf(detail.getTabHost()).getSpecByTag("tab1")).getIndicatorAsView();
		// The top byte of the colour is the alpha, so 0xFF means the selected tab's label is fully
		// opaque.
		assertEquals(0xFF, label.getCurrentTextColor() >>> 24);

		ListView holdings = listOf(Robolectric.buildActivity(BookStore.class).setup().get());
		assertTrue(text(holdings, 0, R.id.ItemTitle3).startsWith("TP393/X52;"));
	}

	/** Each copy is reserved with the pick-up place chosen in its own row. */
	@Test
	public void aReservedCopyShowsInMyReservations() throws Exception {
		login("20230001", "123456");
		openDetails("计算机视觉");
		ListView copies = listOf(Robolectric.buildActivity(BookPrep.class).setup().get());
		// The laid-out child rows are used here, not fresh ones from getView, because the spinner
		// choices must stay in the row whose button is clicked.
		waitFor(() -> copies.getChildCount() == 2);
		((Spinner) copies.getChildAt(0).findViewById(R.id.spinner1)).setSelection(1);
		((Spinner) copies.getChildAt(1).findViewById(R.id.spinner1)).setSelection(2);
		// Idling runs the spinners' selection callbacks before the click reads them.
		shadowOf(Looper.getMainLooper()).idle();
		copies.getChildAt(0).findViewById(R.id.bt_preg).performClick();
		waitFor(() -> "已成功预约！".equals(ShadowToast.getTextOfLatestToast()));
		openPage(7);
		ListView mine = (ListView) main.findViewById(R.id.lv_content);
		// After the reservation the list holds three rows with the new one last; its place is the
		// one chosen in row 0, not the one chosen in row 1.
		waitFor(() -> mine.getAdapter().getCount() == 3);
		assertEquals("计算机视觉", text(mine, 2, R.id.mtv0));
		assertEquals("取书地：翔安图书馆服务台", text(mine, 2, R.id.mtv5));
	}

	@Test
	public void aDelegatedCopyShowsInMyDelegations() throws Exception {
		login("20230002", "654321");
		openDetails("计算机网络");
		ListView copies = listOf(Robolectric.buildActivity(BookWeituo.class).setup().get());
		copies.getAdapter().getView(0, null, copies).findViewById(R.id.bt_preg).performClick();
		waitFor(() -> "委托成功！".equals(ShadowToast.getTextOfLatestToast()));
		openPage(8);
		ListView mine = (ListView) main.findViewById(R.id.lv_content);
		waitFor(() -> mine.getAdapter().getCount() == 3);
		assertEquals("计算机网络", text(mine, 2, R.id.mtv0));
	}

	@Test
	public void aReaderWhoMayNotGetsThePagesOwnText() throws Exception {
		login("20230001", "123456");
		openDetails("计算机网络");
		BookWeituo weituo = Robolectric.buildActivity(BookWeituo.class).setup().get();
		// The refusal arrives through the worker, so the test waits for the tv view to become
		// visible.
		waitFor(() -> weituo.findViewById(R.id.tv).getVisibility() == View.VISIBLE);
		assertEquals("您当前暂不能委托!", tv(weituo, R.id.tv));
		BookPrep prep = Robolectric.buildActivity(BookPrep.class).setup().get();
		waitFor(() -> prep.findViewById(R.id.tv).getVisibility() == View.VISIBLE);
		assertEquals("您当前可预约的数量为0，暂不能预约", tv(prep, R.id.tv));
	}

	@Test
	public void notLoggedInBothSendTheUserToLogin() throws Exception {
		openDetails("围城");
		BookPrep prep = Robolectric.buildActivity(BookPrep.class).setup().get();
		// When no one is logged in, each screen starts LoginActivity as soon as it is set up, with
		// no waiting.
		assertEquals(LoginActivity.class.getName(), shadowOf(prep).getNextStartedActivity().getComponent().getClassName());
		BookWeituo weituo = Robolectric.buildActivity(BookWeituo.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(weituo).getNextStartedActivity().getComponent().getClassName());
	}
}
