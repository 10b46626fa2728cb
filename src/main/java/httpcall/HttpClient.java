package httpcall;

public final class HttpClient {
    public final int connectTimeoutMillis, readTimeoutMillis;

    public HttpClient(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }
}
