/*
 * Downloads HLS segments into a directory as one of several concurrent tasks that share the same
 * counters. Each worker claims the next segment index from the shared atomic counter, so no
 * segment is fetched twice. It adds its bytes and completed count to shared totals. Progress is
 * written to the download's metadata at a throttled rate, guarded by the shared lastReport array.
 */
package app.download;

import kotlin.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// ── Download multi-thread des segments HLS ─────────────────────────────────

public final class SegmentDownloader implements Callable<Object> {

    public final ArrayList<String[]> segments;
    public final File               directory;
    public final Triple<String, String, String> requestOptions;
    public final AtomicBoolean      cancelled;
    public final AtomicInteger      nextIndex;
    public final int                total;
    public final AtomicLong         bytesDone, segmentsDone;
    public final long[]             lastReport;
    public final String             id;
    public final DownloadPlugin downloader;

    public SegmentDownloader(DownloadPlugin downloader, AtomicBoolean cancelled, AtomicInteger nextIndex,
                      int total, ArrayList<String[]> segments, File directory,
                      Triple<String, String, String> requestOptions,
                      AtomicLong bytesDone, AtomicLong segmentsDone, long[] lastReport,
                      String id) {
        this.downloader = downloader;
        this.cancelled    = cancelled;    this.nextIndex    = nextIndex;
        this.total        = total;        this.segments     = segments;
        this.directory    = directory;    this.requestOptions = requestOptions;
        this.bytesDone    = bytesDone;    this.segmentsDone = segmentsDone;
        this.lastReport   = lastReport;   this.id           = id;
    }

    @Override
    public Object call() {
        while (!cancelled.get()) {
            int idx = nextIndex.getAndIncrement();
            // Normal completion: once every index has been claimed, the worker returns null.
            if (idx >= total) return null;

            String[] seg    = segments.get(idx);
            File     outFil = new File(directory, seg[1]);
            long n = 0;

            // Segment files already on disk are counted by their length rather than fetched again,
            // which lets an interrupted download resume.
            if (DownloadPlugin.isDownloaded(outFil)) {
                // Déjà téléchargé (resume)
                n = outFil.length();
            } else {
                n = downloader.downloadSegment(seg[0], requestOptions, outFil, cancelled);
            }

            bytesDone.addAndGet(n);
            long done  = segmentsDone.incrementAndGet();
            long now   = System.currentTimeMillis();

            // Report de progression (≤ 1 par 400 ms)
            synchronized (lastReport) {
                // The elapsed-time test keeps updates to at most one per 400 ms across all
                // workers, while done == total forces the final one; for example 3 of 8 segments
                // reports 37.5 percent.
                if (now - lastReport[0] > 400 || done == total) {
                    lastReport[0] = now;
                    double pct = done * 100.0 / total;
                    downloader.updateMeta(id, "status", "downloading",
                            "percent",   pct,
                            "sizeBytes", bytesDone.get());
                }
            }
        }
        // The loop ends here only when the cancel flag is set, so a cancelled worker finishes with
        // an exception rather than null.
        throw new RuntimeException("Annulé");
    }
}
