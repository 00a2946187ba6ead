package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsMenuWithHeadersAndTheSearchPage() throws Exception {
		ListAdapter menu = ((ListView) main.findViewById(R.id.lv_set)).getAdapter();
		assertEquals(12, menu.getCount());
		for (int i = 0; i < 12; i++) {
			assertEquals(i == 0 || i == 4 || i == 9, !menu.isEnabled(i));
		}
		assertEquals(R.id.ll_inquires, MainActivity.ll_content.getChildAt(0).getId());
		assertTrue(MainActivity.myBackgroundWork != null);
	}

	@Test
	public void everyMenuEntryOpensItsPage() throws Exception {
		int[] entries = { 1, 2, 3, 5, 6, 7, 8 };
		int[] pages = { R.id.ll_inquires, R.id.ll_common_content, R.id.ll_common_content,
				R.id.ll_personal, R.id.ll_common_content, R.id.ll_common_content, R.id.ll_common_content };
		for (int i = 0; i < entries.length; i++) {
			openPage(entries[i]);
			assertEquals(pages[i], MainActivity.ll_content.getChildAt(0).getId());
		}
	}

	@Test
	public void aboutShowsTheAboutText() {
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_about), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void exitStopsTheWorkerAndFinishes() {
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void destroyingTheStartStopsItsWorker() throws Exception {
		Thread worker = ReflectionHelpers.getField(MainActivity.myBackgroundWork, "myThread");
		start.destroy();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void logoutSendsTheReaderPagesToLogin() throws Exception {
		login("20230001", "123456");
		assertTrue(MainActivity.isloginOK);
		openPage(10);
		assertFalse(MainActivity.isloginOK);
		openPage(6);
		assertEquals(2, ((ViewFlipper) main.findViewById(R.id.vf_common_content)).getDisplayedChild());
	}
}
