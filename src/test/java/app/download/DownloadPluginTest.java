/*
 * Runs DownloadPlugin end to end against a MediaServer that serves files from a temporary folder,
 * and records every listener event as a "name json" string. Each test starts work, waits in await
 * until activeTasks is empty, then checks the files, meta.json and the last event. The cases are a
 * direct video with cover and thumbnail, HLS variant choice with playlist rewriting and a resume,
 * chapter pages with a missing page, a cancel during retries, and a 404 video.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kotlin.Triple;

import media.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class DownloadPluginTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    public final List<String> events = new ArrayList<>();
    public File media, downloads;
    public MediaServer server;
    public DownloadPlugin plugin;

    @Before
    public void setUp() throws Exception {
        media = tmp.newFolder("media");
        downloads = tmp.newFolder("downloads");
        server = new MediaServer(media);
        // Events arrive from executor threads, so additions and lastEvent lock the same list.
        plugin = new DownloadPlugin(downloads, (name, json) -> {
            synchronized (events) {
                events.add(name + " " + json);
            }
        });
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private byte[] serve(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(data);
        serve(path, data);
        return data;
    }

    private void serve(String path, byte[] data) throws Exception {
        File file = new File(media, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void await() throws Exception {
        // At most 200 polls of 50 ms, ten seconds, before the assertion fails.
        for (int i = 0; i < 200 && !plugin.activeTasks.isEmpty(); i++) Thread.sleep(50);
        assertTrue(plugin.activeTasks.isEmpty());
    }

    private JSONObject meta(String id) throws Exception {
        return new JSONObject(Files.readString(new File(downloads, id + "/meta.json").toPath()));
    }

    private String lastEvent(String name) {
        synchronized (events) {
            String last = null;
            for (String event : events) if (event.startsWith(name + " ")) last = event;
            return last;
        }
    }

    @Test
    public void wholeVideoIsFetchedInRangesWithCoverAndThumbnail() throws Exception {
        // 300001 does not split evenly in four, so the last range (225003 to 300000) is shorter
        // than the others.
        byte[] video = serve("v.mp4", 300_001);
        serve("cover.jpg", 100);
        serve("thumb.jpg", 50);
        plugin.start("v1", server.baseUrl + "/v.mp4", new Triple<>("http://site/", "", ""), 0,
                server.baseUrl + "/cover.jpg", server.baseUrl + "/thumb.jpg");
        await();
        assertArrayEquals(video, Files.readAllBytes(new File(downloads, "v1/video.mp4").toPath()));
        JSONObject meta = meta("v1");
        assertEquals("done", meta.getString("status"));
        assertEquals(100, meta.getInt("percent"));
        assertEquals("video.mp4", meta.getString("file"));
        assertEquals(300_001, meta.getLong("sizeBytes"));
        assertTrue(meta.has("finishedAt"));
        assertEquals("cover.jpg", meta.getString("coverFile"));
        assertEquals("thumb.jpg", meta.getString("thumbFile"));
        assertTrue(events.stream().anyMatch(e -> e.matches("v1 \\{\"status\":\"downloading\",\"percent\":[\\d.]+,\"sizeBytes\":\\d+}")));
    }

    @Test
    public void hlsTakesNearestVariantAndResumesWithoutFetchingFinishedSegments() throws Exception {
        // 720p is nearest to quality 700. The 10-byte low/a.ts would show up in s00000.ts if the
        // wrong variant were chosen.
        serve("hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2,RESOLUTION=1280x720\nhigh/index.m3u8\n").getBytes());
        String media = "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXT-X-ENDLIST\n";
        serve("hls/low/index.m3u8", media.getBytes());
        serve("hls/high/index.m3u8", media.getBytes());
        serve("hls/low/a.ts", 10);
        byte[] first = serve("hls/high/a.ts", 3000);
        serve("hls/high/b.ts", 2000);
        // MediaServer reads only the path, so the query checks that relative URIs still resolve
        // against the playlist folder.
        String url = server.baseUrl + "/hls/master.m3u8?t=1";
        // The cover is missing: not fatal, and no coverFile.
        plugin.start("v2", url, new Triple<>("", "", ""), 700, server.baseUrl + "/none.jpg", "");
        await();
        File dir = new File(downloads, "v2");
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "s00000.ts").toPath()));
        assertEquals(2000, new File(dir, "s00001.ts").length());
        assertEquals("#EXTM3U\n#EXTINF:1,\ns00000.ts\n#EXTINF:1,\ns00001.ts\n#EXT-X-ENDLIST\n",
                Files.readString(new File(dir, "playlist.m3u8").toPath()));
        JSONObject meta = meta("v2");
        assertEquals("playlist.m3u8", meta.getString("file"));
        assertEquals(5000, meta.getLong("sizeBytes"));
        assertFalse(meta.has("coverFile"));

        // With the sources gone, the run can end done with 5000 bytes only if it skips the
        // segments already on disk.
        new File(media, "hls/high/a.ts").delete();
        new File(media, "hls/high/b.ts").delete();
        plugin.start("v2", url, new Triple<>("", "", ""), 700, "", "");
        await();
        assertEquals("done", meta("v2").getString("status"));
        assertEquals(5000, meta("v2").getLong("sizeBytes"));
    }

    @Test
    public void chapterPagesThenMissingPageFailsAfterThreeAttempts() throws Exception {
        byte[] page = serve("s1/c1/1.jpg", 700);
        serve("s1/c1/2.jpg", 800);
        serve("s1/c1/3.jpg", 900);
        // Three pages of 700, 800 and 900 bytes give the 2400 in the done event.
        plugin.downloadChapter("chapter", server.baseUrl, "s1", "c1", 3);
        await();
        assertArrayEquals(page, Files.readAllBytes(new File(downloads, "s1/c1/p001.jpg").toPath()));
        assertEquals(900, new File(downloads, "s1/c1/p003.jpg").length());
        assertEquals("chapter {\"status\":\"done\",\"percent\":100,\"sizeBytes\":2400}", lastEvent("chapter"));

        long start = System.currentTimeMillis();
        // Page 4 is not served, and at least 1.5 s passing shows retries with waits before the
        // failure.
        plugin.downloadChapter("chapter2", server.baseUrl, "s1", "c1", 4);
        await();
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals("chapter2 {\"status\":\"error\",\"error\":\"HTTP 404\"}", lastEvent("chapter2"));
    }

    @Test
    public void cancelWhileRetryingEmitsNothingAndDropsTheFlag() throws Exception {
        // No pages are served, so page 1 keeps failing, and the cancel at 200 ms lands during the
        // retries.
        plugin.downloadChapter("chapter", server.baseUrl, "s1", "c1", 1);
        Thread.sleep(200);
        plugin.cancel("chapter");
        await();
        // The extra wait catches any event emitted late, after the flag is dropped.
        Thread.sleep(100);
        assertEquals(null, lastEvent("chapter"));
    }

    @Test
    public void missingVideoRecordsHttpError() throws Exception {
        plugin.start("v5", server.baseUrl + "/none.mp4", new Triple<>("", "", ""), 0, "", "");
        await();
        assertEquals("error", meta("v5").getString("status"));
        assertEquals("HTTP 404", meta("v5").getString("error"));
    }
}
