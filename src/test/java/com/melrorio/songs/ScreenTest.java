/*
 * Robolectric tests of the track list screen. `launch` builds `AudioplayerActivity` from the
 * package's launch intent and waits through `Host.runUntil` until rows appear, and `rows` reads
 * each laid-out row as "title / description" so tests can compare screens. Because
 * `AudioplayerPlaylistManager` holds the current playlist statically, each test clears it first to
 * start as a new process would. The column test instead hosts a `ColumnGridLayoutManager` in a
 * bare `Activity` under different screen qualifiers and reads the span count it settles on.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ScreenTest {
	@Before
	public void newProcess() {
		// Without this reset, a playlist left in memory by an earlier test would be shown instead
		// of the one loaded at start.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	/** Starts the screen as the launcher does, and waits until it shows its rows. */
	static ActivityController<AudioplayerActivity> launch(Host host) throws Exception {
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		final ActivityController<AudioplayerActivity> controller =
				Robolectric.buildActivity(AudioplayerActivity.class, launcher).setup();
		// Rows appear only once the playlist has loaded, so reading them straight after setup
		// could give an empty list.
		host.runUntil(() -> rows(controller.get()).size() > 0);
		return controller;
	}

	/** Each row's title and description, as the screen shows them. */
	static List<String> rows(Activity activity) {
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		List<String> rows = new ArrayList<String>();
		// Only the children the `RecyclerView` has laid out are read, so the first test's row
		// count relies on the tall screen in `@Config` fitting every row.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			rows.add(((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText() + " / " +
					((TextView) tracks.getChildAt(i).findViewById(R.id.description)).getText());
		}
		return rows;
	}

	@Test
	public void firstStartShowsTheShippedPlaylistAndSavesIt() throws Exception {
		Host host = new Host();
		List<String> rows = rows(launch(host).get());
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
		assertEquals(titles.length, rows.size());
		assertEquals(titles[0] + " / " + descriptions[0], rows.get(0));
		// Waiting for SAVED ensures the second launch finds the playlist on disk rather than
		// racing the save.
		host.runUntil(() -> AudioplayerPlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);

		// A later start, in a new process, loads the saved playlist.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		Host later = new Host();
		assertEquals(rows, rows(launch(later).get()));
		// Loading the saved copy, with no shipped default involved, leaves the status at FRESH.
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
	}

	@Test
	public void aLargeScreenFitsTheColumnsToTheScreenWidth() {
		// On a normal-size screen the count stays at the 3 given to the constructor.
		assertEquals(3, columns("w1200dp-h800dp-normal-mdpi", 1));
		// Tiles of 1200 / 3 = 400 pixels fit 2000 pixels 5 times, when the view is attached again too.
		assertEquals(5, columns("w1200dp-h800dp-large-mdpi", 1));
		// Detaching and attaching twice more must not change the count worked out on the first
		// layout.
		assertEquals(5, columns("w1200dp-h800dp-large-mdpi", 3));
	}

	/**
	 * Returns the span count after the view has been attached `attaches` times. With mdpi, 1dp is
	 * one pixel, so 1200dp is 1200 pixels.
	 */
	private static int columns(String qualifiers, int attaches) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new DetachingRecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		// A fixed width of 2000 pixels makes the result depend only on the qualifiers, not on the
		// window size.
		frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Idling the main looper runs the pending layout passes in which the span count is chosen.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 1; i < attaches; i++) {
			frame.removeView(recyclerView);
			frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		return layoutManager.getSpanCount();
	}
}
