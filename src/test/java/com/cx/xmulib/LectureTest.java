/*
 * Checks the lecture page against the lecture stub. Rows come four per page, a further page loads
 * each time the list comes to rest, and the campus popup restarts the list at its first page. With
 * the given data the all-campus list holds ten lectures, so three pages, and one campus has none.
 * Other tests swap the stub's data file or the site's address and restore them in finally, so
 * later tests see the usual data.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cx.stub.LectureStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LectureTest extends AppTestBase {

	private ListView list;

	private void chooseCampus(int position) {
		main.findViewById(R.id.iv_more).performClick();
		// The popup's list is found through the latest popup window that the application shadow
		// recorded.
		ListView campuses = (ListView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.lvGroup);
		campuses.performItemClick(null, position, position);
	}

	/** The list comes to rest, as after the user's scroll. */
	private void scrollStops() {
		// The scroll listener the page set is read from the ListView's private field and called
		// directly, since no user scrolls a Robolectric list.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void lecturesListPageByPageAndByCampus() throws Exception {
		openPage(3);
		list = (ListView) main.findViewById(R.id.lv_content);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("数字时代的阅读与图书馆服务", text(list, 0, R.id.ItemTitle1));
		assertEquals("2013年10月8日（周二）19:00", text(list, 0, R.id.ItemTitle2));
		assertEquals("图书馆一楼报告厅", text(list, 0, R.id.ItemTitle3));
		assertTrue(text(list, 0, R.id.ItemTitle5).startsWith("Tags:") && text(list, 0, R.id.ItemTitle5).contains("信息检索"));

		scrollStops();
		waitFor(() -> list.getAdapter().getCount() == 8);

		// 本部, from its first page although the list had reached page 2
		chooseCampus(1);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("学术论文写作与投稿规范", text(list, 3, R.id.ItemTitle1));

		// reopened after 本部 was left at its first page, 所有 reaches its third and last page
		openPage(3);
		list = (ListView) main.findViewById(R.id.lv_content);
		waitFor(() -> list.getAdapter().getCount() == 4);
		scrollStops();
		scrollStops();
		// Two more pages, of four rows and then two, give 4 + 4 + 2 = 10 rows.
		waitFor(() -> list.getAdapter().getCount() == 10);

		chooseCampus(3);
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.vf_common_content);
		waitFor(() -> flipper.getDisplayedChild() == 1);
		// Campus 3 has no lectures, so the flipper turns to its empty child and the adapter is
		// left with no rows.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aListOfElevenPagesGoesOnPastItsFirstPage() throws Exception {
		File data = File.createTempFile("lectures", ".txt");
		StringBuilder lectures = new StringBuilder();
		// 41 lectures at four a page make eleven pages, the last holding one lecture; the list
		// must still load page 2.
		for (int i = 1; i <= 41; i++) {
			lectures.append("title: 讲座").append(i).append("\ntime: t\nplace: p\nspeaker: s\ncampus: main\n\n");
		}
		Files.write(data.toPath(), lectures.toString().getBytes(StandardCharsets.UTF_8));
		File given = LectureStub.dataFile;
		LectureStub.dataFile = data;
		try {
			openPage(3);
			list = (ListView) main.findViewById(R.id.lv_content);
			waitFor(() -> list.getAdapter().getCount() == 4);
			scrollStops();
			waitFor(() -> list.getAdapter().getCount() == 8);
		} finally {
			LectureStub.dataFile = given;
		}
	}

	@Test
	public void aRowShowsAndHidesItsDetails() throws Exception {
		openPage(3);
		list = (ListView) main.findViewById(R.id.lv_content);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Each row keeps its own open state: opening row 1 leaves row 0 open, and a second click
		// on row 0 closes it and sets its label back.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.ll06).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_hide6).getVisibility());
		assertEquals("收起", ((TextView) row.findViewById(R.id.tv_hide)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.ItemTitle6)).getText().toString().contains("讲座简介"));
		View second = list.getAdapter().getView(1, null, list);
		second.findViewById(R.id.ll06).performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.ll_hide6).getVisibility());
		row.findViewById(R.id.ll06).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.ll_hide6).getVisibility());
		assertEquals("展开", ((TextView) row.findViewById(R.id.tv_hide)).getText().toString());
	}

	@Test
	public void withTheSiteDownThePageShowsTheNetworkToast() throws Exception {
		String site = System.getProperty("xmulib.lecture");
		// Port 1 on the local host normally has no listener, so the request fails and the page
		// shows its network toast.
		System.setProperty("xmulib.lecture", "http://127.0.0.1:1");
		try {
			openPage(3);
			waitFor(() -> "亲，请检查网络是否可用".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("xmulib.lecture", site);
		}
	}
}
