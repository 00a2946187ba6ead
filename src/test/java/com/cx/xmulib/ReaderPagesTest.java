/*
 * Runs the reader's own pages after a login: reminders, loans, reservations and delegations,
 * opened at menu positions 5 to 8. Rows are found by title rather than by position. Each action is
 * checked by the toast the page shows. A cancellation is also checked by the row count, both in
 * the current list and after the page is opened again.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReaderPagesTest extends AppTestBase {

	private ListView list;

	private ListView openList(int page, int rows) throws Exception {
		openPage(page);
		list = (ListView) main.findViewById(R.id.lv_content);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private int row(String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list, i, R.id.mtv0).equals(title)) {
				return i;
			}
		}
		// A missing title fails the test with that title as its message.
		throw new AssertionError(title);
	}

	private void clickButton(int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.bt_manage).performClick();
	}

	private static void waitForToast(String toast) throws Exception {
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void remindersShowFourCountsAndTheReadersName() throws Exception {
		login("20230001", "123456");
		openPage(5);
		TextView info = (TextView) main.findViewById(R.id.tv_personalInfo);
		waitFor(() -> info.getText().length() > 0);
		assertEquals(5, info.getText().toString().split("\n").length);
		assertEquals("张三", MainActivity.tv_title.getText().toString());
	}

	@Test
	public void aLoanRenewsOnceThenTheRefusalGivesItsReason() throws Exception {
		login("20230001", "123456");
		openList(6, 3);
		int loan = row("计算机网络");
		clickButton(loan);
		waitForToast("续借成功！");
		// The same row is clicked again; this time the stub refuses and the page shows the
		// server's reason.
		clickButton(loan);
		waitForToast("亲~超过最大续借次数，不得续借！");
	}

	@Test
	public void aReservationIsCancelledAndLeavesTheList() throws Exception {
		login("20230001", "123456");
		openList(7, 2);
		clickButton(row("计算机操作系统"));
		waitForToast("预约已取消！");
		// The row leaves the list at once, and reopening the page finds only one row as well.
		assertEquals(1, list.getAdapter().getCount());
		openList(7, 1);
	}

	@Test
	public void aDelegationIsCancelledAndLeavesTheList() throws Exception {
		login("20230002", "654321");
		openList(8, 2);
		// a call number with a space reaches the server as it is
		clickButton(row("Algorithms"));
		waitForToast("委托已取消！");
		assertEquals(1, list.getAdapter().getCount());
		openList(8, 1);
	}
}
