/*
 * Streams an HTTP response body into a .part file beside the destination and renames it into place
 * only after the whole body was read and the listener did not stop it. Status and content type are
 * checked before any byte is written. The outer finally block deletes the .part file on every path
 * that does not end in a rename, including thrown errors.
 */
package com.mivorio.dev609878.app582424;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP. The body is written beside the destination and renamed to
 * it when complete, so the destination only ever holds a whole file. The listener learns the total
 * size, is told the bytes loaded after each buffer it asked for, and stops the download by
 * returning true; a stopped download leaves no file.
 */
public final class HttpDownloader
{
	public interface DownloadListener
	{
		/** Bytes read between two progress reports. */
		int getBufferSize();

		/** The size the server announced, 0 when unknown. */
		void setTotalBytes(long totalBytes);

		/** Bytes loaded so far; true stops the download. */
		boolean onProgress(long loadedBytes);
	}

	private HttpDownloader() {}

	/**
	 * An HTTP error status, or a content type listed in unacceptableMimeTypes (such as an error
	 * page served as text/html), throws IOException and writes nothing.
	 */
	public static void download(String url, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		File part = new File(destination.getPath() + ".part");
		boolean complete = false;
		try
		{
			// Both timeouts are 30 seconds; a timeout surfaces as an IOException and the part file
			// is deleted.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			if(acceptHeader != null && acceptHeader.length() > 0) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if(code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String type = connection.getContentType();
			if(type != null && unacceptableMimeTypes != null)
			{
				// Parameters after the semicolon are dropped and the rest lowercased, so
				// "Text/HTML; charset=UTF-8" is looked up as "text/html"; only lower-case entries
				// in the collection can match.
				String mime = type.split(";")[0].trim().toLowerCase();
				if(unacceptableMimeTypes.contains(mime)) throw new IOException("Unacceptable content type " + mime + ": " + url);
			}
			// getContentLengthLong gives -1 when the server sends no length; that becomes 0, the
			// listener's value for unknown.
			long total = Math.max(connection.getContentLengthLong(), 0);
			if(listener != null) listener.setTotalBytes(total);
			// A listener's size below 1 is raised to 1; without a listener 64 KiB is used.
			int bufferSize = listener != null ? Math.max(listener.getBufferSize(), 1) : 64 * 1024;
			File dir = destination.getAbsoluteFile().getParentFile();
			if(dir != null) dir.mkdirs();

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				// The read buffer is capped at 64 KiB while reports still wait for bufferSize
				// bytes: with 100000 requested and full reads, the first report comes at 131072
				// bytes.
				byte[] buffer = new byte[Math.min(bufferSize, 64 * 1024)];
				long loaded = 0;
				long sinceReport = 0;
				boolean stopped = false;
				int n;
				while(!stopped && (n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					loaded += n;
					sinceReport += n;
					if(sinceReport >= bufferSize && listener != null)
					{
						sinceReport = 0;
						stopped = listener.onProgress(loaded);
					}
				}
				// Reports bytes read since the last report, so the listener sees the final count
				// unless it already stopped.
				if(!stopped && sinceReport > 0 && listener != null) stopped = listener.onProgress(loaded);
				complete = !stopped;
			}
			finally
			{
				out.close();
				in.close();
			}
			if(complete && !part.renameTo(destination))
			{
				// Cleared before throwing so the finally block removes the part file.
				complete = false;
				throw new IOException("Cannot write " + destination);
			}
		}
		finally
		{
			if(!complete) part.delete();
			connection.disconnect();
		}
	}
}
