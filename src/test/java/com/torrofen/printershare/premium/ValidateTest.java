package com.torrofen.printershare.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.torrofen.stubs.LicensingServiceStandIn;
import com.torrofen.stubs.StandInServers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
	
	/** A distribution whose assets are those of an apk made by aapt. */
	public static class DistributionValidate extends Validate {
		/**
		 * The field is static because Robolectric builds the activity itself, so a test must set
		 * it before each Start.validate call.
		 */
		static AssetManager assets;
		
		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}
	
	public static class ToshibaValidate extends Validate {
		@Override
		public String getPackageName() {
			return "com.torrofen.printershare.toshiba_us.premium";
		}
	}
	
	public static class LenovoValidate extends Validate {
		@Override
		public String getPackageName() {
			return "com.torrofen.printershare.lenovo.premium";
		}
	}
	
	private final Application application = RuntimeEnvironment.getApplication();
	
	@Before
	public void startServers() throws Exception {
		StandInServers.start();
		// The servers start once per JVM and share QUERIES, so it is cleared here to keep one test
		// from polling another test's query.
		StandInServers.QUERIES.clear();
	}
	
	@Test
	public void playServiceRefusesOrIsMissing() throws Exception {
		LicensingServiceStandIn.register(application);
		Validate validate = Start.validate(Validate.class, "dev-1");
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(validate).getResultCode());
		// Validate is its own ServiceConnection; after the "not licensed" answer (code 1) it must
		// have unbound.
		assertTrue(shadowOf(application).getUnboundServiceConnections().contains(validate));
		
		// An unbindable action makes bindService fail, and with no service to ask, Validate
		// cancels.
		shadowOf(application).declareActionUnbindable(LicensingServiceStandIn.ACTION);
		validate = Start.validate(Validate.class, "dev-1");
		assertTrue(validate.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(validate).getResultCode());
	}
	
	@Test
	public void backKeyIsSwallowedWhileValidating() {
		LicensingServiceStandIn.register(application);
		// Only create() runs, so validation is still pending when the back press arrives.
		Validate validate = Robolectric.buildActivity(Validate.class, new Intent().putExtra("device_id", "dev-1")).create().get();
		KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
		// A down and then an up event make a full back press; staying unfinished shows it was
		// swallowed.
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(validate, keys, validate);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(validate, keys, validate);
		assertFalse(validate.isFinishing());
	}
	
	@Test
	public void distributionAsksTheActivationServerOnlyWithAPid() throws Exception {
		// "#12345" leads to a query with pid=12345, while "12345" below produces no query and a
		// cancel.
		DistributionValidate.assets = assetsWithPid("#12345");
		Validate validate = Start.validate(DistributionValidate.class, "dev-2");
		assertEquals("pid=12345&device=dev-2", StandInServers.QUERIES.poll());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(validate).getResultCode());
		
		DistributionValidate.assets = assetsWithPid("12345");
		validate = Start.validate(DistributionValidate.class, "dev-2");
		assertTrue(validate.isFinishing());
		assertNull(StandInServers.QUERIES.poll());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(validate).getResultCode());
	}
	
	@Test
	public void toshibaBuildReadsTheStatusService() throws Exception {
		// No licensing service is registered, yet the status service is queried with this device
		// id.
		Validate validate = Start.validate(ToshibaValidate.class, "dev-3");
		assertTrue(StandInServers.QUERIES.poll().endsWith("&deviceID=dev-3"));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(validate).getResultCode());
	}
	
	@Test
	public void lenovoBuildIsLicensed() throws Exception {
		// No server or service is involved, and the Lenovo package name alone leads to RESULT_OK.
		Validate validate = Start.validate(LenovoValidate.class, "dev-4");
		assertTrue(validate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
	}
	
	// the assets of an apk that aapt makes with a PID file holding the line
	private static AssetManager assetsWithPid(String line) throws Exception {
		// An apk with the app's manifest and resources is built by aapt, plus an assets/PID file.
		// This needs aapt on the PATH and framework-res at the given path, and a non-zero exit
		// fails the test.
		File dir = Files.createTempDirectory("pid").toFile();
		new File(dir, "assets").mkdir();
		// A trailing newline is added so that the file holds exactly the given line.
		Files.write(new File(dir, "assets/PID").toPath(), (line + "\n").getBytes());
		String apk = new File(dir, "pid.apk").getPath();
		Process aapt = new ProcessBuilder("aapt", "package", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-A", dir + "/assets", "-F", apk).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk);
		return assets;
	}
	
}
