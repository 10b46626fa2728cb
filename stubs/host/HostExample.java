// Example host: does the app's JavaScript side's part for DownloadPlugin, from commands typed on standard input.
package host;

import kotlin.Triple;

import app.download.DownloadPlugin;

import media.MediaServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HostExample {
    public static void main(String[] args) throws Exception {
        DownloadPlugin plugin = new DownloadPlugin(new File(args[0]),
                (name, json) -> System.out.println(name + " " + json));
        MediaServer server = args.length > 1 ? new MediaServer(new File(args[1])) : null;
        if (server != null) System.out.println("Serveur média : " + server.baseUrl);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("start") && words.length >= 3) {
                plugin.start(words[1], words[2], new Triple<>(word(words, 6), "", ""),
                        Integer.parseInt(words.length > 3 ? words[3] : "0"), word(words, 4), word(words, 5));
            } else if (words[0].equals("chapter") && words.length == 6) {
                plugin.downloadChapter(words[1], words[2], words[3], words[4], Integer.parseInt(words[5]));
            } else if (words[0].equals("cancel") && words.length == 2) {
                plugin.cancel(words[1]);
            } else {
                System.out.println("Commandes :\n  start <id> <url> [qualité] [urlCouverture] [urlVignette] [referer]\n"
                        + "  chapter <événement> <urlBase> <série> <chapitre> <pages>\n  cancel <id ou événement>");
            }
        }
        while (!plugin.activeTasks.isEmpty()) Thread.sleep(100);
        plugin.executor.shutdown();
        plugin.workers.shutdown();
        if (server != null) server.server.stop(0);
    }

    private static String word(String[] words, int index) {
        return words.length > index ? words[index] : "";
    }
}
