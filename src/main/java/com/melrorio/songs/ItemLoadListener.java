package com.melrorio.songs;

/**
 * Load callback bound to one audio item, so results can be matched to that item.
 */
final class ItemLoadListener implements TrackLoader.LoadListener
{
	final AudioItem item;
	final Audioplayer_1584440242_b164b2299e outer;

	ItemLoadListener (Audioplayer_1584440242_b164b2299e audioplayer_1584440242_b164b2299e,
			AudioItem audioitem) {
		outer = audioplayer_1584440242_b164b2299e;
		item = audioitem;
	}

	@Override
	public final void onLoaded (LoadResult result) {
		Audioplayer_1584440242_b164b2299e.access$3300(outer, item, result);
	}


	
	@Override
	public final void onLoadFailed (String file, int reason) {
		// Only these failure codes remember the file
		if (reason == -3 || reason == -1) {
			// A later failure with one of these codes replaces any file stored earlier.
			outer.failedFile = file;
		}
	}

}
