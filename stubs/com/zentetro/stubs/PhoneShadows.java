/*
 * Stand-ins for parts of the phone that Robolectric lacks. Robolectric's own TabActivity, TabHost
 * and TabSpec shadows only record the tabs, so GcallMain's tab code would find no tab views: these
 * pass-through shadows let the real Android tab code run, and LocalActivity starts each tab's
 * activity the way the phone's LocalActivityManager would. AppContext lets an app that targets an
 * SDK before 21 start a service by action, as the phone does.
 */
package com.zentetro.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.os.Build;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

public class PhoneShadows {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivity {
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Activity activity = mActivities.get(id);
			if (activity == null) {
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				mActivities.put(id, activity);
			}
			mCurrent = activity;
			return activity.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}
	}

	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class AppContext extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(intent);
			}
		}
	}
}
