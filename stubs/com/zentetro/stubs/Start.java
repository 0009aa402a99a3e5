/*
 * The app's start on this machine (mvn -B test -Dtest=Start): plays the phone and launches the
 * app as a phone would, then prints what the main screen shows and saves it as
 * target/main-screen.png.
 */
package com.zentetro.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentetro.GcallMain;
import com.zentetro.Splash;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Phone.waitFor(() -> splash.isFinishing());

		Intent next = shadowOf(splash).getNextStartedActivity();
		GcallMain main = Robolectric.buildActivity(GcallMain.class, next).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			Phone.startAlarmService();
		}

		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("TAB " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		printTexts(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView());

		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Server.stop();
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println("DIALER: " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
