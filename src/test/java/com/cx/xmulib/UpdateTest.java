package com.cx.xmulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cx.stub.Stubs;
import com.cx.stub.UpdateStub;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each test publishes its data first, then starts the app. */
	@Override
	public void startApp() throws Exception {
		Stubs.startAll();
	}

	/** Publishes the version and notice flag on the update page, then starts the app again. */
	private void startWith(String versionCode, String notify) throws Exception {
		File data = folder.newFile("update.properties");
		FileWriter out = new FileWriter(data);
		out.write("versionCode=" + versionCode + "\nnotify=" + notify + "\nupdateInfo=2.0 新版本\n"
				+ "file=/download/xmulib.apk\nnotifyTitle=维护通知\nnotifyText=周六停机维护\n");
		out.close();
		UpdateStub.dataFile = data;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static AlertDialog waitForDialog(String message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		startWith("2", "1");
		AlertDialog offer = waitForDialog("2.0 新版本");
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/xmulib.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		assertFalse(install[0].getData().getPath().startsWith(main.getApplicationInfo().dataDir));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void laterClosesTheUpdateDialog() throws Exception {
		startWith("2", "1");
		AlertDialog dialog = waitForDialog("2.0 新版本");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void theSameVersionWithNoticeFlagZeroShowsTheNotice() throws Exception {
		startWith("1", "0");
		AlertDialog notice = waitForDialog("周六停机维护");
		assertEquals("维护通知", shadowOf(notice).getTitle().toString());
	}

	@Test
	public void theSameVersionWithAnotherFlagShowsNothing() throws Exception {
		startWith("1", "1");
		// the worker fetches the lectures only after it has taken the update check off its queue
		openPage(3);
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_content)).getCount() > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
