/*
 * Builds a vertical index strip with one TextView row per section label, either Korean initial
 * consonants or English letters, depending on a stored locale preference. Touches reach a
 * GestureDetector, whose down and scroll callbacks convert the touch y into a row index using a
 * fixed row height. Each callback highlights that row, reports its text to the listener, shows the
 * bordered background, and schedules a fade back to a transparent background two seconds later
 * through a Handler. mOldTextView remembers the highlighted row between callbacks, and onDown sets
 * it before any onScroll in the same gesture reads it.
 */
package com.zentetro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class IndexScrollView extends LinearLayout implements
		GestureDetector.OnGestureListener {
	/**
	 * Rows are added in this array order from top to bottom, and the last entry is the catch-all
	 * section.
	 */
	private static final String[] INITIAL_HANGUL_SECTIONS = { "ㄱ", "ㄴ", "ㄷ",
			"ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "기타" };

	public static final String[] INITIAL_ENGLISH_SECTION = { "A", "B", "C",
			"D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z","#" };

	private static final int MAX_TEXT_SIZE = 18;
	private static final int DEFAULT_TEXT_SIZE = 10;
	private static final int DEFAULT_TEXT_HEIGHT = 22;
	private static final String DEFAULT_INDEX_TEXT_COLOR = "#339748";
	/**
	 * These sizes are static, so they are shared by all instances and rewritten by every call to
	 * init.
	 */
	private static float mDensity;

	private static int mTextHeight;
	private static int mTextSize;
	Handler mHandler = new Handler();

	private Context mContext;
	private TextView mCurrentTextView;
	private TextView mOldTextView;
	private AppPrefs mPrefs;
	private String[] mSection;
	private GestureDetector gestureScanner;
	private List<TextView> mTextViewList = new ArrayList<TextView>();

	/**
	 * A single Runnable instance is used so that removeCallbacks can cancel a fade that is still
	 * pending.
	 */
	private FadingWindow mFadingWindow = new FadingWindow();

	public interface OnScrollChangeListener {
		void onTrigger(String section);
	}

	OnScrollChangeListener onScrollChangeListener;

	public IndexScrollView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public IndexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();
	}

	void init() {
		mSection = null;
		mOldTextView = null;
		gestureScanner = new GestureDetector(this);
		// The list is cleared so that its indexes match exactly the rows added below, which the
		// y-to-row mapping relies on.
		mTextViewList.clear();
		mPrefs = new AppPrefs(mContext);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.index_scrollview, this, true);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.drawable.index_scrollview_border);

		mDensity = mContext.getResources().getDisplayMetrics().density;
		if (mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase(
				"한국어")) {
			// Adding 0.5 rounds to the nearest pixel; at density 1.5 the height is (int) 33.5 = 33
			// and the size is (int) 15.5 = 15, while at density 2 the size is 20, which the cap
			// lowers to 18.
			mTextHeight = (int) (DEFAULT_TEXT_HEIGHT * mDensity + 0.5f);
			mTextSize = (int) (DEFAULT_TEXT_SIZE * mDensity + 0.5f);
			if (mTextSize > MAX_TEXT_SIZE)
				mTextSize = MAX_TEXT_SIZE;
		} else {
			// The 27 English rows use smaller units than the 15 Korean rows; at density 2 the
			// height is 30 and the size is 16.
			mTextHeight = (int) (15 * mDensity + 0.5f);
			mTextSize = (int) (8 * mDensity + 0.5f);
			if (mTextSize > MAX_TEXT_SIZE)
				mTextSize = MAX_TEXT_SIZE;
		}

		// Every row shares this height, and both the setCurrentTextView and getCurrentTextView
		// mappings assume it.
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				mTextHeight);
		if (mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase(
				"한국어")) {
			for (int i = 0; i < INITIAL_HANGUL_SECTIONS.length; i++) {
				TextView section = new TextView(getContext());
				section.setBackgroundColor(Color.TRANSPARENT);
				section.setText(INITIAL_HANGUL_SECTIONS[i]);
				section.setTextColor(Color.WHITE);
				section.setTextSize(mTextSize);
				section.setTypeface(Typeface.DEFAULT_BOLD);
				section.setGravity(Gravity.CENTER);
				addView(section, param);
				mTextViewList.add(section);
			}
		} else {
			for (int i = 0; i < INITIAL_ENGLISH_SECTION.length; i++) {
				TextView section = new TextView(getContext());
				section.setBackgroundColor(Color.TRANSPARENT);
				section.setText(INITIAL_ENGLISH_SECTION[i]);
				section.setTextColor(Color.WHITE);
				section.setTextSize(mTextSize);
				section.setTypeface(Typeface.DEFAULT_BOLD);
				section.setGravity(Gravity.CENTER);
				addView(section, param);
				mTextViewList.add(section);
			}
		}
		// The strip starts in its faded look until the first touch.
		setFade(true);

	}

	private void fadingWindow() {
		setFade(true);
	}

	private final class FadingWindow implements Runnable {
		public void run() {
			fadingWindow();
		}
	}

	/**
	 * The array is cloned, so later changes the caller makes to its array do not reach the stored
	 * copy.
	 */
	public void setSections(String[] sections) {
		if (mSection == null) {
			mSection = new String[sections.length];
		}

		mSection = sections.clone();
	}

	private void setTextColor(int color) {
		for (int i = 0; i < mTextViewList.size(); i++) {
			TextView section = mTextViewList.get(i);
			section.setTextColor(color);
		}
	}

	/**
	 * true gives the idle look, with a transparent background and dark gray text; false gives the
	 * active look, with the border and white text.
	 */
	private void setFade(boolean fade) {
		if (fade) {
			this.setBackgroundColor(Color.TRANSPARENT);
			setTextColor(Color.DKGRAY);
		} else {
			this.setBackgroundResource(R.drawable.index_scrollview_border);
			setTextColor(Color.WHITE);
		}
	}

	/**
	 * Subtracts one row height per step until the remaining y fits inside a row; with a 33 px
	 * height and y = 70 the steps are 70 to 37 to 4, which selects index 2. A y of exactly 33
	 * stays in row 0, and a y below the last row is clamped to the last row.
	 */
	private TextView setCurrentTextView(int posY) {
		int i = 0;

		for (i = 0; i < mTextViewList.size(); i++) {
			if (posY <= mTextHeight)
				break;
			else
				posY -= mTextHeight;
		}

		if (i >= mTextViewList.size())
			i = mTextViewList.size() - 1;

		// The previously highlighted row goes back to white before the new row is coloured.
		if (mOldTextView != null) {
			mOldTextView.setTextColor(Color.WHITE);
		}

		mOldTextView = mTextViewList.get(i);
		mCurrentTextView = mOldTextView;
		mCurrentTextView.setTextColor(Color
				.parseColor(DEFAULT_INDEX_TEXT_COLOR));

		return mCurrentTextView;
	}

	/**
	 * Uses the same mapping as setCurrentTextView but only recolours when the row changes, and it
	 * expects mOldTextView to have been set by onDown.
	 */
	private TextView getCurrentTextView(int posY) {
		int i = 0;
		for (i = 0; i < mTextViewList.size(); i++) {
			if (posY <= mTextHeight)
				break;
			else
				posY -= mTextHeight;
		}

		if (i >= mTextViewList.size())
			i = mTextViewList.size() - 1;

		if (mOldTextView == mTextViewList.get(i)) {
			return mOldTextView;
		} else {
			mOldTextView.setTextColor(Color.WHITE);
			mOldTextView = mTextViewList.get(i);
			mCurrentTextView = mOldTextView;
			mCurrentTextView.setTextColor(Color
					.parseColor(DEFAULT_INDEX_TEXT_COLOR));
			return mCurrentTextView;
		}
	}

	/**
	 * Returning true makes onTouchEvent claim the down event, so the rest of the gesture's events,
	 * scrolls included, keep arriving.
	 */
	public boolean onDown(MotionEvent e) {
		TextView ctv = setCurrentTextView((int) e.getY());
		if (onScrollChangeListener != null) {
			String text = ctv.getText().toString();
			onScrollChangeListener.onTrigger(text);
		}

		setFade(false);
		// setFade(false) has just painted every row white, so the highlight must be applied again
		// after it.
		ctv.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
		// Cancelling first means only the latest touch's 2000 ms timer can fade the strip.
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		TextView ctv = getCurrentTextView((int) e2.getY());
		if (onScrollChangeListener != null)
			onScrollChangeListener.onTrigger(ctv.getText().toString());

		setFade(false);
		ctv.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Every touch event is handed to the detector, and its result is returned as this view's
	 * result.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureScanner.onTouchEvent(event);
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		onScrollChangeListener = listener;
	}
}
