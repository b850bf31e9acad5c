/*
 * Entry activity of the premium package. It derives the core app's package name and checks whether
 * that app is installed with the same first signing certificate. If so, it launches the core app's
 * main activity and closes itself; otherwise it shows the info layout, whose button opens the core
 * app's store page. Both title setters are overridden to adjust the action-bar home padding or the
 * old title bar icon after every title change.
 */
package com.torrofen.printershare.premium;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrofen.UEH;

import java.lang.reflect.Field;

public class ActivityInfo extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String packageNameApp = this.getPackageName();
		
		// The package name must contain ".premium"; e.g. a.b.premium gives the core name a.b.
		int index = packageNameApp.indexOf(".premium");
		
		String packageNameCore = packageNameApp.substring(0, index);
		
		boolean isEqualIds = false;
		
		try {
			PackageInfo packageInfoApp = getPackageManager().getPackageInfo(packageNameApp, PackageManager.GET_SIGNATURES);
			PackageInfo packageInfoCore = getPackageManager().getPackageInfo(packageNameCore, PackageManager.GET_SIGNATURES);
			
			// Only the first signature of each package is compared; if the core app is not
			// installed, NameNotFoundException leaves isEqualIds false without reporting.
			isEqualIds = packageInfoApp.signatures[0].toCharsString().equals(packageInfoCore.signatures[0].toCharsString());
		} catch (PackageManager.NameNotFoundException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}
		
		if (isEqualIds) {
			// check previous installed application
			// if installed then start it and finish application, else redirect to market
			
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// An explicit component in the core package, so only that app's main activity can be
			// started.
			intent.setComponent(new ComponentName(packageNameCore, "com.torrofen.printershare.ActivityMain"));
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}
			
			finish();
		} else {
			// Sets the same title again only so the override runs setTitleEx.
			setTitle(getTitle());
			setContentView(R.layout.info);
			
			findViewById(R.id.app_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.torrofen.printershare"));
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
					// Closes after trying the store intent, whether or not it could be started.
					finish();
				}
			});
		}
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		setTitleEx();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		setTitleEx();
	}
	
	/**
	 * SDK_INT is read by reflection; if it is missing, v stays 0 and the pre-Honeycomb title-bar
	 * branch is used.
	 */
	private void setTitleEx() {
		int v = 0;
		
		try {
			Field field = Build.VERSION.class.getField("SDK_INT");
			v = field.getInt(null);
		} catch (NoSuchFieldException e) {} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (v >= Build.VERSION_CODES.HONEYCOMB) {
			// use action bar: keep some space right of the home icon
			View home = this.findViewById(android.R.id.home);
			// Pads only when the right padding is 0, so repeated calls change nothing; the 5 dp
			// becomes 10 px at a density of 2.0.
			if (home != null && home.getPaddingRight() == 0) {
				home.setPadding(home.getPaddingLeft(), home.getPaddingTop(), (int) (5*this.getResources().getDisplayMetrics().density), home.getPaddingBottom());
			}
		} else {
			TextView title = (TextView) this.findViewById(android.R.id.title);
			if (title != null) {
				// On the old title bar, places the app icon to the left of the title text, with
				// the same 5 dp gap.
				title.setCompoundDrawablePadding((int) (5*this.getResources().getDisplayMetrics().density));
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon, 0, 0, 0);
				title.invalidate();
			}
		}
	}

}
