/*
 * Captures uncaught and explicitly reported throwables as JSON-like text, saves each one as a
 * form-encoded POST body in a private directory, and uploads the saved files from a background
 * thread. init must run first: it fills the device and app fields, chains a default
 * uncaught-exception handler and starts the sender thread. Before init, data_path is null, so a
 * report throws inside reportThrowable and the catch-all drops it. Each report is written to a
 * .tmp file and renamed to .dat, the sender reads only .dat files, and a file is deleted only
 * after an HTTP 200. A small reserved buffer is freed before a report is built, leaving memory to
 * work with after an OutOfMemoryError.
 */
package com.torrofen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UEH {
	private static final String SERVICE_URL = "http://ueh.reports.example/errors/report.ashx";
	
	private UEH() {}
	
	/**
	 * A 32 KiB buffer held only so it can be dropped while a report is built; it is null during
	 * that time or when allocation failed.
	 */
	private static byte[] reserve_memory;
	/**
	 * Serves as both the uploader and the monitor that reportThrowable notifies to wake it early;
	 * non-null also marks init as done.
	 */
	private static Thread reportThread;
	private static long project_id;
	private static File data_path;
	private static String app_package;
	private static String app_version;
	private static String model;
	/**
	 * OS release, with the CPU ABI appended after a space when it is available, e.g. "4.0.3" plus
	 * "armeabi" gives "4.0.3 armeabi".
	 */
	private static String version;
	
	/**
	 * The class lock and the reportThread check make a second call return without installing
	 * another handler or starting another thread.
	 */
	public static synchronized void init(Context context, long project_id) {
		if (reportThread != null) return;
		UEH.project_id = project_id;
		
		data_path = context.getDir("crash_reports", Context.MODE_PRIVATE);
		app_package = context.getPackageName();
		
		try {
			// If the package is not found, app_version stays null and appendData writes it as an
			// empty quoted string.
			app_version = context.getPackageManager().getPackageInfo(app_package, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		model = Build.MODEL;
		
		version = Build.VERSION.RELEASE;
		try {
			// CPU_ABI is read by reflection so that a missing field is skipped silently, while any
			// other failure is only printed.
			Field field = Build.class.getField("CPU_ABI");
			String abi = (String) field.get(null);
			if (abi != null && abi.length() > 0) {
				version = version + " " + abi;
			}
		} catch (NoSuchFieldException e) {} catch (Exception e) {
			e.printStackTrace();
		}
		
		get_reserve_memory();
		
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			// Captures the handler that was installed before this one, so the normal crash
			// handling still runs after the report is saved.
			private UncaughtExceptionHandler default_ueh = Thread.getDefaultUncaughtExceptionHandler();
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					reportThrowable(true, ex, null);
				} finally {
					// Runs in finally, so the previous handler is called even if building or
					// saving the report throws.
					if (default_ueh != null) default_ueh.uncaughtException(thread, ex);
				}
			}
		});
		
		reportThread = new Thread() {
			public void run() {
				// Each pass sends every .dat file; if at least one send succeeds the directory is
				// scanned again at once, otherwise the thread waits up to 300000 ms (1000*60*5) or
				// until notified, and an interrupt ends it.
				while (true) {
					if (data_path.exists()) {
						File[] files = data_path.listFiles();
						if (files != null) {
							boolean success = false;
							for (int i = 0; i < files.length; i ++) {
								if (files[i].getName().endsWith(".dat")) {
									if (sendReport(files[i])) success = true;
								}
							}
							// Skipping the wait only after a success keeps a failing network from
							// making the loop spin.
							if (success) continue;
						}
					}
					
					// wait needs this object's monitor, and it is the same object that
					// reportThrowable notifies.
					synchronized (reportThread) {
						try {
							reportThread.wait(1000 * 60 * 5);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		reportThread.start();
	}
	
	public static void reportThrowable(Throwable ex) {
		reportThrowable(false, ex, null);
	}
	
	public static void reportThrowable(Throwable ex, String info) {
		reportThrowable(false, ex, info);
	}
	
	/**
	 * Keys are written unquoted, string values quoted and escaped through appendData, numbers raw,
	 * e.g.
	 * {protocol_version:1,date:...,force_close:0,exceptions:[{name:"...",message:"...",stacktrace:[...]}]}.
	 * The class lock serializes reports with each other and with init.
	 */
	private static synchronized void reportThrowable(boolean force_close, Throwable ex, String info) {
		// The reserve is released first so that the allocations below can succeed when this runs
		// after an OutOfMemoryError.
		release_reserve_memory();
		try {
			StringBuffer sb = new StringBuffer(1024*4);
			sb.append("{");
			sb.append("protocol_version:1");
			sb.append(",");
			sb.append("date:");
			sb.append(System.currentTimeMillis());
			sb.append(",");
			appendData(sb, "version", version);
			sb.append(",");
			appendData(sb, "model", model);
			sb.append(",");
			appendData(sb, "package_name", app_package);
			sb.append(",");
			appendData(sb, "package_version", app_version);
			sb.append(",");
			sb.append("force_close:");
			sb.append(force_close ? "1" : "0");
			sb.append(",");
			
			sb.append("exceptions:");
			sb.append("[");
			
			// The do-while writes ex first and then each getCause until null; ex must be non-null,
			// or getClass throws and the catch-all drops the report.
			Throwable cause = ex;
			boolean is_first = true;
			
			do {
				if (!is_first) sb.append(",");
				is_first = false;
				
				sb.append("{");
				appendData(sb, "name", cause.getClass().getName());
				sb.append(",");
				appendData(sb, "message", cause.getMessage());
				sb.append(",");
				sb.append("stacktrace:");
				sb.append("[");

				StackTraceElement[] stacktrace = cause.getStackTrace();
				for (int i = 0; i < stacktrace.length; i ++) {
					if (i > 0) sb.append(",");
					sb.append("{");
					appendData(sb, "class_name", stacktrace[i].getClassName());
					sb.append(",");
					appendData(sb, "method_name", stacktrace[i].getMethodName());
					sb.append(",");
					appendData(sb, "file_name", stacktrace[i].getFileName());
					sb.append(",");
					sb.append("line_number:");
					// getLineNumber can be negative for frames without line information, and it is
					// written as is.
					sb.append(stacktrace[i].getLineNumber());
					sb.append("}");
				}
				sb.append("]");
				sb.append("}");
			} while ((cause = cause.getCause()) != null);
			sb.append("]");
			
			if (info != null) {
				sb.append(",");
				appendData(sb, "info", info);
			}
			
			sb.append("}");
			
			// saveReport handles its own IOException, so a failed write still reaches the notify
			// below.
			saveReport(sb.toString());
			
			synchronized (reportThread) {
				reportThread.notifyAll();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// If this allocation fails, reserve_memory stays null and the next report has nothing to
		// free.
		get_reserve_memory();
	}
	
	/**
	 * Streams the file unchanged as the POST body, since saveReport already stored it
	 * form-encoded. Returns true only after an HTTP 200 and deleting the file; any other status or
	 * an IOException returns false and keeps the file for the next pass.
	 */
	private static boolean sendReport(File report) {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
			// Five-second timeouts keep a stalled server from blocking the sender thread
			// indefinitely.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			OutputStream output = connection.getOutputStream();
			input = new BufferedInputStream(new FileInputStream(report), 1024*4);
			
			byte[] buffer = new byte[1024*4];
			int read;
			while((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
			input.close();
			
			// getResponseCode completes the request; the file is deleted only on 200.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				report.delete();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (input != null) try { input.close(); } catch (IOException e) {}
			if (connection != null) connection.disconnect();
		}
		
		return false;
	}
	
	/**
	 * Names the file after the hex hashCode of the report text, so identical text reuses one name
	 * (a hash of 255 gives "ff.tmp"). Writes project_id=<id>&data=<encoded report>, then renames
	 * .tmp to .dat so the sender never reads a half-written file. On IOException it returns before
	 * the rename, leaving a .tmp file that the sender ignores.
	 */
	private static void saveReport(String data) {
		File report_temp;
		File report_dat;
		OutputStream output = null;
		
		try {
			if (!data_path.exists()) data_path.mkdirs();
			String tag = Integer.toHexString(data.hashCode());
			report_temp = new File(data_path, tag + ".tmp");
			report_dat = new File(data_path, tag + ".dat");
			
			output = new BufferedOutputStream(new FileOutputStream(report_temp), 1024*4);
			
			output.write("project_id=".getBytes());
			output.write(String.valueOf(project_id).getBytes());
			
			output.write("&data=".getBytes());
			// The one-argument URLEncoder.encode uses the platform default charset.
			output.write(URLEncoder.encode(data).getBytes());
			
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (output != null) try { output.close(); } catch (IOException e2) {}
			return;
		}
		
		report_temp.renameTo(report_dat);
	}
	
	/**
	 * Parallel tables: the character at index q here is written as a backslash plus the character
	 * at the same q in esc_char_z, e.g. a newline becomes \n. Both tables must keep the same
	 * length and order.
	 */
	private static char[] esc_char = {'\"', '\\', '/', '\b', '\f', '\n', '\r', '\t'};
	private static char[] esc_char_z = {'\"', '\\', '/', 'b', 'f', 'n', 'r', 't'};
	
	/**
	 * Writes name:"value". Unescaped runs from p up to i are copied in bulk; e.g. a"b matches at
	 * i=1, copies "a", writes \", sets p=2, then copies "b" to give name:"a\"b". A null value
	 * gives "", and control characters outside the table pass through unchanged.
	 */
	private static void appendData(StringBuffer buffer, String name, String value) {
		buffer.append(name);
		buffer.append(":");
		
		buffer.append("\"");

		if (value != null) {
			char[] chars = new char[value.length()];
			value.getChars(0, value.length(), chars, 0);
			int p = 0;
			for (int i = 0; i < chars.length; i ++) {
				int q;
				for (q = 0; q < esc_char.length; q ++) {
					if (chars[i] == esc_char[q]) break;
				}
				if (q == esc_char.length) q = -1;
				
				if (q != -1) {
					buffer.append(chars, p, i - p);
					p = i + 1;
					
					buffer.append('\\');
					buffer.append(esc_char_z[q]);
				}
			}
			buffer.append(chars, p, chars.length - p);
		}
		
		buffer.append("\"");
	}
	
	private static void get_reserve_memory() {
		if (reserve_memory == null) {
			try {
				// An OutOfMemoryError here is swallowed, leaving the reserve null.
				reserve_memory = new byte[1024*32];
			} catch (OutOfMemoryError e) {}
		}
	}
	
	private static void release_reserve_memory() {
		if (reserve_memory != null) {
			reserve_memory = null;
			// Only requests a collection so the freed buffer can be reclaimed before the report is
			// built.
			System.gc();
		}
	}
}
