// Stand-in for the Vitamio video player SDK (io.vov.vitamio, not served by any registry). Nothing is decoded or drawn:
// it keeps the data source, the position, a duration (10 minutes for every stream) and the playing state, and calls
// the listeners (prepared, seek complete, completion, error) on the main thread as the real player would.
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Playback is a clock rather than a decoder: while playing, the position is the saved position
 * plus elapsed uptime times the speed, capped at the duration. Completion is one posted task, due
 * after the remaining time divided by the speed. Pause, stop and reset cancel it, and a seek or
 * speed change while playing reschedules it. Unlike the real player, which reports them while it
 * decodes, the video-size, buffering and info listeners are stored but never called. The headers,
 * the display and the decoder choice have no effect.
 */
public class MediaPlayer {
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

	public static final int VIDEOCHROMA_RGB565 = 0;
	public static final int VIDEOCHROMA_RGBA = 1;

	/** Duration given to every stream opened: 10 minutes. */
	private static final long STAND_IN_DURATION = 10 * 60 * 1000L;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean hardwareDecoder;
	private Uri dataSource;
	private Map<String, String> headers;
	private SurfaceHolder display;
	private boolean prepared;
	private boolean released;
	private boolean playing;
	private long duration = -1;
	private long position;
	private long playStartedAt;
	private float speed = 1f;
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener videoSizeChangedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnBufferingUpdateListener bufferingUpdateListener;
	private OnInfoListener infoListener;
	private OnSeekCompleteListener seekCompleteListener;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			if (released || !playing) {
				return;
			}
			position = duration;
			playing = false;
			if (completionListener != null) {
				completionListener.onCompletion(MediaPlayer.this);
			}
		}
	};

	public MediaPlayer(Context context) {
		this(context, false);
	}

	public MediaPlayer(Context context, boolean preferHWDecoder) {
		this.hardwareDecoder = preferHWDecoder;
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		if (uri == null) {
			throw new IllegalArgumentException("uri is null");
		}
		this.dataSource = uri;
		this.headers = headers;
	}

	public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		setDataSource(context, uri, null);
	}

	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		if (path == null) {
			throw new IllegalArgumentException("path is null");
		}
		setDataSource(null, Uri.parse(path), null);
	}

	public void setDisplay(SurfaceHolder sh) {
		display = sh;
	}

	/**
	 * Ignored here, as are the chroma and the screen-on setting below; the real player applies
	 * them while it decodes and draws.
	 */
	public void setBufferSize(long bufSize) {
	}

	public void setVideoChroma(int chroma) {
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	/**
	 * Opens the source later on the main thread: an empty source or a local file that does not exist
	 * reports MEDIA_ERROR_UNKNOWN, anything else is prepared with the stand-in duration.
	 */
	public void prepareAsync() throws IllegalStateException {
		if (dataSource == null) {
			throw new IllegalStateException("no data source");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				if (!isOpenable(dataSource)) {
					if (errorListener != null) {
						errorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
					}
					return;
				}
				prepared = true;
				duration = STAND_IN_DURATION;
				position = 0;
				if (preparedListener != null) {
					preparedListener.onPrepared(MediaPlayer.this);
				}
			}
		});
	}

	private static boolean isOpenable(Uri uri) {
		String s = uri.toString();
		if (s.length() == 0) {
			return false;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			String path = uri.getPath();
			return path != null && new File(path).exists();
		}
		return true;
	}

	public void start() throws IllegalStateException {
		if (!prepared || released || playing) {
			return;
		}
		if (position >= duration) {
			position = 0;
		}
		playing = true;
		playStartedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
	}

	public void pause() throws IllegalStateException {
		if (!playing) {
			return;
		}
		position = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(completion);
	}

	public void stop() throws IllegalStateException {
		pause();
		prepared = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Moves the position at once; onSeekComplete follows on the main thread. */
	public void seekTo(long msec) throws IllegalStateException {
		if (!prepared || released) {
			return;
		}
		position = Math.max(0, Math.min(msec, duration));
		if (playing) {
			playStartedAt = SystemClock.uptimeMillis();
			scheduleCompletion();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released && seekCompleteListener != null) {
					seekCompleteListener.onSeekComplete(MediaPlayer.this);
				}
			}
		});
	}

	private void scheduleCompletion() {
		handler.removeCallbacks(completion);
		long left = (long) ((duration - position) / speed);
		handler.postDelayed(completion, Math.max(0, left));
	}

	public long getCurrentPosition() {
		if (!playing) {
			return position;
		}
		long now = position + (long) ((SystemClock.uptimeMillis() - playStartedAt) * speed);
		return Math.min(now, duration);
	}

	public long getDuration() {
		return prepared ? duration : -1;
	}

	public void setPlaybackSpeed(float speed) {
		if (speed <= 0) {
			return;
		}
		if (playing) {
			position = getCurrentPosition();
			playStartedAt = SystemClock.uptimeMillis();
		}
		this.speed = speed;
		if (playing) {
			scheduleCompletion();
		}
	}

	/** No video is decoded, so the size is 0 x 0. */
	public int getVideoWidth() {
		return 0;
	}

	public int getVideoHeight() {
		return 0;
	}

	public float getVideoAspectRatio() {
		return 0f;
	}

	/** No frame is decoded. */
	public Bitmap getCurrentFrame() {
		return null;
	}

	public long audioTrackInit() {
		return 0;
	}

	public void audioInitedOk(long result) {
	}

	public void reset() {
		handler.removeCallbacksAndMessages(null);
		playing = false;
		prepared = false;
		dataSource = null;
		headers = null;
		position = 0;
		duration = -1;
	}

	public void release() {
		reset();
		released = true;
		display = null;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		videoSizeChangedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}
}
