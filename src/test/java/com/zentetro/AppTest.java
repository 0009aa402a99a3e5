/*
 * Robolectric base class whose @Before runs before each subclass test. It sets up the phone stubs,
 * then puts the app's static flags, lists and serials back to their start values, so a test sees
 * none of the state an earlier test left in the shared process. Last, it opens AppPrefs on the
 * test application. setStatic and getStatic reach private static fields by reflection.
 */
package com.zentetro;

import android.content.Intent;

import com.zentetro.stubs.Phone;
import com.zentetro.ui.ContactsDataContainer;
import com.zentetro.ui.CountryContainer;
import com.zentetro.ui.RecentCalls;
import com.zentetro.utils.AppPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the phone set up as the start does, and the app's process-wide state new. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppPrefs prefs;

	@Before
	public void setUpPhone() throws Exception {
		Phone.setUp();
		Splash.mInit = false;
		setStatic(GcallMain.class, "mLoadRoaming", false);
		setStatic(GcallAlarmService.class, "isRunning", false);
		GcallMain.mRoamingList = null;
		GcallMain.mRoamingSerial = null;
		ContactsDataContainer.mLoadContacts = false;
		CountryContainer.clearCountryList();
		CountryContainer.mCountrySerial = null;
		CountryContainer.setCountryUrl(null);
		((ArrayList<?>) getStatic(RecentCalls.class, "mRecentCalls")).clear();
		prefs = new AppPrefs(RuntimeEnvironment.getApplication());
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getStatic(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	protected static void idle() {
		// Runs the tasks posted to the main looper so their effects are visible to the following
		// asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		// Each call removes the intent it returns, so repeated calls walk the queue of started
		// activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
