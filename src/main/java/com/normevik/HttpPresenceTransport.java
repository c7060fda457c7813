/*
 * Posts a JSON body to one fixed URL with an API key header and returns only the HTTP status code,
 * discarding the response body. One timeout value bounds both connecting and each whole request.
 */
package com.normevik;

import com.normevik.core.HttpClientCompatibility;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

final class HttpPresenceTransport implements PresenceClient.Transport {
    private final HttpClient httpClient;
    private final URI url;
    private final String apiKey;
    private final Duration timeout;

    HttpPresenceTransport(URI url, String apiKey, Duration timeout) {
        this.url = url;
        this.apiKey = apiKey;
        this.timeout = timeout;
        // One client is reused for every send, so connections can be pooled until close.
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public int send(String json) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(url)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("x-api-key", apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        // Failures surface as IOException or InterruptedException; non-2xx statuses are returned,
        // not thrown.
        return httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    void close() {
        HttpClientCompatibility.close(httpClient);
    }
}
