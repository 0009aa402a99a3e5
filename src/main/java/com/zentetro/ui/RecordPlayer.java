/*
 * Prepares a MediaPlayer asynchronously on the URL from the intent and shows the number beside it.
 * Until onPrepared sets mPrepared and sizes the seek bar to the duration in milliseconds, clicks
 * and drags are ignored. If setDataSource or prepareAsync throws, the error is logged and the
 * controls stay inert. Starting playback posts mFollow, which moves the seek bar to the current
 * position every 500 ms while the player plays.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentetro.R;
import com.zentetro.utils.Log;

/**
 * Plays the recording of a call (extras RECORD_URL and PHONE_NUMBER): the button plays and pauses
 * the stream, the seek bar follows it and moves it.
 */
public class RecordPlayer extends Activity {
	private static final String THIS_FILE = "GCALL-RECORD-PLAYER";

	private MediaPlayer mPlayer;
	private Button mBtnPlayPause;
	private SeekBar mSeekBar;
	private boolean mPrepared = false;
	private Handler mHandler = new Handler();

	private final Runnable mFollow = new Runnable() {
		public void run() {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mSeekBar.setProgress(mPlayer.getCurrentPosition());
				// The runnable reposts itself only while playing, so a pause or the end of the
				// stream ends the loop; the play branch of the button posts it again.
				mHandler.postDelayed(this, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_player_activity);

		String url = getIntent().getStringExtra("RECORD_URL");
		((TextView) findViewById(R.id.phone_number)).setText(getIntent().getStringExtra("PHONE_NUMBER"));
		mBtnPlayPause = (Button) findViewById(R.id.btn_play_pause);
		mSeekBar = (SeekBar) findViewById(R.id.play_seekbar);

		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mSeekBar.setMax(mp.getDuration());
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mBtnPlayPause.setText(R.string.record_play);
				mSeekBar.setProgress(0);
			}
		});
		try {
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(THIS_FILE, "PLAYER", e);
		}

		mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mPrepared) return;
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					mBtnPlayPause.setText(R.string.record_play);
				} else {
					mPlayer.start();
					mBtnPlayPause.setText(R.string.record_pause);
					mHandler.post(mFollow);
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Checking fromUser keeps the setProgress calls made by mFollow and onCompletion
				// from seeking the player back onto its own position.
				if (fromUser && mPrepared) mPlayer.seekTo(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Callbacks are removed first, because a pending mFollow would otherwise call isPlaying on
		// the released player, which throws IllegalStateException.
		mHandler.removeCallbacks(mFollow);
		mPlayer.release();
		super.onDestroy();
	}
}
