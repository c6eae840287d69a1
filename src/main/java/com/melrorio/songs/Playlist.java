package com.melrorio.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A saved playlist is a file in the app's private files: the time it
 * was saved, the playlist's fields, the number of tracks and each track's fields.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final String title;
	public final String description;
	public final String category;
	/** The artwork's URI, as Glide loads it. */
	public final String artwork;
	public final List<AudioItem> tracks;

	public Playlist(String id, String name, String title, String description, String category,
			String artwork, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.category = category;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	/**
	 * Reads a saved playlist, or writes one. The state is read on other threads, and set to
	 * CANCELLED by them.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist that was opened or written was saved. */
		public long savedMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when no file of that name was saved.
		 * @throws IOException when the file can't be read.
		 */
		public void open(Context context, String name) throws IOException {
			start();
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
			try {
				savedMillis = in.readLong();
				String id = in.readUTF();
				String playlistName = in.readUTF();
				String title = in.readUTF();
				String description = in.readUTF();
				String category = in.readUTF();
				String artwork = in.readUTF();
				int count = in.readInt();
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < count && !isCancelled(); i++) {
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = new Playlist(id, playlistName, title, description, category, artwork, tracks);
				end(LoadState.FINISHED);
			}
			catch (IOException e) {
				end(LoadState.FAILED);
				throw e;
			}
			finally {
				in.close();
			}
		}

		/**
		 * @return The playlist that was opened, or given to the constructor.
		 */
		public Playlist read(Context context) {
			return playlist;
		}

		/**
		 * Saves the playlist under name in the app's private files, with the time now.
		 */
		public void write(Context context, String name) throws IOException {
			start();
			savedMillis = System.currentTimeMillis();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(name, Context.MODE_PRIVATE)));
			try {
				out.writeLong(savedMillis);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeUTF(playlist.title);
				out.writeUTF(playlist.description);
				out.writeUTF(playlist.category);
				out.writeUTF(playlist.artwork);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.location);
					out.writeUTF(track.type);
				}
				out.close();
				end(LoadState.FINISHED);
			}
			catch (IOException e) {
				end(LoadState.FAILED);
				out.close();
				throw e;
			}
		}

		private void start() {
			if (state == LoadState.PENDING) {
				state = LoadState.RUNNING;
			}
		}

		/** A cancelled loader stays cancelled. */
		private void end(LoadState endState) {
			if (state != LoadState.CANCELLED) {
				state = endState;
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist from the rows of the files, titles, descriptions and track types arrays.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String category;
		public String artwork;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one track for each row, until cancelled. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (state == PlaylistLoader.LoadState.PENDING) {
				state = PlaylistLoader.LoadState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return The playlist, or {@code null} when cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoadState.FINISHED;
			return new Playlist(id, name, title, description, category, artwork,
					new ArrayList<AudioItem>(tracks));
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}
}
