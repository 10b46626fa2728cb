package http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class Response implements Closeable {
    public final HttpURLConnection connection;
    public final int code;
    public final Body body = new Body();

    public Response(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.code = connection.getResponseCode();
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String header(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    public final class Body {
        /** Le corps de la réponse ; celui de l'erreur pour 4xx/5xx. */
        public InputStream stream() throws IOException {
            return code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }
    }
}
