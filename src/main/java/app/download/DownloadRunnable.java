/*
 * Downloads one item into its own storage directory and records progress in metadata through the
 * plugin. It saves the cover and thumbnail first, then the video either as HLS segments or as one
 * direct file. At the end it marks the entry done with its file name and size. Cancellation is
 * read from the shared flag, and the id is removed from the plugin's active tasks however the run
 * ends.
 */
package app.download;

import kotlin.Triple;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

// ── Worker de téléchargement ───────────────────────────────────────────────

public final class DownloadRunnable implements Runnable {

    public final String       id, url;
    public final Triple<String, String, String> requestOptions;
    public final int          quality;
    public final String       coverUrl, thumbUrl;
    public final AtomicBoolean cancelled;
    public final DownloadPlugin downloader;

    public DownloadRunnable(DownloadPlugin downloader, String id, String url,
                      Triple<String, String, String> requestOptions, int quality, String coverUrl, String thumbUrl,
                      AtomicBoolean cancelled) {
        this.downloader = downloader;
        this.id         = id;         this.url       = url;
        this.requestOptions = requestOptions; this.quality = quality;
        this.coverUrl   = coverUrl;   this.thumbUrl  = thumbUrl;
        this.cancelled  = cancelled;
    }

    @Override
    public void run() {
        var tasks = downloader.activeTasks;
        File dir = DownloadStorage.getDirectory(id);
        dir.mkdirs();

        try {
            // Statut initial
            downloader.updateMeta(id, "status", "downloading", "percent", 0);

            // Artwork requests reuse only the first request option; the other two are sent empty.
            Triple<String, String, String> hdrs = new Triple<>(requestOptions.getFirst(), "", "");

            // ── Cover + thumbnail ─────────────────────────────────────────
            if (!coverUrl.isEmpty()) {
                if (downloader.downloadFile(coverUrl, hdrs, new File(dir, "cover.jpg")))
                    downloader.updateMeta(id, "coverFile", "cover.jpg");
            }
            if (!thumbUrl.isEmpty()) {
                if (downloader.downloadFile(thumbUrl, hdrs, new File(dir, "thumb.jpg")))
                    downloader.updateMeta(id, "thumbFile", "thumb.jpg");
            }

            // ── Vidéo ─────────────────────────────────────────────────────
            String outFile;
            long   totalBytes;

            // The pattern matches a path ending in .m3u8, with or without a query: "a.m3u8?t=1"
            // takes the segment path, while "a.mp4" is fetched directly.
            if (url.matches(".*\\.m3u8(\\?.*)?$")) {
                long[] result = downloader.downloadSegments(id, url, requestOptions, quality, dir, cancelled);
                totalBytes = result[0]; outFile = "playlist.m3u8";
            } else {
                long[] result = downloader.downloadDirect(id, url, requestOptions, dir, cancelled);
                totalBytes = result[0]; outFile = "video.mp4";
            }

            // A cancelled download stops here without writing the done status, so the last
            // progress metadata stays in place.
            if (cancelled.get()) return;

            downloader.updateMeta(id,
                "status",     "done",
                "percent",    100,
                "file",       outFile,
                "sizeBytes",  totalBytes,
                "finishedAt", System.currentTimeMillis());

        } catch (Exception e) {
            // Errors thrown because of a cancel are not recorded; otherwise the exception message,
            // or a fixed fallback when it has none, is stored.
            if (!cancelled.get()) {
                downloader.updateMeta(id, "status", "error",
                    "error", e.getMessage() != null ? e.getMessage() : "Échec");
            }
        } finally {
            tasks.remove(id);
        }
    }
}
