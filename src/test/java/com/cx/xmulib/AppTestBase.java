/*
 * Gives every test the same start: the stubs run, the library stub's data is reset, the update
 * stub answers from a file that offers no update, the session is logged out, and MainActivity is
 * set up through Robolectric. The helpers then drive the app through its views as a user would.
 * waitFor lets the background worker's results reach the main looper before anything is checked,
 * and the worker is stopped after each test.
 */
package com.cx.xmulib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cx.http.HttpSingleton;
import com.cx.ui.ContentView00;
import com.cx.stub.LibraryStub;
import com.cx.stub.Stubs;
import com.cx.stub.UpdateStub;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stubs once (before the app reads their addresses), then the app as a user finds it:
 * logged out, MainActivity up, with an update page that offers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<MainActivity> start;
	protected MainActivity main;

	@Before
	public void startApp() throws Exception {
		Stubs.startAll();
		LibraryStub.reset();
		// The file must be set before setup, because onCreate queues the update check.
		UpdateStub.dataFile = new File("src/test/resources/update-quiet.properties");
		// HttpSingleton is reached through getInstance in every test, so its session is logged out
		// here before each one.
		HttpSingleton.getInstance().logoutMylib();
		start = Robolectric.buildActivity(MainActivity.class).setup();
		main = start.get();
	}

	@After
	public void stopWorker() {
		MainActivity.myBackgroundWork.Stop();
	}

	/** Lets the worker and the main looper run until done holds, 10 seconds at most. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Robolectric's main looper runs posted work only when idled, so each round first
			// delivers what the worker has posted and only then checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	protected void openPage(int position) {
		ListView menu = (ListView) main.findViewById(R.id.lv_set);
		// The position also serves as the id, and the click goes through the menu's listener to
		// MainActivity.openPage.
		menu.performItemClick(null, position, position);
	}

	/** Searches on the search page as the user does, and gives its result list. */
	protected static ListView search(MainActivity main, int type, String word) throws Exception {
		((RadioButton) main.findViewById(type)).setChecked(true);
		((EditText) main.findViewById(R.id.et_book)).setText(word);
		main.findViewById(R.id.button_inquire).performClick();
		waitFor(() -> !ContentView00.pgDialog.isShowing());
		return (ListView) main.findViewById(R.id.SearchListView);
	}

	/** The text of view id in a fresh view of the list's row. */
	protected static String text(ListView list, int row, int id) {
		// A null convertView makes the adapter build the row anew from its data, so the text
		// reflects the current item.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	protected static LoginActivity typeLogin(String number, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_username)).setText(number);
		((EditText) login.findViewById(R.id.edt_passwd)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	protected static void login(String number, String password) throws Exception {
		final LoginActivity login = typeLogin(number, password);
		waitFor(() -> login.isFinishing());
	}
}
