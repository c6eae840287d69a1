package com.melrorio.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
Downloads a file to local storage and reports the download's start, progress,
completion, cancellation and errors through local broadcasts.
Each broadcast carries the extras of the intent that started the download. */
public class FileDownloader extends IntentService {
    // Parameters
    /** The URL to download. */
    private static final String EXTRA_FROM_URI = "com.melrorio.songs.extra.FROM_URI";

    /** Timestamp of the incoming message. */
    private static final String EXTRA_TIMESTAMP = "com.melrorio.songs.extra.TIMESTAMP";

    /** Desired location on local storage: either a complete file path or a directory,
        in which case the filename is guessed. */
    private static final String EXTRA_TO_PATH = "com.melrorio.songs.extra.TO_PATH";

    /** The HTTP Accept header value. */
    private static final String EXTRA_ACCEPT_HEADER = "com.melrorio.songs.extra.ACCEPT_HEADER";

    /** List of MIME types that are not acceptable to the caller. */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melrorio.songs.extra.UNACCEPTABLE_MIME_TYPES";

    /** If true, the downloaded file will overwrite the local file.
        If false, a file already existing at the specified location will be used as is. */
    private static final String EXTRA_OVERWRITE = "com.melrorio.songs.extra.OVERWRITE";

    // ACTION
    private static final String ACTION_CANCEL = "com.melrorio.songs.FileDownloader.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_DOWNLOADING = FileDownloader.class.getName() + ".broadcast.DOWNLOADING";

    /** Broadcast emitted to let recipients know of current progress. */
    private static final String BROADCAST_PROGRESS = FileDownloader.class.getName() + ".broadcast.PROGRESS";
    /** Emitted when the download is complete and successful. */
    private static final String BROADCAST_DOWNLOADED = FileDownloader.class.getName() + ".broadcast.DOWNLOADED";
    /** Download cancelled. */
    private static final String BROADCAST_CANCELLED = FileDownloader.class.getName() + ".broadcast.CANCELLED";
    /** The error broadcast includes both the download parameters and the error message. */
    private static final String BROADCAST_ERROR = FileDownloader.class.getName() + ".broadcast.ERROR";

    private static final String EXTRA_PROGRESS_BYTES = "com.melrorio.songs.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES = "com.melrorio.songs.extra.TOTAL_BYTES";

    /**
     * This carries the IOException message, which can be null.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.melrorio.songs.extra.ERROR_MESSAGE";

    // Timestamp of the request currently being handled.
    private volatile long timestamp;

    // To keep track of last fromURI actively downloading.
    private volatile String fromUri;

    // Set when the current download is cancelled or the service destroyed, and cleared when the
    // next download starts.
    private volatile boolean cancelled;

    /**
     * This is set in onCreate, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     @return the fully qualified local filename. */
    private File download(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent startIntent) {
        File toFile = null;

        if (fromUrl == null || toPath == null) return null;

        File toPathFile = new File(toPath);
        // A directory path gets a filename guessed from the URL alone, with no content disposition
        // and no MIME type.
        if (toPathFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUrl, null, null);
            if (fileName != null) {
                toPathFile = new File(toPathFile, fileName);
            } else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // An existing file is returned without a DOWNLOADING broadcast. onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && toPathFile.exists()) {
            // Keep the existing file.
            return toPathFile;
        }

        @SuppressWarnings("deprecation")
        WifiManager wifiManager =
                (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Keep Wi-Fi awake while downloading.
            if (wifiLock != null) {
                // Without reference counting, a single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                // Acquiring may be unsupported.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFullPath = toPathFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (startIntent != null) {
                broadcastIntent.putExtras(startIntent.getExtras()); // so the caller can retain the corresponding parameters, if it chooses not to persist
            }
            // The key is the same as EXTRA_FROM_URI, so putting it after the copied extras
            // overrides the caller's value.
            broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_FROM_URI, fromUrl);
            broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_TO_PATH, toFullPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Instantiate an implementation of the progress listener.
            progressListener = new ProgressListener(fromUrl, new Intent(startIntent));

            // This blocks until the fetch ends. A new listener is built for each download so that
            // onDestroy and cancel requests reach the current one.
            FileFetcher.fetch(fromUrl, toPathFile, acceptHeader, unacceptableMimeTypes, progressListener);

            // This is reached only when fetch returns without an IOException. On failure toFile
            // stays null and no DOWNLOADED broadcast follows.
            toFile = toPathFile;
        } catch (IOException e){
            e.printStackTrace();

            broadcastError(fromUrl, e.getMessage(), startIntent);
        }
        finally {
            // The lock is released whether the fetch succeeded or failed.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return toFile;
    }

    /** Broadcasts that the download of the given URI was cancelled. */
    private void broadcastCancelled(String fromUri, Intent originalIntent){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null){
            broadcastIntent.putExtras(originalIntent); // so the caller can retain the corresponding parameters, if it chooses not to persist
        }
        broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Broadcasts that the download of the given URI failed with the given message. */
    private void broadcastError(String fromUri, String message, Intent originalIntent){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null){
            broadcastIntent.putExtras(originalIntent); // so the caller can retain the corresponding parameters, if it chooses not to persist
        }
        broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Setting the flag before super.onDestroy lets a running fetch stop at its next progress
        // callback.
        cancelled = true; // for the benefit of onHandleIntent
        if (progressListener != null){
            progressListener.cancelled = true; // for the benefit of download operations currently in progress
        }
        super.onDestroy();
    }

    /**
     * This is passed to FileFetcher.fetch. The value onProgress returns reports whether the
     * download was cancelled.
     */
    final class ProgressListener implements FileFetcher.Callback {
        private String url;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressListener(String url, Intent intent){
            this.url = url;
            this.intent = intent;
        }

        /** The greater of 5% of the total bytes or 2 MB. */
        @Override
        public final int getChunkSize() {
            // Example: 100 MB total gives 5% = 5 MB, which is used. 10 MB total gives 512 KB, so
            // the 2 MB floor wins. Before setTotalBytes is called, or when the total is 0, the
            // result is 2 MB.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        /** Broadcasts the progress unless cancelled.
         * @return whether the download was cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null){
                    broadcastIntent.putExtras(intent.getExtras()); // so the caller can retain the corresponding parameters, if it chooses not to persist
                }
                broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_FROM_URI, url);
                broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_PROGRESS_BYTES, progressBytes);
                // This is 0 until setTotalBytes has been called.
                broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * This is replaced on each download, and is null before the first one.
     */
    volatile ProgressListener progressListener;

    /** The URL being downloaded. */
    private static final String BROADCAST_PROGRESS_EXTRA_FROM_URI = EXTRA_FROM_URI;

    /** Bytes downloaded so far for the current request. */
    private static final String BROADCAST_PROGRESS_EXTRA_PROGRESS_BYTES = EXTRA_PROGRESS_BYTES;

    /** Total bytes for the current request. */
    private static final String BROADCAST_PROGRESS_EXTRA_TOTAL_BYTES = EXTRA_TOTAL_BYTES;

    /** Desired location for the downloaded file. */
    private static final String BROADCAST_PROGRESS_EXTRA_TO_PATH = EXTRA_TO_PATH;

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel request already.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, and the age check in onStartCommand is then skipped.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwriting is the default.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File localFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before success, so a cancelled download is never reported as
            // downloaded, even if the file was written.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (localFile != null) {
                // notify success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null){
                    // so the caller can retain the corresponding parameters, if it chooses not to persist
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_FROM_URI, fromUri);
                // When toPath was a directory, this path includes the guessed filename.
                broadcastIntent.putExtra(BROADCAST_PROGRESS_EXTRA_TO_PATH, localFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread. This
     * is why timestamp, fromUri, cancelled, progressListener and its cancelled flag are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the download being handled does not match it.
                final boolean ignoreFromUri = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;

                // && binds tighter than ||. A null URI cancels whatever is in progress. An empty
                // URI never matches, and a non-empty one must equal the current URI and not be
                // older than it.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && !ignoreFromUri){
                    cancelled = true; // for the benefit of onHandleIntent
                    if (progressListener != null){
                        progressListener.cancelled = true; // for the benefit of download operations currently in progress
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Only a cancel of whatever is in progress stops the service, and the
                    // downloads queued behind it. A cancel of one URI leaves them queued.
                    if (fromUri == null) stopSelf();
                }
            }
        }
        // Cancel intents are passed on here too, so they are queued like any other intent, and the
        // service stops itself once the queue is done. onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
