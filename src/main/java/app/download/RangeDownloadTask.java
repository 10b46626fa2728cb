/*
 * Downloads one byte range of a file into its own position in a target file, so several tasks can
 * fill disjoint parts of the same file in parallel. Each task adds to a shared written-bytes
 * counter and emits throttled progress through the plugin, using a shared timestamp array as both
 * lock and holder.
 */
package app.download;

import kotlin.Triple;

import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Tâche de téléchargement d'un CHUNK (Range) d'un fichier. */
public final class RangeDownloadTask implements Callable<Object> {
    public final DownloadPlugin plugin;
    public final String url;
    public final Triple<String, String, String> requestOptions;
    /**
     * Bounds are inclusive, as in an HTTP Range header: 0 and 1023 request 1024 bytes.
     */
    public final long rangeStart;
    public final long rangeEnd;
    public final File target;
    public final AtomicBoolean cancelled;
    public final AtomicLong bytesWritten;
    public final long[] lastEmitTime;
    public final String eventName;
    public final long totalSize;

    public RangeDownloadTask(DownloadPlugin plugin, String url, Triple<String, String, String> requestOptions,
                      long rangeStart, long rangeEnd, File target, AtomicBoolean cancelled, AtomicLong bytesWritten,
                      long[] lastEmitTime, String eventName, long totalSize) {
        this.plugin = plugin;
        this.url = url;
        this.requestOptions = requestOptions;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.target = target;
        this.cancelled = cancelled;
        this.bytesWritten = bytesWritten;
        this.lastEmitTime = lastEmitTime;
        this.eventName = eventName;
        this.totalSize = totalSize;
    }

    @Override
    public Object call() throws IOException {
        Response response = plugin.openRequest(url, requestOptions, false, "bytes=" + rangeStart + "-" + rangeEnd);
        try {
            // Only 206 Partial Content is accepted; a 200 would carry the whole file, which
            // written from rangeStart would spill over other chunks.
            if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                throw new RuntimeException("Range non honorée (HTTP " + response.code() + ")");
            }
            try (InputStream input = response.body().byteStream();
                 RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                // Opened in rw mode and positioned at rangeStart, so this chunk writes only its
                // own region and leaves other tasks' bytes in place.
                out.seek(rangeStart);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new RuntimeException("Annulé");
                    out.write(buffer, 0, read);
                    // The counter totals bytes across all chunks, so percent reflects the whole
                    // file, e.g. 5,242,880 of 10,485,760 bytes gives 50.0.
                    long written = bytesWritten.addAndGet(read);
                    long now = System.currentTimeMillis();
                    synchronized (lastEmitTime) {
                        // Unlike the page task there is no forced final emit; any update within
                        // 400 ms of the previous one is dropped.
                        if (now - lastEmitTime[0] > 400) {
                            lastEmitTime[0] = now;
                            double percent = (written * 100.0) / totalSize;
                            plugin.emit(eventName, "status", "downloading", "percent", percent, "sizeBytes", written);
                        }
                    }
                }
            }
        } finally {
            // Closes the response even when the status check or the copy throws.
            response.close();
        }
        return null;
    }
}
