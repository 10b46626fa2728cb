/*
 * Downloads one page of a chapter per call. It claims the next page number from a counter shared
 * with sibling tasks and counts a page already on disk without fetching it; otherwise it fetches
 * the image with up to three attempts. It then adds to shared byte and page totals. Progress
 * events go out through the plugin, throttled by a timestamp array that every task given the same
 * array locks and updates.
 */
package app.download;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tâche de téléchargement d'UNE page : téléchargement en .part puis rename,
 * retries (3 tentatives, backoff), comptage des pages/octets partagé,
 * notification de progression throttlée à 400 ms.
 */
public final class PageDownloadTask implements Callable<Object> {
    public final DownloadPlugin plugin;
    public final AtomicBoolean cancelled;
    /**
     * Shared across tasks; each call increments it to claim a distinct page number, so with a
     * start value of 0 the first claim is page 1.
     */
    public final AtomicInteger pageCounter;
    public final int pageCount;
    public final File directory;
    public final String baseUrl;
    public final String seriesId;
    public final String chapterId;
    public final AtomicLong totalBytes;
    public final AtomicLong pagesDone;
    /**
     * One-element holder for the last emit time in milliseconds, also used as the monitor that
     * serializes the throttle check among tasks sharing it.
     */
    public final long[] lastEmitTime;
    public final String eventName;

    public PageDownloadTask(DownloadPlugin plugin, AtomicBoolean cancelled, AtomicInteger pageCounter, int pageCount,
                     File directory, String baseUrl, String seriesId, String chapterId, AtomicLong totalBytes,
                     AtomicLong pagesDone, long[] lastEmitTime, String eventName) {
        this.plugin = plugin;
        this.cancelled = cancelled;
        this.pageCounter = pageCounter;
        this.pageCount = pageCount;
        this.directory = directory;
        this.baseUrl = baseUrl;
        this.seriesId = seriesId;
        this.chapterId = chapterId;
        this.totalBytes = totalBytes;
        this.pagesDone = pagesDone;
        this.lastEmitTime = lastEmitTime;
        this.eventName = eventName;
    }

    @Override
    public Object call() throws Exception {
        if (cancelled.get()) throw new RuntimeException("Annulé");
        int num = pageCounter.incrementAndGet();
        // Once the counter passes pageCount there is no page left to claim, so the call does
        // nothing.
        if (num > pageCount) return null;
        // Page 7 becomes p007.jpg; Locale.ROOT keeps the digits ASCII whatever the default locale.
        File target = new File(directory, "p" + String.format(Locale.ROOT, "%03d", num) + ".jpg");

        long bytes = 0L;
        if (DownloadPlugin.isDownloaded(target)) {
            // Page déjà là (reprise) : on la compte.
            bytes = target.length();
        } else {
            // Remote page names are not padded, e.g. page 7 is fetched as .../7.jpg.
            String url = baseUrl + "/" + seriesId + "/" + chapterId + "/" + num + ".jpg";
            boolean ok = false;
            Exception last = null;
            for (int attempt = 1; attempt <= 3; attempt++) {
                if (cancelled.get()) throw new Exception("Annulé");
                try {
                    bytes = fetchToFile(url, target);
                    ok = true;
                    last = null;
                    break;
                } catch (Exception ex) {
                    last = ex;
                    if (cancelled.get()) throw ex;
                    // Linear backoff: 500 ms after the first failure, 1000 ms after the second, no
                    // wait after the third.
                    if (attempt < 3) Thread.sleep((long) attempt * 500);
                }
            }
            if (!ok) throw (last != null ? last : new Exception("Échec page"));
        }

        // Pages already present still add their size here, so totals on a resumed download cover
        // every page, not only the fetched ones.
        long nowBytes = totalBytes.addAndGet(bytes);
        long doneCount = pagesDone.incrementAndGet();
        long now = System.currentTimeMillis();
        synchronized (lastEmitTime) {
            // The call that brings doneCount to pageCount always emits, so the final 100% is not
            // dropped by throttling; e.g. 5 of 20 pages reports 25.0.
            if (now - lastEmitTime[0] > 400 || doneCount == pageCount) {
                lastEmitTime[0] = now;
                double percent = (doneCount * 100.0) / pageCount;
                plugin.emit(eventName, "status", "downloading", "percent", percent, "sizeBytes", nowBytes);
            }
        }
        return null;
    }

    private long fetchToFile(String url, File target) throws Exception {
        Request req = new Request.Builder().url(url).build();
        File part;
        long total = 0L;
        try (Response r = plugin.client.newCall(req).execute()) {
            if (!r.isSuccessful()) throw new Exception("HTTP " + r.code());
            // Bytes go to a sibling .part file and are renamed only after the body has been fully
            // read, so the target name appears only for a complete transfer.
            part = new File(target.getParentFile(), target.getName() + ".part");
            try (InputStream input = r.body().byteStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = input.read(buf)) != -1) {
                    // Cancellation is polled once per 64 KiB chunk; the exception reaches the
                    // retry loop, which rethrows it instead of retrying.
                    if (cancelled.get()) throw new Exception("Annulé");
                    out.write(buf, 0, read);
                    total += read;
                }
            }
        }
        part.renameTo(target);
        return total;
    }
}
