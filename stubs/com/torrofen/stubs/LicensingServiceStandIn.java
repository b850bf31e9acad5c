/*
 * Stand-in for the Play licensing service, which can't be had here. It never grants a licence: each check is
 * answered with response code 1 (not licensed). register() does the host's part, binding it through Robolectric
 * for Validate's intent.
 */
package com.torrofen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

public class LicensingServiceStandIn extends ILicensingService.Stub {
	
	public static final String ACTION = "com.android.vending.licensing.ILicensingService";
	
	@Override
	public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
		System.out.println("licensing service: " + packageName + " is not licensed");
		// Unlike the Play service, this sends no signed data or signature.
		listener.verifyLicense(1, null, null);
	}
	
	public static void register(Application application) {
		Intent intent = new Intent(ACTION).setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", ACTION), new LicensingServiceStandIn());
	}
	
}
