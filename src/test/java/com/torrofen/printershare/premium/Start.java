package com.torrofen.printershare.premium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrofen.stubs.LicensingServiceStandIn;
import com.torrofen.stubs.StandInServers;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command: Robolectric is the app's host, and this class does the host's part.
 * It launches the app as the launcher does and prints the screen and what its button sends, then starts Validate
 * for a result as the core app does, with the device id given as -Ddevice_id, and prints the result code.
 * With -Dcrash=message, a thread of the app dies of an exception with that message, and the report goes to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void start() throws Exception {
		StandInServers.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, launch).setup().get();
		// This is null unless ActivityInfo started the core app, and the info screen is printed in
		// that case.
		Intent started = shadowOf(info).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started);
		} else {
			System.out.println("title: " + info.getTitle());
			print(info.findViewById(android.R.id.content));
			info.findViewById(R.id.app_button).performClick();
			Intent sent = shadowOf(info).getNextStartedActivity();
			System.out.println("the button sends: " + sent.getAction() + " " + sent.getData() + ", finishing: " + info.isFinishing());
		}
		
		// Must come before Validate starts, because a licensing action that cannot be bound makes
		// Validate finish with RESULT_CANCELED.
		LicensingServiceStandIn.register(info.getApplication());
		Validate validate = validate(Validate.class, System.getProperty("device_id"));
		System.out.println("Validate result code: " + shadowOf(validate).getResultCode());
		
		if (System.getProperty("crash") != null) {
			Thread crash = new Thread(() -> { throw new IllegalStateException(System.getProperty("crash")); });
			crash.start();
			// Joined so that the crash report exists before the wait for uploads begins.
			crash.join();
		}
		awaitUploads(info.getDir("crash_reports", Context.MODE_PRIVATE));
	}
	
	/** Starts Validate as the core app does and waits until it finishes. */
	static <T extends Validate> T validate(Class<T> type, String deviceId) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, new Intent().putExtra("device_id", deviceId)).setup().get();
		// Idles the main looper so that posted work such as service callbacks runs, for up to
		// about 10 s. The activity may be returned before it finishes.
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}
	
	/** Waits until UEH has uploaded every report in its folder; tells whether it did. */
	public static boolean awaitUploads(File reports) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			if (reports.list((dir, name) -> name.endsWith(".dat")).length == 0) return true;
			Thread.sleep(10);
		}
		// False means .dat files were still there after about 10 s.
		return false;
	}
	
	private static void print(View view) {
		// Button is checked before TextView because Button is a TextView.
		if (view instanceof Button) {
			System.out.println("button: " + ((Button) view).getText());
		} else if (view instanceof TextView) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			// Depth first, in child order, so the lines follow the layout.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
	
}
