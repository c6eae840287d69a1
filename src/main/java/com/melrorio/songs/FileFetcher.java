package com.melrorio.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {
	public interface Callback {
		/** Progress is reported each time this many more bytes have been written. */
		int getChunkSize();

		/** @return Whether the fetch is cancelled. */
		boolean onProgress(long progressBytes);

		/** The length the server gives, or -1. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * A fetch that fails or is cancelled deletes what it wrote.
	 *
	 * @throws IOException when the fetch fails, or the response's MIME type is unacceptable.
	 */
	public static void fetch(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
			Callback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " from " + url);
				}
			}
			callback.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long written = 0;
				long nextProgress = callback.getChunkSize();
				int count;
				// A read stops at the next chunk, so progress is reported at each chunk's end.
				while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextProgress - written))) != -1) {
					out.write(buffer, 0, count);
					written += count;
					if (written >= nextProgress) {
						if (callback.onProgress(written)) {
							return;
						}
						nextProgress = written + callback.getChunkSize();
					}
				}
				complete = true;
			}
			finally {
				out.close();
				in.close();
				if (!complete) {
					to.delete();
				}
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
