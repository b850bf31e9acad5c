/*
 * Installs the crash reporter once at process start, under project id 241.
 */
package com.torrofen.printershare.premium;

import android.app.Application;

import com.torrofen.UEH;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		UEH.init(this, 241);
	}
	
}
