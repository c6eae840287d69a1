/*
 * Reports a stream-info load for one AudioItem back to the player activity: results go to
 * useStreamInfo together with that item, and some errors set its streamError text.
 */
package com.melrorio.songs;

    final class AudioplayerActivity$16 implements StreamInfoLoader.LoadListener
    {

        @Override
        public final void onLoaded(StreamInfo streamInfoToUse)
        {
            audioplayer.useStreamInfo(item, streamInfoToUse);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Other error codes are ignored, leaving streamError unchanged.
            if (code == StreamInfoLoader.ERROR_NO_NETWORK || code == StreamInfoLoader.ERROR_INVALID_LOCATION)
            {
                audioplayer.streamError = message;
            }
        }
		
		AudioplayerActivity audioplayer;
		
		AudioItem item;
		
        AudioplayerActivity$16 (AudioplayerActivity audioplayer, AudioItem item)
        {
        	super();
			this.audioplayer = audioplayer;
			this.item = item;
        }
    }
