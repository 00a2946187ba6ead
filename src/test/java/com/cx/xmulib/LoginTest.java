package com.cx.xmulib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void anEmptyNameOrPasswordIsAskedFor() {
		typeLogin("", "123456");
		assertEquals("请先输入用户名", ShadowToast.getTextOfLatestToast());
		typeLogin("20120001", "");
		assertEquals("亲，您还没输入密码呢", ShadowToast.getTextOfLatestToast());
	}
}
