/*
 * Drives LoginActivity through its fields and button. Empty input is refused before any request,
 * and a wrong password shows the server's reason and leaves isloginOK false. A right password
 * finishes the screen and saves the name and password. The saved password is checked to be stored
 * in another form, yet a new login screen fills both fields back in, so what is saved can be
 * turned back into the password.
 */
package com.cx.xmulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void anEmptyNameOrPasswordIsAskedFor() {
		typeLogin("", "123456");
		assertEquals("请先输入用户名", ShadowToast.getTextOfLatestToast());
		typeLogin("20230001", "");
		assertEquals("亲，您还没输入密码呢", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWrongPasswordShowsTheReasonThenTheRightOneLogsInAndIsRemembered() throws Exception {
		final LoginActivity login = typeLogin("20230001", "000000");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("出错了，亲~对不起，密码错误，请查实！", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isloginOK);

		((EditText) login.findViewById(R.id.edt_passwd)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(() -> login.isFinishing());
		assertTrue(MainActivity.isloginOK);
		SharedPreferences saved = login.getSharedPreferences("SETTING_Infos", 0);
		assertEquals("20230001", saved.getString("NAME", ""));
		// The default of 123456 makes this check fail if no password was saved at all.
		assertFalse(saved.getString("PASSWORD", "123456").contains("123456"));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("20230001", ((EditText) again.findViewById(R.id.edt_username)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.edt_passwd)).getText().toString());
	}

	@Test
	public void thePopupShowsTheDeclarationAndOpensFeedback() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The more button opens a popup whose first item shows the declaration in a second popup
		// and whose second item shows a feedback toast.
		login.findViewById(R.id.iv_more).performClick();
		ListView items = (ListView) latestPopup().getContentView().findViewById(R.id.lvGroup);
		items.performItemClick(null, 0, 0);
		TextView declaration = (TextView) latestPopup().getContentView().findViewById(R.id.tv_declaration);
		assertEquals(login.getString(R.string.app_declaration), declaration.getText().toString());

		login.findViewById(R.id.iv_more).performClick();
		// The list kept from the first popup is clicked again after the popup has been reopened.
		items.performItemClick(null, 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("意见反馈"));
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
