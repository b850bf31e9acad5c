package com.torrofen;

import static org.junit.Assert.assertTrue;

import com.torrofen.printershare.premium.Start;
import com.torrofen.stubs.StandInServers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UEHTest {
	
	/**
	 * System.nanoTime makes the marker unique, so a test can't match a report left by another test
	 * or an earlier run.
	 */
	private final String marker = "crash " + System.nanoTime();
	
	@Before
	public void startServers() throws Exception {
		StandInServers.start();
	}
	
	@Test
	public void uncaughtExceptionReachesTheServer() throws Exception {
		// The handler is called on the test thread itself, so this test method is the top stack
		// frame that the class_name/method_name assertion expects.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
		
		String report = awaitReport("message:\"" + marker + "\"");
		assertTrue(report, report.startsWith("project_id=241\n"));
		assertTrue(report, report.contains("force_close:1"));
		assertTrue(report, report.contains("name:\"java.lang.IllegalStateException\""));
		assertTrue(report, report.contains("class_name:\"com.torrofen.UEHTest\",method_name:\"uncaughtExceptionReachesTheServer\""));
	}
	
	@Test
	public void reportedThrowableIsEscapedSentAndDeleted() throws Exception {
		// The message holds a quote, a backslash, a slash and a newline, so the expected text
		// below has each of them escaped with a backslash.
		UEH.reportThrowable(new RuntimeException(marker + " \"q\" \\ a/b\nc"), "info " + marker);
		
		String report = awaitReport("message:\"" + marker + " \\\"q\\\" \\\\ a\\/b\\nc\"");
		assertTrue(report, report.contains("force_close:0"));
		assertTrue(report, report.contains(",info:\"info " + marker + "\"}"));
		
		// data_path is private, so it is read by reflection to find the folder whose .dat files
		// awaitUploads waits to see emptied.
		Field dataPath = UEH.class.getDeclaredField("data_path");
		dataPath.setAccessible(true);
		assertTrue(Start.awaitUploads((File) dataPath.get(null)));
	}
	
	private static String awaitReport(String part) throws Exception {
		// 500 rounds of 20 ms give each report about ten seconds to arrive.
		for (int i = 0; i < 500; i++) {
			File[] files = StandInServers.REPORTS.listFiles();
			for (int f = 0; files != null && f < files.length; f++) {
				String report = new String(Files.readAllBytes(files[f].toPath()), StandardCharsets.UTF_8);
				if (report.contains(part)) return report;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no report holds " + part);
	}
	
}
