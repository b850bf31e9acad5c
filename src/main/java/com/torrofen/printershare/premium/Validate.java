/*
 * Returns a license decision to the calling activity as its result code: RESULT_OK grants,
 * RESULT_FIRST_USER refuses or marks a trial, and RESULT_CANCELED means no answer. The
 * package-name suffix and the presence of a "PID" asset choose one check: a remote XML status
 * lookup, an unconditional grant, a PID activation request, or binding to the licensing service,
 * whose callback sets the result. Every path ends in finish, and the Back key is consumed so the
 * user cannot leave before the check finishes. The caller supplies device_id as an intent extra.
 */
package com.torrofen.printershare.premium;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.torrofen.UEH;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Validate extends Activity implements ServiceConnection  {
	
	/**
	 * May be null; string concatenation then puts the text "null" into the request URLs.
	 */
	private String device_id;
	
	/**
	 * Only binds; the result arrives later through onServiceConnected and ResultListener. If
	 * binding fails, the activity finishes with RESULT_CANCELED.
	 */
	private Thread marketCheckThread = new Thread() {
		@Override
		public void run() {
			
			Intent serviceIntent = new Intent("com.android.vending.licensing.ILicensingService");
			serviceIntent.setPackage("com.android.vending");
			if (!bindService(serviceIntent, Validate.this, Context.BIND_AUTO_CREATE)) {
				finish();
			}
			
		}
	};
	
	private Thread pidCheckThread = new Thread() {
		@Override
		public void run() {
			
			try {
				DataInputStream dis = new DataInputStream(getAssets().open("PID"));
				// Only a first line starting with '#' is used, with the rest trimmed, e.g. "# 123
				// " gives 123.
				String pid = dis.readLine();
				dis.close();
				
				if (pid != null && pid.startsWith("#")) {
					pid = pid.substring(1).trim();
					
					HttpURLConnection connection = (HttpURLConnection) new URL("http://www.activation.example/device-activation.aspx?pid=" + pid + "&device=" + device_id).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.setUseCaches(false);
					
					int responseCode = connection.getResponseCode();
					// A 200 grants and a 400 refuses; any other code leaves the canceled result.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						setResult(RESULT_OK);
					} else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
						setResult(RESULT_FIRST_USER);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}
			
			// Reached after success, refusal or any exception, so the caller always gets a result.
			finish();
		}
	};
	
	private Thread toshibaCheckThread = new Thread() {
		@Override
		public void run() {
			
			try {
				HttpsURLConnection connection = (HttpsURLConnection) new URL("https://papi.snappcloud.com/20110411/licensing/status?productID=YOUR_PRODUCT_ID&deviceID=" + device_id).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setUseCaches(false);
				
				if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					Document document = XmlUtil.getDocument(connection.getInputStream());
					Element root = document.getDocumentElement();
					// A result is set only when Status is "OK"; licenseStatus "Full" grants,
					// "Trial" maps to RESULT_FIRST_USER, and any other value stays canceled.
					if ("OK".equals(XmlUtil.getFirstNodeValue(root, "Status"))) {
						Element result = XmlUtil.getFirstElement(root, "Result");
						String licenseStatus = XmlUtil.getFirstNodeValue(result, "a:licenseStatus");
						if ("Full".equals(licenseStatus)) setResult(RESULT_OK);
						else if ("Trial".equals(licenseStatus)) setResult(RESULT_FIRST_USER);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);			}
			
			finish();
		}
	};
	
	private Thread lenovoCheckThread = new Thread() {
		@Override
		public void run() {
			// Grants without any check.
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A default result, so any finish before a check answers reports canceled.
		setResult(RESULT_CANCELED);
		
		device_id = getIntent().getStringExtra("device_id");
		
		String packageName = getPackageName();

		// indexOf > 0 requires the suffix after the first character, and the first matching test
		// wins.
		if (packageName.indexOf(".toshiba_us") > 0) toshibaCheckThread.start();
		else if (packageName.indexOf(".lenovo") > 0) lenovoCheckThread.start();
		else {
			// Starts empty so that a failed asset listing falls through to the licensing-service
			// check.
			String[] items = {};
			try {
				items = getAssets().list("");
			} catch (IOException e) {
				e.printStackTrace();
				UEH.reportThrowable(e);			
			}
			boolean pid = false;
			for (int i = 0; items != null && i < items.length; i++) {
				if ("PID".equals(items[i])) {
					pid = true;
					break;
				}
			}
			
			if (pid) pidCheckThread.start();
			else marketCheckThread.start();
		}
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming Back keeps the activity open until a check calls finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		ILicensingService licenseService = ILicensingService.Stub.asInterface(service);
		try {
			// A random nonce and the fixed premium package name are sent; the answer comes back
			// through ResultListener.
			licenseService.checkLicense(new SecureRandom().nextInt(), "com.torrofen.printershare.premium", new ResultListener());
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
			// If the call fails, the activity finishes with the canceled result.
			finish();
		}
		
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
	private class ResultListener extends ILicenseResultListener.Stub {
		@Override
		public void verifyLicense(final int response, String signedData,	String signature) throws RemoteException {
			
			// The callback arrives on a binder thread, so the result, unbind and finish are moved
			// to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// codes 0 and 2 grant the license, 1 and 3 refuse it; others leave the result canceled
					switch (response) {
        			case 0:
        			case 2:
        				setResult(RESULT_OK);
        				break;
        				
        			case 1:
        			case 3:
        				setResult(RESULT_FIRST_USER);
        				break;
                	}
					
					try {
						// Unbinds before finishing so the service connection is released with the
						// activity.
						unbindService(Validate.this);
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);			
					}
					
					finish();
				}
			});
			
		}
	}
	
}
