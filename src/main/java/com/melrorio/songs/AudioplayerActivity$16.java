package com.melrorio.songs;

    /**
     * Forwards stream info for the item captured at construction.
     */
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
            // Only codes -3 and -1 store the message. All other error codes are ignored.
            if (code == -3 || code == -1)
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
