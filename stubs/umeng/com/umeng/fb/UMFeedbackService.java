package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for Umeng's feedback service, which can't be had here: instead of the service's
 * feedback screen it shows a toast saying that feedback is not available, and sends nothing.
 */
public class UMFeedbackService {

	/**
	 * Empty here, whereas in Umeng's SDK this makes its feedback screen show a back button.
	 */
	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "意见反馈：此版本不提供反馈服务", Toast.LENGTH_SHORT).show();
	}
}
