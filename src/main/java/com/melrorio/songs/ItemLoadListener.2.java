package com.melrorio.songs;

/**
 * Forwards a load result to the owner together with the item this listener was made for.
 */
final class ItemLoadListener implements ItemLoader.LoadListener {

	final Audioplayer_1584440323_69eb71a88a owner;
	final AudioItem item;

	ItemLoadListener(final Audioplayer_1584440323_69eb71a88a owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1584440323_69eb71a88a.handleLoadResult(owner, item, result);
	}

	@Override
	public final void onLoadStatus(final String loadDetails, final int errorCode) {
		// Only codes -3 and -1 store the details on the owner. Other codes are ignored.
		if(errorCode == -3 || errorCode == -1) {
			owner.loadErrorDetails = loadDetails;
		}
	}
}
