package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics service, which can't be had here: the screens report their
 * resumes and pauses to it, and this stand-in sends nothing anywhere.
 */
public class MobclickAgent {

	/**
	 * Both calls are empty here, whereas Umeng's agent uses each resume and pause to time the
	 * screen's sessions for its statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
