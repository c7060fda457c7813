/*
 * Sends report JSON as a POST to one fixed URL, with a JSON content type and the credential in an
 * x-api-key header, and returns a future of status and body. One client, built in the constructor,
 * serves every post; the same timeout limits both connecting and each whole request. close hands
 * that shared client to HttpClientCompatibility to release it.
 */
package com.normevik;

import com.normevik.core.HttpClientCompatibility;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Posts report JSON asynchronously and answers the status with the body. Non-2xx codes are
 * answered, not thrown; only network errors fail the future.
 */
final class HttpReportTransport implements ReportClient.Transport {
    private final HttpClient httpClient;
    private final URI url;
    private final String credential;
    private final Duration timeout;

    HttpReportTransport(URI url, String credential, Duration timeout) {
        this.url = url;
        this.credential = credential;
        this.timeout = timeout;
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public CompletableFuture<Response> post(String jsonBody) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(url)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("x-api-key", credential)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        // The body is read whole into a string before the Response is built, so the future
        // completes only once the full answer has arrived.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new Response(response.statusCode(), response.body()));
    }

    void close() {
        HttpClientCompatibility.close(httpClient);
    }
}
