package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class will receive requests to download an http URI to a local file. This is designed to be an asynchronous service that will
 * provide feedback as it downloads the file.
 *
 * An Intent should be used with startService() since this is a IntentService. Use the following extras:
 *
 * extra.FROM_URI - The uri to download from. extra.TO_PATH - The path to save the download to. Can specify an existing local directory or
 * specific filename. extra.ACCEPT_HEADER - The accept header specified in the http request. extra.UNACCEPTABLE_MIME_TYPES - optional list
 * of MIME types that should not be downloaded. extra.OVERWRITE - if set to false then we will not overwrite a file that already exists
 * with the same name at the path specified in extra.TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String currentUri;

    LocalBroadcastManager broadcastManager;
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the listener, so the running download learns of the stop at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here, it is no download request.
        if ("com.fennora.lagudjtrukoleng2020offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI");
        // A timestamp of 0 means unknown, and then any cancel for the same URI matches.
        timestamp = intent.getLongExtra("com.fennora.lagudjtrukoleng2020offline.extra.TIMESTAMP", 0);
        String uri = currentUri;
        String toPath = intent.getStringExtra("com.fennora.lagudjtrukoleng2020offline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.fennora.lagudjtrukoleng2020offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fennora.lagudjtrukoleng2020offline.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.fennora.lagudjtrukoleng2020offline.extra.OVERWRITE", true);

        // Do the request.
        File downloadedFile = null;
        // A request missing FROM_URI or TO_PATH gets an ERROR broadcast and no download.
        if (uri != null && toPath != null)
            downloadedFile = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        else {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent); // Invalid parameters passed.
            return;
        }

        // Cancellation is checked first, so a cancelled download never reports DOWNLOADED. A null
        // result means downloadFile already broadcast its error.
        if (cancelled)
            broadcastCancelled(uri, intent);
        else if (downloadedFile != null)
            broadcastDownloaded(uri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.fennora.lagudjtrukoleng2020offline.FileDownloader.action.CANCEL")) {
                boolean uriMatch;
                String uri = intent.getStringExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.fennora.lagudjtrukoleng2020offline.extra.TIMESTAMP", 0);
                // A cancel matches unless both timestamps are set and the cancel is older. For
                // example, a cancel stamped 90 does not stop a download stamped 100, but one
                // stamped 100 or 120 does.
                if (timestamp == 0 || this.timestamp == 0)
                    uriMatch = true;
                else if (timestamp < this.timestamp)
                    uriMatch = false;
                else
                    uriMatch = true;
                // A null URI cancels whatever is running. An empty URI never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && uriMatch)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // onHandleIntent broadcasts CANCELLED again once the download returns, so
                    // receivers can see it twice.
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file from the internet.
     * @param uri Http uri to download from.
     * @param toPath The file path where the download will be saved. Can specify an existing directory or specific filename.
     * @param acceptHeader The accept header.
     * @param unacceptableMimeTypes A list of unacceptable MIME types that we will not download.
     * @param overwrite If set to false then we will not overwrite a file that already exists with the same name at the path specified in
     *            toPath.
     * @param requestIntent The intent associated with the download request.
     * @return The file where the content was saved. If the path specified toPath is a directory, the file will be saved in that directory
     *         using a filename guessed from the uri. Returns null if download failed.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (uri == null || toPath == null)
            return null;
        File toFile = new File(toPath);

		// If the toPath specified a directory then determine the filename to use for the file.
        if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(uri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

		// Does the file already exist?
		if (!overwrite && toFile.exists())
			return toFile; // Looks good.

		// When on WiFi, acquire a WiFiLock while downloading to make sure downloads finish even if network goes to sleep.
		WifiManager.WifiLock wl = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
		try {
			if (wl != null) {
				// With reference counting off, the single release() in the finally block frees the
				// lock however often it was acquired.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			Intent intent = new Intent();
			intent.setAction("com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Request extras go in first, so the FROM_URI and TO_PATH set next win. TO_PATH
			// becomes the resolved file, not the directory passed in.
			if (requestIntent != null)
				intent.putExtras(requestIntent.getExtras());
			intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI", uri);
			intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.TO_PATH", toFile.getAbsolutePath());
			broadcastManager.sendBroadcast(intent);

			// Assigned before the download starts so that onStartCommand and onDestroy can flag
			// this listener while download() is still running.
			progressListener = new ProgressListener(uri, new Intent(requestIntent)); // Use a copy if the Intent object were reused.
			HttpDownloader.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			// Reached only when download() throws no IOException.
			return toFile;
		}
		catch (IOException e) {
			e.printStackTrace();
			String errorMsg = e.getMessage();
			broadcastError(uri, errorMsg, requestIntent);
		}
		finally {
			// Release the WifiLock.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}

		return null;
    }

    /**
     * Each broadcast copies the request extras first, so the extras set explicitly afterwards
     * override same-named request extras.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    final class ProgressListener implements HttpDownloader.Callback {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

        @Override
        public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent, and true is returned to the
			// downloader.
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			return cancelled;
		}

        /**
         * Returns the number of bytes to download per chunk: 5% of the total size, but at least 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // For example, 100 MiB total gives 5 MiB chunks, 10 MiB total gives 512 KiB raised to
            // 2 MiB, and 0 before setTotalBytes gives 2 MiB. Above about 40 GiB the int cast
            // saturates at Integer.MAX_VALUE.
            return Math.max((int)(0.05D * totalBytes), 2 * 1024 * 1024);
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction("com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                intent.putExtras(requestIntent.getExtras());
            intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.fennora.lagudjtrukoleng2020offline.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

    }

}
