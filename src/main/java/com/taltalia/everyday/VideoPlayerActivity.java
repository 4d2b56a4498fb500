/*
 * Plays a video, named by the "VideoPath" intent extra, on a SurfaceView. It uses a copy already
 * in the app's external Movies directory when one exists; otherwise it checks the network type and
 * downloads the video through DownloadManager first, asking for confirmation on a mobile network.
 * Playback starts only after the surface exists and the MediaPlayer has reported both that it is
 * prepared and a usable video size. onPrepared and onVideoSizeChanged each check both flags, so
 * whichever callback arrives last calls startPlayback. The player is released on pause and
 * destroy, and the position in playPosition survives recreation through the saved state. A
 * once-per-second timer posts the remaining time and played percentage to the UI thread.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltalia.everyday.components.ConfirmLessonTimeDialog;
import com.taltalia.everyday.download.DownloadCompleteReceiver;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for every MediaPlayer and surface callback, so all of them read and
 * write the fields below on the same instance.
 */
public class VideoPlayerActivity extends Activity
		implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener {

	/**
	 * The text after the last "/" here also names the local file, so any two paths ending in the
	 * same name share one cached copy.
	 */
	private String videoPath = "";
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * This flag and prepared must both be true before startPlayback runs; resetState clears both
	 * for every new load.
	 */
	private boolean videoSizeKnown = false;
	private boolean prepared = false;

	private int videoWidth;
	private int videoHeight;
	/**
	 * Position in milliseconds. It is captured on pause and on a user pause, and restored from the
	 * saved state. The value 0 means start from the beginning, and onResume only reloads when it
	 * is above 0.
	 */
	private int playPosition = 0;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to know whether a
	 * display is available.
	 */
	private Boolean surfaceReady = false;


	//--- ui components
	private ImageView operateArea;
	private ProgressBar bufferProgress;
	private ImageButton closeButton;
	private ImageButton pauseStartButton;
	private TextView durationText;
	private ViewGroup connectingArea;
	private ViewGroup topControl;
	private ViewGroup bottomControl;

	/**
	 * Null whenever no progress updates are scheduled; releasePlayer and onCompletion cancel it
	 * and set it back to null.
	 */
	private Timer progressTimer;

	private DownloadCompleteReceiver downloadReceiver;

	/**
	 * Set once a download is enqueued; downloadFinished is set only by the receiver callback.
	 * onDestroy reads both.
	 */
	private boolean downloadStarted;
	private boolean downloadFinished;

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_video_player);
		downloadReceiver = new DownloadCompleteReceiver();

		operateArea = findViewById(R.id.video_operate_area);
		operateArea.setOnClickListener(operateAreaClickListener);
		surfaceView = findViewById(R.id.video_surface);
		videoPath = getIntent().getStringExtra("VideoPath");
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		bufferProgress = findViewById(R.id.video_buffer_progress);
		closeButton = findViewById(R.id.video_close);
		closeButton.setOnClickListener(closeClickListener);
		pauseStartButton = findViewById(R.id.video_pause_start);
		pauseStartButton.setOnClickListener(pauseStartClickListener);
		// Selected means the paused state. The button stays disabled until onPrepared, because its
		// click handler calls the player directly.
		pauseStartButton.setSelected(true);
		pauseStartButton.setEnabled(false);
		durationText =  findViewById(R.id.video_duration);
		connectingArea = findViewById(R.id.video_connecting_area);
		topControl = findViewById(R.id.video_top_control);
		bottomControl = findViewById(R.id.video_bottom_control);
		// Controls stay hidden until the user taps the operate area or playback fails.
		setControlsVisible(false);

		if (icicle != null) {
			// restore position after orientation change
			playPosition = icicle.getInt("CURRENT_POSITION");
			Log.d("VideoPlayer","get saved position " + playPosition);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("VideoPlayer","destroyed");
		super.onDestroy();
		// onPause already released the player, so this call usually finds both fields null and
		// does nothing.
		releasePlayer();
		resetState();
		// A download still running when the activity is gone is removed using the id saved in
		// downloadVideo. If no id was saved, 0 is used. One that completed while the receiver was
		// unregistered is kept.
		if (downloadStarted && !downloadFinished) {
			DownloadManager downManager = (DownloadManager) getBaseContext().getSystemService(DOWNLOAD_SERVICE);
			SharedPreferences preferences = getBaseContext().getSharedPreferences(
					"download_gym_video", Context.MODE_PRIVATE);
			long downloadId = preferences.getLong("downloadId", 0L);
			Cursor c = downManager.query(new DownloadManager.Query().setFilterById(downloadId));
			if (c == null || !c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
				downManager.remove(downloadId);
			}
			if (c != null) c.close();
		}
	}

	@Override
	protected void onPause() {
		Log.d("VideoPlayer","on Pause called");
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playPosition = mediaPlayer.getCurrentPosition();
		}
		super.onPause();
		releasePlayer();
		resetState();
		// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay balanced.
		unregisterReceiver(downloadReceiver);
	}

	@Override
	protected void onResume() {
		Log.d("VideoPlayer","on resume called");
		super.onResume();
		IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, completeFilter);
		// if we should continue playing return it to surface
		if (surfaceReady && playPosition > 0) {
			// Otherwise loading waits for surfaceCreated, which calls loadVideo itself.
			loadVideo();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("VideoPlayer","save play position");
		super.onSaveInstanceState(outState);
		// Stores the position last captured by onPause or a user pause, not a fresh reading,
		// because the player may already be released.
		outState.putInt("CURRENT_POSITION", playPosition);
	}

	/**
	 * Creates a new MediaPlayer for a local file path or a URL and starts asynchronous
	 * preparation; playback begins later from the prepared and size callbacks. Any exception
	 * during setup shows the download-failed toast and reveals the controls, so the user can close
	 * the screen.
	 */
	private void playVideo(String uri) {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(uri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.prepareAsync();
			mediaPlayer.setScreenOnWhilePlaying(true);
			//下载监听
			mediaPlayer.setOnBufferingUpdateListener(this);
			//错误监听
			mediaPlayer.setOnErrorListener(this);
			//播放完成监听
			mediaPlayer.setOnCompletionListener(this);
			//异步准备OnPreparedListener
			mediaPlayer.setOnPreparedListener(this);
			//视频播放界面大小改变监听
			mediaPlayer.setOnVideoSizeChangedListener(this);
			//设置多媒体流类型
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} catch (Exception e) {
			Log.e("VideoPlayer", "error: " + e.getMessage(), e);
			AppUtils.showToast(this, R.string.download_video_failed);
			connectingArea.setVisibility(View.GONE);
			setControlsVisible(true);
		}
	}

	private void loadVideo() {
		// Clears the size and prepared flags so the new player must report both again;
		// playPosition is kept so playback resumes where it stopped.
		resetState();
		if (isVideoDownloaded(videoPath)) {
			// For example, "a/b/intro.mp4" gives "intro.mp4". The resulting path matches the
			// destination downloadVideo gives DownloadManager, so a finished download is found on
			// the next load.
			String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
			String filePath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + fileName;
			playVideo(filePath);
		} else {
			checkNetworkAndPlay(videoPath);
		}
	}

	private void resetState() {
		videoWidth = 0;
		videoHeight = 0;
		prepared = false;
		videoSizeKnown = false;
	}

	/**
	 * The timer is cancelled before the player is released so that no new ticks are scheduled;
	 * runnables already posted still run, which is why they check for null.
	 */
	private void releasePlayer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private View.OnClickListener operateAreaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both bars are toggled together, using the top bar's visibility alone to decide.
			setControlsVisible(topControl.getVisibility() == View.GONE);
		}
	};

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener pauseStartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (pauseStartButton.isSelected()) {
				pauseStartButton.setSelected(false);
				mediaPlayer.start();
				// The timer is gone after a completion, so a replay starts it again.
				if (progressTimer == null) startProgressUpdates();
			} else {
				pauseStartButton.setSelected(true);
				mediaPlayer.pause();
				// Kept here because onPause only reads the position from a player that is still
				// playing.
				playPosition = mediaPlayer.getCurrentPosition();
			}
		}
	};

	private void setControlsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		topControl.setVisibility(visibility);
		bottomControl.setVisibility(visibility);
	}

	private void startPlayback() {
		Log.v("VideoPlayer", "startVideoPlayback");
		// Sets the surface buffer to the video's own dimensions; onVideoSizeChanged sizes the view
		// on screen separately.
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		// Resumes a restored or paused position; 0 starts from the beginning.
		mediaPlayer.seekTo(playPosition);
		mediaPlayer.start();
		connectingArea.setVisibility(View.GONE);
		// Each call creates a new Timer and replaces the field.
		startProgressUpdates();
	}

	public void startProgressUpdates() {
		progressTimer = new Timer();
		// The task runs on the timer's own thread, first at once and then every 1000 ms, so all
		// view changes are posted to the UI thread.
		progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The posted runnables run later on the UI thread, after the player may have been
				// released, so they check it again. The try only covers the check itself.
				try {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						durationText.post(new Runnable() {
							@Override
							public void run() {
								if (mediaPlayer != null) showDuration(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition());
							}
						});
						bufferProgress.post(new Runnable() {
							@Override
							public void run() {
								// For example, a position of 30000 ms in a 120000 ms video gives
								// 100*30000/120000 = 25.
								if (mediaPlayer != null) bufferProgress.setProgress(100 * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
							}
						});
					}
				} catch (Exception e) {
					Log.e("VideoPlayer","mMediaPlayer released");
				}
			}
		}, 0, 1000);
	}

	/**
	 * Shows only minutes and seconds. For example, 3725000 ms is above one hour, becomes 125000,
	 * and shows as "02:05". Exactly 3600000 is not reduced and shows "60:00".
	 */
	public void showDuration(int timeInMilli) {
		if (timeInMilli > 3600000) {
			timeInMilli = timeInMilli % 3600000;
		}

		int minute = timeInMilli / 60000;
		int rest = timeInMilli % 60000;
		int second = rest / 1000;

		durationText.setText(String.format("%02d:%02d", minute, second));
	}

	/**
	 * 通过onPrepared播放
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("VideoPlayer", "onPrepared called");
		prepared = true;
		// Shows the playing state and enables the button as soon as preparation ends, even while
		// startPlayback still waits for a size.
		pauseStartButton.setSelected(false);
		pauseStartButton.setEnabled(true);
		// prepared was just set, so this waits only on videoSizeKnown.
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	/**
	 * 播放完成后回到视频开头
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		Log.d("VideoPlayer", "onCompletion called");

		// Fills the bar, because the last timer tick may have landed short of 100.
		bufferProgress.setProgress(100);

		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}
		// Returns the UI to the paused state at the start, so the next click replays from the
		// beginning and starts the timer again.
		pauseStartButton.setSelected(true);
		// replay
		playPosition = 0;
		// Seeking without start leaves the player paused at the beginning.
		mediaPlayer.seekTo(0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		connectingArea.setVisibility(View.GONE);
		setControlsVisible(true);
		AppUtils.showToast(this, R.string.download_video_failed);
		// Returning false makes MediaPlayer also call onCompletion, which cancels the timer and
		// seeks back to 0.
		return false;
	}

	/**
	 * 通过onVideoSizeChanged回调获得视频的大小
	 * Called to indicate the video size
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("VideoPlayer", "onVideoSizeChanged called");
		// A zero dimension returns before videoSizeKnown is set, so playback does not start from
		// this report.
		if (width == 0 || height == 0) {
			Log.e("VideoPlayer", "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		
		
		int orientation = getResources().getConfiguration().orientation;
		// Asks for the orientation that matches the video's shape. If the current orientation
		// differs, it returns without recording the size, so playback waits for a later report in
		// the matching orientation.
		if (width < height) {
			// portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				// skip
				return;
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// skip
				return;
			}
		}
		videoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;
		
		float videoRatio = ((float) videoWidth) / videoHeight;
		int screenWidth = AppUtils.getScreenWidth(this);
		int screenHeight = AppUtils.getScreenHeight(this);
		float screenRatio = ((float) screenWidth) / screenHeight;
		
		// scale the surface to fit the screen while keeping the video's aspect ratio
		ViewGroup.LayoutParams surfaceLayoutParams = surfaceView.getLayoutParams();
		// Fits the surface to the screen by width or by height. On a 1920x1080 screen (ratio about
		// 1.78), a 1920x800 video (2.4) gets 1920x800, and a 1440x1080 video (about 1.33) gets
		// 1440x1080.
		if (videoRatio > screenRatio) {
			surfaceLayoutParams.width = screenWidth;
			surfaceLayoutParams.height = (int) (screenWidth / videoRatio);
		} else {
			surfaceLayoutParams.width = (int) (videoRatio * screenHeight);
			surfaceLayoutParams.height = screenHeight;
		}
		surfaceView.setLayoutParams(surfaceLayoutParams);
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	/**
	 * 监听下载，通过onbufferingupdate监听下载进度
	 * Called to indicate progress of the buffer.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d("VideoPlayer", "onBufferingUpdate percent:" + percent);
		// The secondary progress shows the buffered percentage; the primary progress, set by the
		// timer, shows how much has played.
		bufferProgress.setSecondaryProgress(percent);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("VideoPlayer", "surfaceChanged called");
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("VideoPlayer", "surfaceDestroyed called");
		// The player is not released here; onPause does that.
		surfaceReady = false;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("VideoPlayer", "surfaceCreated called");
		surfaceReady = true;
		// The first load of every instance happens here, because onResume reloads only when
		// playPosition is above 0.
		loadVideo();
	}

    private void downloadVideo(String videoPath, Context context) {
        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
        DownloadManager downManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoPath));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Same directory and file name that loadVideo and isVideoDownloaded look for.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, fileName);
        // 表示允许MediaScanner扫描到这个文件，默认不允许。
        request.allowScanningByMediaScanner();
        long downloadId = downManager.enqueue(request);
        downloadStarted = true;
        SharedPreferences preferences = getSharedPreferences(
                "download_gym_video", Context.MODE_PRIVATE);
        // 保存downloadId
        preferences.edit().putLong("downloadId", downloadId).apply();
        // Replaces any earlier callback. The path the receiver reports goes straight to playVideo,
        // and downloadFinished is set so that onDestroy keeps the file.
        downloadReceiver.setDownloadCompleteCallback(new DownloadCompleteReceiver.DownloadCompleteCallback() {
            @Override
            public void onDownloadComplete(String path) {
                downloadFinished = true;
                playVideo(path);
            }
        });
    }

    private void checkNetworkAndPlay(final String videoPath) {
        // 0: no network, 1: wifi, 2: mobile network
        switch (AppUtils.getNetworkType(this)) {
            case 0:
                AppUtils.showToast(this, R.string.str_err_network_failure);
                // With no network the screen closes at once, since there is nothing to play.
                finish();
                break;
            case 1:
                // On Wi-Fi the download starts without asking.
                downloadVideo(videoPath, getBaseContext());
                break;
            case 2:
                final ConfirmLessonTimeDialog dialog = new ConfirmLessonTimeDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
                dialog.setLessonTimeText(R.string.text_warn_for_mobile_network);
                Drawable alertDialogbg = ContextCompat.getDrawable(this, R.drawable.radius_13dp_dialog_bg_white);
                dialog.getWindow().setBackgroundDrawable(alertDialogbg);
                dialog.getLessonTimeText().setTextSize(20.0F);
                dialog.getLessonTimeText().setMaxEms(12);

                // Confirm downloads the video; cancel closes the whole screen, not just the
                // dialog.
                dialog.getConfirmText().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        downloadVideo(videoPath, getBaseContext());
                    }
                });

                dialog.getCancelText().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
            // Any other value leaves the connecting area showing with nothing loading.
            default:
                break;
        }
    }

    private boolean isVideoDownloaded(String videoPath) {
        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
        String fileVideoPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + fileName;
        File file = new File(fileVideoPath);

        // Only the file's existence is checked, not its size or whether it is complete.
        return file.exists();
    }
}
