/*
 * Plays the phone around the app, as a stand-in for the device: starts the server stand-in,
 * registers the contacts stand-in with a few contacts, grants the app's permissions, sets the
 * network country, installs another app, and hands the alarm service's binder to bindService.
 */
package com.zentetro.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zentetro.GcallAlarmService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	public static ContactsStub contacts;

	/** Starts the servers and sets the phone up in the kr network with a few contacts. */
	public static void setUp() throws Exception {
		Server.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.VIBRATE);
		setNetworkCountry("kr");
		contacts = ContactsStub.register();
		contacts.addContact("Alice Brown", "+12125550100");
		contacts.addContact("김철수", "+8613800138000");
		contacts.addContact("박영희", "010-5550-1111");
		contacts.addContact("Zed Young", "0044 20 7555 0199");
		contacts.addContact("123 Taxi", "+819012345678");
	}

	public static void setNetworkCountry(String iso) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
	}

	/** Another app on the phone, which holds none of this app's permissions. */
	public static Context otherApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		return app.createPackageContext(other.packageName, 0);
	}

	/** Creates the alarm service as the phone would on startService, and routes bindService to it. */
	public static GcallAlarmService startAlarmService() {
		ServiceController<GcallAlarmService> controller = Robolectric.buildService(GcallAlarmService.class).create();
		GcallAlarmService service = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GcallAlarmService.class),
				service.onBind(new Intent(app, GcallAlarmService.class)));
		return service;
	}

	/** Runs the main looper until the condition holds, as work from other threads lands there. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
