/*
 * Asks the user whether to fetch a newer version. On yes it shows a progress dialog that cannot be
 * cancelled, copies the file at updateUrl to external storage on a new thread, then opens the file
 * with the package installer. The worker thread touches views only through mHandler, which posts
 * to the main looper. showDownloadDialog sets downloadDialog and mProgress before it starts the
 * thread, so the posted runnables always find them. A failed download closes the dialog and shows
 * a toast.
 */
package com.cx.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cx.xmulib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version: updateInfos holds the update text and the file's address. Download
 * fetches the file with a progress dialog to external storage, where the installer can read it,
 * then hands it to the installer.
 */
public class UpdateManager {

	private Context mContext;
	private String updateInfo;
	private String updateUrl;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * updateInfos must hold at least two entries: the message at 0 and the download address at 1.
	 */
	public UpdateManager(Context context, String[] updateInfos) {
		mContext = context;
		updateInfo = updateInfos[0];
		updateUrl = updateInfos[1];
	}

	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件版本更新")
				.setMessage(updateInfo)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		downloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("正在下载")
				.setView(v)
				.setCancelable(false)
				.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(updateUrl).openConnection();
			final int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			// The file name is the text after the last slash, so a download address ending in
			// /app.apk is saved as app.apk.
			String name = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
			final File apkFile = new File(Environment.getExternalStorageDirectory(), name);
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[1024];
			int count = 0;
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				count += len;
				// The product is computed in long because count times 100 overflows an int once
				// count passes about 21 million bytes. With 512000 of 1024000 bytes read, the bar
				// shows 50. A length that is unknown, reported as -1, keeps the bar at 0.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			fos.close();
			is.close();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					installApk(apkFile);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Toast.makeText(mContext, "亲，下载失败，请检查网络是否可用", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// The flag lets startActivity work even when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
