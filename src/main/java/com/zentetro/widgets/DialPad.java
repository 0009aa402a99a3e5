/*
 * Inflates the dial pad layout into this view and routes every button listed in the static table
 * to one click handler. A click looks up the button id in the table and passes the button's key
 * code and dial value to the registered listener. Digits carry their own value, star carries 10
 * and pound 11, and the contact, dial and SMS buttons carry -1 with app-defined key codes.
 */
package com.zentetro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zentetro.GlobalConst;
import com.zentetro.R;

import java.util.HashMap;
import java.util.Map;

public class DialPad extends LinearLayout implements OnClickListener {
	// button id -> { dial value, key code }
	private static final Map<Integer, int[]> mDialButtons = new HashMap<Integer, int[]>() {
		// The table is an anonymous HashMap subclass filled by an instance initializer, and
		// HashMap is Serializable, so the subclass declares its own serialVersionUID.
		private static final long serialVersionUID = 1L;

		{
			put(R.id.dial_0, new int[] { 0, KeyEvent.KEYCODE_0 });
			put(R.id.dial_1, new int[] { 1, KeyEvent.KEYCODE_1 });
			put(R.id.dial_2, new int[] { 2, KeyEvent.KEYCODE_2 });
			put(R.id.dial_3, new int[] { 3, KeyEvent.KEYCODE_3 });
			put(R.id.dial_4, new int[] { 4, KeyEvent.KEYCODE_4 });
			put(R.id.dial_5, new int[] { 5, KeyEvent.KEYCODE_5 });
			put(R.id.dial_6, new int[] { 6, KeyEvent.KEYCODE_6 });
			put(R.id.dial_7, new int[] { 7, KeyEvent.KEYCODE_7 });
			put(R.id.dial_8, new int[] { 8, KeyEvent.KEYCODE_8 });
			put(R.id.dial_9, new int[] { 9, KeyEvent.KEYCODE_9 });
			put(R.id.dial_pound, new int[] { 11, KeyEvent.KEYCODE_POUND });
			put(R.id.dial_star, new int[] { 10, KeyEvent.KEYCODE_STAR });
			// -1 marks buttons that stand for an action rather than a digit, so listeners can tell
			// them apart by dial value.
			put(R.id.dial_contact, new int[] { -1, GlobalConst.USER_KEY_CODE_CONTACT });
			put(R.id.dial_dial, new int[] { -1, GlobalConst.USER_KEY_CODE_DIAL });
			put(R.id.dial_sms, new int[] { -1, GlobalConst.USER_KEY_CODE_SMS });
		}
	};

	/**
	 * Stays null until setOnDialKeyListener is called, and clicks are dropped while it is null.
	 */
	OnDialKeyListener onDialKeyListener;

	public interface OnDialKeyListener {
		/**
		 * The key code comes first and the dial value second, which is the reverse of the order in
		 * the table's arrays.
		 */
		void onTrigger(int keyCode, int dialValue);
	}

	public DialPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Because attachToRoot is true, the layout's buttons become children of this LinearLayout,
		// so onFinishInflate can find them by id.
		inflater.inflate(R.layout.dialpad, this, true);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each id in the table must resolve to an ImageButton in the inflated layout; a missing id
		// gives null and the setOnClickListener call would throw.
		for (int buttonId : mDialButtons.keySet()) {
			final ImageButton button = (ImageButton) findViewById(buttonId);
			button.setOnClickListener(this);
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		onDialKeyListener = listener;
	}

	private void dispatchDialKeyEvent(int buttonId) {
		// Clicks from ids that are not in the table are ignored as well.
		if (onDialKeyListener != null && mDialButtons.containsKey(buttonId)) {
			int[] datas = mDialButtons.get(buttonId);
			// For example, dial_pound triggers onTrigger(KEYCODE_POUND, 11).
			onDialKeyListener.onTrigger(datas[1], datas[0]);
		}

	}

	@Override
	public void onClick(View v) {
		dispatchDialKeyEvent(v.getId());
	}

}
