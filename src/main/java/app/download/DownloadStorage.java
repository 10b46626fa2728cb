package app.download;

import java.io.File;

public final class DownloadStorage {
    /** Dossier des téléchargements, fixé par DownloadPlugin. */
    public static File root;

    public static File getDirectory(String id) {
        return new File(root, id);
    }
}
