package com.melrorio.songs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one track of the current playlist with a MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	private static final String ACTION_PLAY = "com.melrorio.songs.AudioService.action.PLAY";
	private static final String EXTRA_URI = "com.melrorio.songs.AudioService.extra.URI";

	/** The running service, if any. */
	private static volatile AudioService instance;

	MediaPlayer player;
	/** The playlist that the track being played belongs to. */
	private Playlist playlist;

	static Intent createPlayIntent(Context context, String uri) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_URI, uri);
	}

	/**
	 * Called with the loaded playlist before it becomes current, so getCurrentPlaylist() still
	 * returns the one it replaces.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		stopIfReplaced(playlist);
	}

	/** Called with the expanded playlist before it becomes current, as onPlaylistLoaded is. */
	static void onPlaylistExpanded(Playlist playlist) {
		stopIfReplaced(playlist);
	}

	/**
	 * Stops playback when the playlist played is the current one and another replaces it. The
	 * playlist managers call from their worker thread; the player is used on the main thread.
	 */
	private static void stopIfReplaced(final Playlist replacement) {
		final Playlist replaced = AudioplayerPlaylistManager.getCurrentPlaylist();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.player != null && service.playlist == replaced
						&& replacement != replaced) {
					service.stop();
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_URI));
		}
		return START_NOT_STICKY;
	}

	private void play(String uri) {
		stop();
		playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		try {
			player.setDataSource(uri);
			player.prepareAsync();
		}
		catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		stop();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
