/*
 * Launches ActivityInfo as the launcher would, in three cases: the core app is absent, it is
 * installed with another signature, or it is installed with the same signature as this package. In
 * the first two cases the activity must stay open with a button that opens the core app's market
 * page and then finishes. In the last case it must start the core app's main activity at once and
 * finish.
 */
package com.torrofen.printershare.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityInfoTest {
	
	private static final String CORE = "com.torrofen.printershare";
	
	/**
	 * This package's signature is set to a1b2, so passing a1b2 makes the signatures match and any
	 * other value makes them differ.
	 */
	private static void installCore(String signature) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo core = new PackageInfo();
		core.packageName = CORE;
		core.signatures = new Signature[] { new Signature(signature) };
		shadowOf(pm).installPackage(core);
		shadowOf(pm).getInternalMutablePackageInfo(CORE + ".premium").signatures = new Signature[] { new Signature("a1b2") };
	}
	
	private static ActivityInfo launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start and resume, so any activity started in those callbacks is
		// already recorded when the test reads it.
		return Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
	}
	
	private static void assertInfoScreenOpensMarket(ActivityInfo activity) {
		// Nothing may have been started at launch, or the activity would have redirected instead
		// of showing the info screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		Button button = activity.findViewById(R.id.app_button);
		assertEquals(activity.getString(R.string.app_button), button.getText().toString());
		
		button.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market link names the core package, not this premium one.
		assertEquals("market://details?id=" + CORE, market.getDataString());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void withoutCoreAppShowsInfoAndOpensMarket() {
		assertInfoScreenOpensMarket(launch());
	}
	
	@Test
	public void coreAppSignedOtherwiseShowsInfo() {
		installCore("c3d4");
		assertInfoScreenOpensMarket(launch());
	}
	
	@Test
	public void coreAppSignedTheSameIsStarted() {
		installCore("a1b2");
		ActivityInfo activity = launch();
		Intent start = shadowOf(activity).getNextStartedActivity();
		// The started component is the core package's ActivityMain, named explicitly by package
		// and class.
		assertEquals(new ComponentName(CORE, CORE + ".ActivityMain"), start.getComponent());
		assertEquals(Intent.ACTION_MAIN, start.getAction());
		assertTrue(activity.isFinishing());
	}
	
}
