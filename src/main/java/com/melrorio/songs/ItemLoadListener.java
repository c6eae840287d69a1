package com.melrorio.songs;

/**
 * Load callback bound to one audio item, so results can be matched to that item.
 * Forwards a load result to the owner together with the item this listener was made for.
 */
final class ItemLoadListener implements StreamInfoLoader.LoadListener
{
	final AudioItem item;
	final AudioplayerActivity owner;

	ItemLoadListener(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo result) {
		owner.useStreamInfo(item, result);
	}


	
	@Override
	public final void onError(final String loadDetails, final int errorCode) {
		if(errorCode == StreamInfoLoader.ERROR_NO_NETWORK || errorCode == StreamInfoLoader.ERROR_INVALID_LOCATION) {
			// A later failure with one of these codes replaces any error stored earlier.
			owner.streamError = loadDetails;
		}
	}

}
