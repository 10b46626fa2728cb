/*
 * Downloads videos, direct or HLS, and chapter pages into per-id folders under a root, and reports
 * progress as JSON events to a listener callback. start and downloadChapter register a cancel flag
 * in activeTasks, keyed by video id or event name, and hand the job to the cached executor.
 * downloadDirect, downloadSegments and downloadChapter split their work into tasks and run them
 * through runAll on the fixed pool of four workers. downloadSegment streams into a ".part" sibling
 * and renames it only once complete, which lets isDownloaded treat any non-empty file as finished.
 * updateMeta merges pairs into the id's meta.json and echoes them as an event.
 */
package app.download;

import kotlin.Triple;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plug-in de téléchargement appelé par l'hôte (le côté JavaScript de l'app). */
public final class DownloadPlugin {
    /**
     * Group 1 is the height after the "x": "RESOLUTION=1280x720" gives "720", and the width is
     * ignored.
     */
    public static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=\\d+x(\\d+)");

    public final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();
    /** Drapeau d'annulation par id de vidéo ou nom d'événement de chapitre. */
    public final ConcurrentHashMap<String, AtomicBoolean> activeTasks = new ConcurrentHashMap<>();
    /**
     * An unbounded pool gives each job its own thread, so jobs never queue behind each other. A
     * job blocks in runAll while its parts run on workers, so running jobs on workers too could
     * leave all four threads waiting.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** Plages, segments et pages. */
    public final ExecutorService workers = Executors.newFixedThreadPool(4);
    /**
     * Called from executor and worker threads, so it must tolerate concurrent calls.
     */
    public final BiConsumer<String, JSONObject> listener;

    public DownloadPlugin(File root, BiConsumer<String, JSONObject> listener) {
        // root is static, so constructing a second plugin also moves where the first one writes.
        DownloadStorage.root = root;
        this.listener = listener;
    }

    /** requestOptions : Referer, User-Agent et Cookie des requêtes ; une valeur vide n'est pas envoyée. */
    public void start(String id, String url, Triple<String, String, String> requestOptions, int quality, String coverUrl,
                      String thumbUrl) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The flag is registered before the job is queued, so cancel works at once. put replaces
        // any flag already stored under the same id, and cancel then reaches only the newest job.
        activeTasks.put(id, cancelled);
        executor.execute(new DownloadRunnable(this, id, url, requestOptions, quality, coverUrl, thumbUrl, cancelled));
    }

    public void downloadChapter(String eventName, String baseUrl, String seriesId, String chapterId, int pageCount) {
        AtomicBoolean cancelled = new AtomicBoolean();
        activeTasks.put(eventName, cancelled);
        executor.execute(() -> {
            File dir = new File(DownloadStorage.getDirectory(seriesId), chapterId);
            dir.mkdirs();
            AtomicLong totalBytes = new AtomicLong();
            try {
                // nCopies holds one task object pageCount times, so every call shares its counter,
                // byte totals and last-emit time. pageCount 0 gives no tasks and an immediate done
                // with 0 bytes. A negative count makes nCopies throw, and that surfaces as an
                // error event.
                runAll(Collections.nCopies(pageCount, new PageDownloadTask(this, cancelled, new AtomicInteger(),
                        pageCount, dir, baseUrl, seriesId, chapterId, totalBytes, new AtomicLong(), new long[1],
                        eventName)));
                if (!cancelled.get()) emit(eventName, "status", "done", "percent", 100, "sizeBytes", totalBytes.get());
            } catch (Exception e) {
                // Errors that arrive after a cancel are dropped, so a cancelled chapter emits no
                // event at all.
                if (!cancelled.get()) {
                    emit(eventName, "status", "error", "error", e.getMessage() != null ? e.getMessage() : "Échec");
                }
            } finally {
                // Removed in finally, so the key also goes on error or cancel.
                activeTasks.remove(eventName);
            }
        });
    }

    /**
     * Only sets the flag; running work stops when it next checks it, and unknown keys are ignored.
     */
    public void cancel(String key) {
        AtomicBoolean cancelled = activeTasks.get(key);
        if (cancelled != null) cancelled.set(true);
    }

    /**
     * keyValues alternates key, value: ("status","done","percent",100) becomes
     * {"status":"done","percent":100}.
     */
    public void emit(String eventName, Object... keyValues) {
        listener.accept(eventName, put(new JSONObject(), keyValues));
    }

    /**
     * One lock for the whole plugin keeps concurrent read-merge-write cycles on meta.json from
     * losing each other's keys. A missing file starts from an empty object. The event is sent only
     * after the write succeeds, and it carries just the given pairs.
     */
    public synchronized void updateMeta(String id, Object... keyValues) {
        File file = new File(DownloadStorage.getDirectory(id), "meta.json");
        try {
            JSONObject meta = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
            Files.writeString(file.toPath(), put(meta, keyValues).toString());
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        emit(id, keyValues);
    }

    private static JSONObject put(JSONObject json, Object[] keyValues) {
        try {
            // An odd-length array throws ArrayIndexOutOfBoundsException and a non-String key
            // throws ClassCastException. A later pair with the same key overwrites the earlier
            // one.
            for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** Un fichier est fini quand il existe et n'est pas vide : il n'est écrit que par un rename du .part. */
    public static boolean isDownloaded(File file) {
        return file.isFile() && file.length() > 0;
    }

    /**
     * The call is synchronous and a non-2xx status is not thrown, so callers check isSuccessful
     * and must close the Response.
     */
    public Response openRequest(String url, Triple<String, String, String> requestOptions, boolean head, String range)
            throws IOException {
        Request.Builder builder = new Request.Builder().url(url).method(head ? "HEAD" : "GET", null);
        header(builder, "Referer", requestOptions.getFirst());
        header(builder, "User-Agent", requestOptions.getSecond());
        header(builder, "Cookie", requestOptions.getThird());
        header(builder, "Range", range);
        return client.newCall(builder.build()).execute();
    }

    /** Une valeur nulle ou vide n'envoie pas l'en-tête. */
    private static void header(Request.Builder builder, String name, String value) {
        if (value != null && !value.isEmpty()) builder.header(name, value);
    }

    /** Couverture ou vignette : un échec n'est pas fatal. */
    public boolean downloadFile(String url, Triple<String, String, String> requestOptions, File out) {
        try {
            downloadSegment(url, requestOptions, out, new AtomicBoolean());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public long downloadSegment(String url, Triple<String, String, String> requestOptions, File out,
                                AtomicBoolean cancelled) {
        File part = new File(out.getParentFile(), out.getName() + ".part");
        long total = 0L;
        try (Response r = openRequest(url, requestOptions, false, null)) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            try (InputStream input = r.body().byteStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = input.read(buf)) != -1) {
                    if (cancelled.get()) throw new IOException("Annulé");
                    output.write(buf, 0, read);
                    total += read;
                }
            }
        } catch (IOException e) {
            // The explicit message keeps getMessage as "HTTP 404" rather than the cause's class
            // name plus message, which error events rely on.
            throw new UncheckedIOException(e.getMessage(), e);
        }
        // Runs after both streams are closed, so out only appears with complete data.
        part.renameTo(out);
        return total;
    }

    public long[] downloadDirect(String id, String url, Triple<String, String, String> requestOptions, File dir,
                                 AtomicBoolean cancelled) throws Exception {
        long size;
        try (Response head = openRequest(url, requestOptions, true, null)) {
            if (!head.isSuccessful()) throw new IOException("HTTP " + head.code());
            // Without a Content-Length header, parseLong(null) throws NumberFormatException.
            size = Long.parseLong(head.header("Content-Length"));
        }
        File target = new File(dir, "video.mp4");
        AtomicLong written = new AtomicLong();
        long[] lastEmitTime = new long[1];
        // chunk is size/4 rounded up and ranges are inclusive. For size 300001, chunk is 75001 and
        // the starts are 0, 75001, 150002 and 225003, with the last end at 300000. Size 5 gives
        // only three ranges, and size 0 gives none.
        long chunk = (size + 3) / 4;
        ArrayList<Callable<Object>> tasks = new ArrayList<>();
        for (long start = 0; start < size; start += chunk) {
            tasks.add(new RangeDownloadTask(this, url, requestOptions, start, Math.min(start + chunk, size) - 1, target,
                    cancelled, written, lastEmitTime, id, size));
        }
        runAll(tasks);
        return new long[] {written.get()};
    }

    public long[] downloadSegments(String id, String url, Triple<String, String, String> requestOptions, int quality,
                                   File dir, AtomicBoolean cancelled) throws Exception {
        String playlist = fetchText(url, requestOptions);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // Playlist maître : la variante dont la hauteur est la plus proche de quality.
            String variant = null;
            // distance -1 means no STREAM-INF tag is waiting for its URI line.
            int distance = -1, best = Integer.MAX_VALUE;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    Matcher m = RESOLUTION.matcher(line);
                    // A tag without RESOLUTION counts as height 0. With quality 700, 360p scores
                    // 340 and 720p scores 20, so 720p wins; on equal scores the first variant is
                    // kept.
                    distance = Math.abs((m.find() ? Integer.parseInt(m.group(1)) : 0) - quality);
                } else if (distance >= 0 && !line.isEmpty() && !line.startsWith("#")) {
                    if (distance < best) {
                        best = distance;
                        variant = line;
                    }
                    distance = -1;
                }
            }
            // Resolving "high/index.m3u8" against ".../hls/master.m3u8?t=1" gives
            // ".../hls/high/index.m3u8".
            url = new URL(new URL(url), variant).toString();
            playlist = fetchText(url, requestOptions);
        }
        ArrayList<String[]> segments = new ArrayList<>();
        StringBuilder local = new StringBuilder();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                // Locale.ROOT keeps ASCII digits whatever the device locale: index 7 gives
                // "s00007.ts".
                String name = String.format(Locale.ROOT, "s%05d.ts", segments.size());
                segments.add(new String[] {new URL(new URL(url), line).toString(), name});
                line = name;
            }
            local.append(line).append('\n');
        }
        Files.writeString(new File(dir, "playlist.m3u8").toPath(), local);
        AtomicLong bytes = new AtomicLong();
        // Four copies of one downloader share a single segment counter and byte total.
        runAll(Collections.nCopies(4, new SegmentDownloader(this, cancelled, new AtomicInteger(), segments.size(),
                segments, dir, requestOptions, bytes, new AtomicLong(), new long[1], id)));
        return new long[] {bytes.get()};
    }

    private String fetchText(String url, Triple<String, String, String> requestOptions) throws IOException {
        try (Response r = openRequest(url, requestOptions, false, null)) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            return new String(r.body().byteStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lance les tâches sur le pool de 4 ; la première erreur est relancée quand toutes ont fini. */
    private void runAll(Collection<? extends Callable<Object>> tasks) throws Exception {
        Exception first = null;
        // invokeAll blocks until every task ends. "First" follows list order, not which failure
        // happened first in time.
        for (Future<Object> future : workers.invokeAll(tasks)) {
            try {
                future.get();
            } catch (ExecutionException e) {
                if (first == null) first = (Exception) e.getCause();
            }
        }
        if (first != null) throw first;
    }
}
