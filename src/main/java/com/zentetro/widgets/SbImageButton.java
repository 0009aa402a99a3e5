/*
 * Image button whose background is a StateListDrawable of three ImageStateDrawables that share one
 * label and gravity but use different images for the pressed, disabled and normal looks.
 */
package com.zentetro.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SbImageButton extends ImageButton {
	/**
	 * Passed as the gravity argument to setState; ImageStateDrawable centres the label only for
	 * the centre value.
	 */
	public static final int LABEL_GRAVITY_BOTTOM = 0x1;
	public static final int LABEL_GRAVITY_CENTER = 0x2;

	Context context;

	public SbImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SbImageButton(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The three image arguments are drawable resource ids, each decoded into its own
	 * ImageStateDrawable.
	 */
	public void setState(String label, int gravity, int imageNormal,
			int imageClick, int imageClosed) {
		ImageStateDrawable nstate = new ImageStateDrawable(context, imageNormal,
				label, gravity);
		ImageStateDrawable cstate = new ImageStateDrawable(context, imageClick,
				label, gravity);
		ImageStateDrawable dstate = new ImageStateDrawable(context, imageClosed,
				label, gravity);
		setStateImageDrawables(nstate, cstate, dstate);
	}

	private void setStateImageDrawables(Drawable normal, Drawable selected,
			Drawable disabled) {
		StateListDrawable states = new StateListDrawable();

		int state_enabled = android.R.attr.state_enabled;
		int state_focused = android.R.attr.state_focused;
		int state_pressed = android.R.attr.state_pressed;

		// StateListDrawable uses the first entry that matches, in the order added; the pressed art
		// applies only while the button is enabled and not focused, so a focused press falls
		// through to the normal art.
		states.addState(new int[] { state_enabled, -state_focused,
				state_pressed }, selected);// on
		states.addState(new int[] { -state_enabled, -state_focused }, disabled);// off
		// The empty state set matches everything, so it has to be added last to act as the
		// fallback.
		states.addState(new int[] {}, normal);// init

		// The states are set as the background, not as the button's image content.
		setBackgroundDrawable(states);
	}
}
