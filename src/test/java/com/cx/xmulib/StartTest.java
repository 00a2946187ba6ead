package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMenuAndSearchPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.lv_set);
		assertEquals(12, menu.getAdapter().getCount());
		assertFalse(menu.getAdapter().isEnabled(0));
		assertTrue(menu.getAdapter().isEnabled(1));
		assertEquals(R.id.ll_inquires, MainActivity.ll_content.getChildAt(0).getId());
	}
}
