/*
 * On create the screen registers two local-broadcast receivers and binds AudioCacheService. It
 * then loads the saved playlist or shows the current one. Playlist broadcasts drive the list:
 * NOT_LOADED expands the base playlist from resources, ERROR shows a message, and the rest redraw
 * it. Once bound, the cache is switched to the playlist id's file and its statuses label the rows,
 * which cache broadcasts refresh. onDestroy undoes the receivers and binding and releases the
 * metadata retriever.
 */
package com.melrorio.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the playlist's artwork and tracks. Tapping a track plays it; each track can
 * show its info, and be downloaded for offline play.
 */
public class AudioplayerActivity extends Activity {
	/** The playlist is saved to and loaded from this private file. */
	private static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * The actions listened for are this prefix plus STATUS_CHANGE, LOADED or ERROR.
	 */
	private static final String AUDIO_CACHE_PREFIX = "com.melrorio.songs.AudioCache.broadcast.";

	/** The message of the last error that the stream info loader reported for a track. */
	String streamError;
	// Dialog 2's fields.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean infoShown;
	/** Dialog 2's text, made from its fields. */
	private String infoText;
	/** The track's media, opened to read its info. */
	private MediaMetadataRetriever retriever;

	/**
	 * This is null before onServiceConnected and after onServiceDisconnected. play passes it on as
	 * it is, and the other uses check it.
	 */
	private AudioCacheService audioCache;
	private final TrackAdapter adapter = new TrackAdapter();
	private ImageView artworkView;
	private TextView messageView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandBasePlaylist();
			}
			else if (AudioplayerPlaylistManager.BROADCAST_ERROR.equals(action)) {
				messageView.setText(getString(R.string.playlist_error,
						intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS)));
			}
			else {
				// This branch gets PLAYLIST_LOADED and PLAYLIST_EXPANDED, the filter's other two
				// actions.
				showPlaylist();
			}
		}
	};

	private final BroadcastReceiver audioCacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three actions may carry a message. The rows are always rebound so their
			// status labels follow the cache.
			String message = intent.getStringExtra("com.melrorio.songs.extra.ERROR_MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is an AudioCacheBinder that holds the service object, so its methods are
			// called directly.
			audioCache = ((AudioCacheBinder<AudioCacheService>) binder).getService();
			// Each playlist id has its own cache file: for example, id "rock" uses "rock.cache".
			audioCache.switchCache(getString(R.string.playlist_id) + ".cache");
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, the download, cancel and delete buttons do nothing and the
			// status labels are blank.
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		artworkView = (ImageView) findViewById(R.id.artwork);
		messageView = (TextView) findViewById(R.id.message);
		RecyclerView tracksView = (RecyclerView) findViewById(R.id.tracks);
		tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		tracksView.setAdapter(adapter);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// These receivers are registered before the load below starts, so its result broadcast has
		// a receiver.
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter audioCacheFilter = new IntentFilter(AUDIO_CACHE_PREFIX + "STATUS_CHANGE");
		audioCacheFilter.addAction(AUDIO_CACHE_PREFIX + "LOADED");
		audioCacheFilter.addAction(AUDIO_CACHE_PREFIX + "ERROR");
		audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);

		// Only when no playlist is current is the saved file loaded; otherwise the current one is
		// shown at once.
		if (AudioplayerPlaylistManager.getCurrentPlaylist() == null) {
			startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
		else {
			showPlaylist();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(audioCacheReceiver);
		unbindService(audioCacheConnection);
		// This releases any retriever left by a track-info read.
		removeVideo();
		super.onDestroy();
	}

	/** No playlist was saved: the base playlist from the resources is expanded and saved. */
	private void expandBasePlaylist() {
		// The playlist is set first with no tracks, so getCurrentPlaylist is not null while the
		// expand runs.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
				getString(R.string.playlist_name), getString(R.string.playlist_title),
				getString(R.string.playlist_description), getString(R.string.playlist_category),
				getString(R.string.playlist_artwork), new ArrayList<AudioItem>()));
		// The extras name the four string arrays whose rows make the tracks, and ask for the
		// result to be saved to PLAYLIST_FILENAME, the file onCreate loads.
		Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist() {
		Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
		// The current playlist must not be null here. Callers are onCreate's else branch and the
		// loaded and expanded broadcasts.
		setTitle(playlist.title);
		// The adapter gets the playlist's own list, not a copy.
		adapter.tracks = playlist.tracks;
		adapter.notifyDataSetChanged();
		Glide.with(this).load(playlist.artwork).into(artworkView);
	}

	private void play(AudioItem item) {
		// This is cleared so that an earlier track's error message isn't shown for this one.
		streamError = null;
		new StreamInfoLoader(this, audioCache, item, new AudioplayerActivity$16(this, item)).load();
	}

	/**
	 * @param streamInfo {@code null} when the item can't be played.
	 */
	void useStreamInfo(AudioItem item, StreamInfo streamInfo) {
		if (streamInfo != null) {
			// AudioService's play stops any track that is already playing before it starts this
			// URI.
			startService(AudioService.createPlayIntent(this, streamInfo.uri));
			messageView.setText(getString(R.string.playing, item.title));
		}
		else {
			Toast.makeText(this, streamError, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows dialog 3 while the track's metadata is read off the main thread, then dialog 2. A live
	 * stream has no metadata to read.
	 */
	private void showTrackInfo(final AudioItem item) {
		if ("live".equals(item.type)) {
			new AudioplayerActivity$18(this, item).run();
			return;
		}
		// Dialog 3 is the progress dialog that onCreateDialog makes.
		showDialog(3);
		// A retriever from an earlier read is released before a new one takes the field.
		removeVideo();
		// The local copy keeps the worker on its own retriever even after the field is replaced or
		// set to null.
		final MediaMetadataRetriever reader = retriever = new MediaMetadataRetriever();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable result;
				try {
					reader.setDataSource(item.location, new HashMap<String, String>());
					String artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String year = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					// The result is null when all three fields are missing; otherwise a missing
					// field becomes empty. For example, artist "X" with no album or year gives
					// ("X", "", "").
					final TrackInfo trackInfo = artist == null && album == null && year == null ? null :
							new TrackInfo(artist != null ? artist : "", album != null ? album : "",
									year != null ? year : "");
					result = new Runnable() {
						@Override
						public void run() {
							new AudioplayerActivity$17(AudioplayerActivity.this, item).onTrackInfo(trackInfo);
						}
					};
				}
				catch (RuntimeException e) {
					// A RuntimeException from setting the source or extracting is answered with
					// AudioplayerActivity$19 instead of a result.
					result = new AudioplayerActivity$19(AudioplayerActivity.this);
				}
				// Either runnable runs on the main thread, where dialogs can be touched.
				runOnUiThread(result);
			}
		}, "TrackInfo").start();
	}

	/** Drops the last track's dialog 2, so that it is made anew from the fields set next. */
	void setTrackInfo() {
		removeDialog(2);
	}

	/** Puts the fields into dialog 2's text. */
	void setTrackDuration() {
		// The arguments follow track_info's placeholders in order: artist, album, year, comment,
		// location.
		infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}

	/** Releases the media opened to read the track's info. */
	void removeVideo() {
		if (retriever != null) {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// The field is set to null so that a second call does nothing.
			retriever = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		if (id == 2) {
			// The dialog is made from infoTitle and infoText when it is first shown; setTrackInfo
			// removes it so that the next show rebuilds it.
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView description;
		final TextView status;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			status = (TextView) view.findViewById(R.id.status);
			// The row and its four buttons share this one listener, and onClick tells them apart.
			view.setOnClickListener(this);
			view.findViewById(R.id.info).setOnClickListener(this);
			view.findViewById(R.id.download).setOnClickListener(this);
			view.findViewById(R.id.cancel).setOnClickListener(this);
			view.findViewById(R.id.delete).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			AudioItem item = adapter.tracks.get(getAdapterPosition());
			int id = view.getId();
			// A tap on the row itself, rather than on a button, plays the track.
			if (view == itemView) {
				play(item);
			}
			else if (id == R.id.info) {
				showTrackInfo(item);
			}
			// Downloads wait for the audio cache to be bound.
			else if (audioCache != null) {
				if (id == R.id.download) {
					// A false return is shown as no network.
					if (!audioCache.downloadFile(item.location)) {
						Toast.makeText(AudioplayerActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.cancel) {
					audioCache.cancelDownload(item.location);
				}
				else {
					// The only button left is delete, because the row and info taps were handled
					// above.
					audioCache.deleteCache(item.location);
				}
			}
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Empty until showPlaylist puts in the playlist's list.
		 */
		List<AudioItem> tracks = new ArrayList<AudioItem>();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// The label is blank until the cache is bound and for keys it doesn't hold; otherwise
			// it is the status name, such as DOWNLOADING.
			holder.status.setText(audioCache != null && audioCache.containsItem(item.location) ?
					audioCache.getItem(item.location).status.name() : "");
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
