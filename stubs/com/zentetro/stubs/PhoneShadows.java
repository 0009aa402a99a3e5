/*
 * Stand-ins for parts of the phone that Robolectric lacks. Robolectric's own TabActivity, TabHost
 * and TabSpec shadows only record the tabs, so GcallMain's tab code would find no tab views: these
 * pass-through shadows let the real Android tab code run, and LocalActivity starts, pauses and
 * resumes each tab's activity the way the phone's LocalActivityManager would. AppContext lets an
 * app that targets an SDK before 21 start a service by action, as the phone does.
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
import org.robolectric.android.controller.ActivityController;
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
		private final Map<String, ActivityController<? extends Activity>> mActivities = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> mCurrent;
		private boolean mResumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> activity = mActivities.get(id);
			if (activity == null) {
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
				mActivities.put(id, activity);
			}
			// the tab left is paused and the tab shown resumed, while the parent is resumed
			if (activity != mCurrent && mResumed) {
				if (mCurrent != null) mCurrent.pause();
				activity.resume();
			}
			mCurrent = activity;
			return activity.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			mResumed = true;
			if (mCurrent != null) mCurrent.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			mResumed = false;
			if (mCurrent != null) mCurrent.pause();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : mCurrent.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> activity = mActivities.get(id);
			return activity == null ? null : activity.get();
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
