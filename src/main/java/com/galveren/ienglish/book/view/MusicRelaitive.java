/*
 * Shows a draggable audio bar that plays the file at musicpath through the MediaPlayer from
 * MediaPlayerHelp. The bar is inflated and bound on first attach, so play() must come after that.
 * Once the player is prepared, a Timer ticking every 10 ms pushes the position into the seek bar
 * and, through handler, into the current-time text. currState, shared by the prepare, completion,
 * click and seek callbacks, decides whether the play button pauses or resumes. dismiss() stops the
 * audio, notifies the UpdateListener and cancels the timer.
 */
package com.galveren.ienglish.book.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.book.R;
import com.galveren.ienglish.book.listener.UpdateListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Timer;
import java.util.TimerTask;

public class MusicRelaitive extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	private View view;

	/**
	 * Gap between the raw touch Y and the bar's top margin at ACTION_DOWN, so the bar keeps the
	 * same grab point while it moves.
	 */
	private int _yDelta;

	private ImageButton music_play, ib_finish;
	private SeekBar seekBar;
	private TextView tv_currTime, tv_totalTime;
	/**
	 * True while the user drags the thumb; the timer task skips its updates then.
	 */
	private boolean isChanging = false;
	private MediaPlayer mediaPlayer;
	private UpdateListener listener;
	/**
	 * The timer thread posts empty messages here, so the time text is changed on the thread that
	 * created this handler; exceptions are swallowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				tv_currTime.setText(toTime(mediaPlayer.getCurrentPosition()));
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Starts at 0, which neither onClick case matches, so the play button does nothing until
	 * play() or a player callback sets PAUSE or START.
	 */
	private int currState;
	private final static int PAUSE = 1;
	private final static int START = 2;

	private String musicpath;
	private Timer mTimer;
	private TimerTask mTimerTask;

	private Context context;

	public void setMusicpath(String musicpath) {
		this.musicpath = musicpath;
	}

	public MusicRelaitive(Context context) {
		super(context);

		this.context = context;
	}

	public MusicRelaitive(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The layout is inflated on the first attach only, and init() then binds all the child
		// fields.
		if (view != null) {
			return;
		}
		view = View.inflate(context, R.layout.ienglish_music_layout, null);
		RelativeLayout.LayoutParams lytp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lytp);
		// Measuring with unspecified specs gives a height before any layout pass; with a 1920 px
		// screen and a 160 px bar, the top margin becomes 1760.
		view.measure(0, 0);
		setPosition(
				view,
				FlippedjxbUtils.getScreenHeight(context)
						- view.getMeasuredHeight());

		init();
	}

	private void init() {
		view.findViewById(R.id.ib_finish).setOnClickListener(this);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		tv_currTime = (TextView) view.findViewById(R.id.textView1_curr_time);
		tv_totalTime = (TextView) view.findViewById(R.id.textView1_total_time);
		music_play = (ImageButton) view.findViewById(R.id.music_play);
		music_play.setOnClickListener(this);
		view.setOnTouchListener(this);
		addView(view);
	}

	/**
	 * Lets the player bar be dragged vertically, kept inside this layout.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			RelativeLayout.LayoutParams lParams = (LayoutParams) view
					.getLayoutParams();
			// Example: a grab at raw Y 900 with top margin 700 stores 200, and a move to raw Y
			// 1000 then gives top 800.
			_yDelta = Y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_UP:
			// A negative top becomes 1, and a top past this layout's height minus the bar's height
			// is cut to that limit: a layout of 1000 and a bar of 150 cap it at 850.
			int top = Y - _yDelta;
			top = (top < 0) ? 1 : top;
			setPosition(
					view,
					(top > this.getHeight() - view.getHeight()) ? this
							.getHeight() - view.getHeight() : top);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			top = Y - _yDelta;
			top = (top < 0) ? 1 : top;
			setPosition(
					view,
					(top > this.getHeight() - view.getHeight()) ? this
							.getHeight() - view.getHeight() : top);
			break;
		}

		// Returning true consumes the DOWN event, which keeps the MOVE and UP events coming to
		// this listener.
		return true;
	}

	/**
	 * 播放音频
	 * 
	 * @param listener
	 */
	public void play(final UpdateListener listener) {
		timerCancle();
		this.listener = listener;

		mediaPlayer = MediaPlayerHelp.getInstance();

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			currState = PAUSE;
			music_play.setBackgroundResource(R.drawable.ienglish_video_btn_on);
		}

		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(musicpath);
			// onPrepared starts playback and sets the seek bar maximum to the duration in
			// milliseconds, so progress and position share one scale.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {

					// The timer is scheduled only while the view is attached to a window.
					if (getWindowToken() != null) {
						mTimer = new Timer();
						mTimer.schedule(mTimerTask, 0, 10);
					}

					mp.start();
					currState = START;
					music_play
							.setBackgroundResource(R.drawable.ienglish_video_btn_on);
					seekBar.setMax(mediaPlayer.getDuration());
					tv_totalTime.setText(toTime(mediaPlayer.getDuration()));
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// At the end the position returns to 0 and the player pauses, so the next play
					// click starts the track over.
					mp.seekTo(0);
					mp.pause();
					music_play
							.setBackgroundResource(R.drawable.ienglish_video_btn_down);
					currState = PAUSE;
				}
			});

			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (isChanging == true) {
						return;
					}
					handler.sendEmptyMessage(0);
					try {
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
					} catch (Exception e) {
					}
				}
			};

			seekBar.setOnSeekBarChangeListener(this);
			seekBar.setProgress(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats milliseconds as zero-padded mm:ss, e.g. 125000 gives "02:05"; minutes never roll
	 * into hours, so 6000000 gives "100:00".
	 */
	private String toTime(int time) {
		int min = time / 1000 / 60;
		int sec = time / 1000 % 60;
		String strMin = min < 10 ? "0" + min : "" + min;
		String strSec = sec < 10 ? "0" + sec : "" + sec;
		return strMin + ":" + strSec;
	}

	private void setPosition(View view, int top) {
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) view
				.getLayoutParams();
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = top;
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags act here, because the timer's setProgress calls arrive with fromUser
		// false.
		if (fromUser) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				music_play
						.setBackgroundResource(R.drawable.ienglish_video_btn_down);
			}
			// A drag to the very end is pulled back one second: max 180000 and progress 180000
			// seek to 179000.
			if (seekBar.getMax() <= progress) {
				progress -= 1000;
			}
			mediaPlayer.seekTo(progress);
			tv_currTime.setText(toTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isChanging = true;
	}

	@Override
	@SensorsDataInstrumented
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Playback resumes only if it was in START before the drag; a paused player gets the seek
		// and stays paused.
		if (currState == START) {
			mediaPlayer.start();
			music_play
					.setBackgroundResource(R.drawable.ienglish_video_btn_on);
		}
		mediaPlayer.seekTo(seekBar.getProgress());
		isChanging = false;

		SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timerCancle();
	}

	@Override
	@SensorsDataInstrumented
	public void onClick(View view) {
		if (view.getId() == R.id.music_play) {
			switch (currState) {
			case START:
				mediaPlayer.pause();
				music_play
						.setBackgroundResource(R.drawable.ienglish_video_btn_down);
				currState = PAUSE;
				break;
			case PAUSE:
				mediaPlayer.start();
				music_play
						.setBackgroundResource(R.drawable.ienglish_video_btn_on);
				currState = START;
				break;
			}
		} else {
			dismiss();
		}

		SensorsDataAutoTrackHelper.trackViewOnClick(view);

	}

	/**
	 * The listener hears onClickMusic(false, null) once and is then dropped; a repeat call only
	 * stops the player and cancels the timer again.
	 */
	public void dismiss() {

		if (mediaPlayer != null) {
			MediaPlayerHelp.stop();
		}
		if (listener != null) {
			listener.onClickMusic(false, null);
			listener = null;
		}
		timerCancle();
	}

	/**
	 * Clearing both fields after cancelling lets detach, dismiss and play all call this
	 * repeatedly.
	 */
	private void timerCancle() {
		if (mTimer != null) {
			mTimerTask.cancel();
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}
	}
}
