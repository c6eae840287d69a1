/*
 * Robolectric tests of the per-track info dialog. Before each test, the static playlist is
 * cleared, the screen is launched, and the current playlist's tracks are kept. Metadata or a
 * failure is seeded into `ShadowMediaMetadataRetriever` under each track's location. Tapping a
 * row's info button then leads either to dialog 2, with labelled fields, or to a toast with no
 * dialog.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TrackInfoTest {
	private Host host;
	private AudioplayerActivity activity;
	private List<AudioItem> tracks;

	@Before
	public void startTheScreen() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		activity = ScreenTest.launch(host).get();
		tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
	}

	private static DataSource source(AudioItem track) {
		// The shadow finds seeded data by this key, built from the track's location with an empty
		// header map.
		return DataSource.toDataSource(track.location, new HashMap<String, String>());
	}

	/** Taps the row's info button, and waits until dialog 2 shows. */
	private AlertDialog info(int row) throws Exception {
		// The earlier dialog 2 is kept so that a second tap in one test waits for a new instance,
		// not the dismissed one.
		Dialog shown = shadowOf(activity).getDialogById(2);
		PlayTest.tap(activity, row, R.id.info);
		host.runUntil(() -> shadowOf(activity).getDialogById(2) != shown);
		// Dialog 3 must stay unshown whenever the info dialog appears.
		assertNull(shadowOf(activity).getDialogById(3));
		return (AlertDialog) shadowOf(activity).getDialogById(2);
	}

	@Test
	public void infoShowsTheTrackMetadata() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source(tracks.get(0)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
		ShadowMediaMetadataRetriever.addMetadata(source(tracks.get(0)), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(source(tracks.get(0)), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		AlertDialog dialog = info(0);
		assertEquals("Morning", shadowOf(dialog).getTitle());
		// A key with no seeded value shows as an empty field after its label, as Comment does
		// here.
		assertEquals("Artist: Ann Lee\nAlbum: Days\nYear: 2019\nComment: \nLocation: " + tracks.get(0).location,
				shadowOf(dialog).getMessage());
	}

	@Test
	public void aLiveStreamAfterATrackShowsBlankFields() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source(tracks.get(0)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
		// Showing track 0 with its artist first checks that those values do not carry over into
		// the stream's dialog.
		AlertDialog first = info(0);
		first.dismiss();
		AlertDialog live = info(3);
		assertEquals("Radio", shadowOf(live).getTitle());
		assertEquals("Artist: \nAlbum: \nYear: \nComment: \nLocation: " + tracks.get(3).location,
				shadowOf(live).getMessage());
	}

	@Test
	public void unreadableTrackShowsAToast() throws Exception {
		// The retriever now throws for track 1, so the app shows a toast instead of a dialog.
		ShadowMediaMetadataRetriever.addException(source(tracks.get(1)), new IllegalArgumentException("unreadable"));
		PlayTest.tap(activity, 1, R.id.info);
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Neither dialog may appear when the metadata could not be read.
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}
}
