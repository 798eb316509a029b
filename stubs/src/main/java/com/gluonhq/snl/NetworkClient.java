// Stand-in for the network library's client: one connection to the messaging server.
package com.gluonhq.snl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class NetworkClient {

    public enum WsStatus {
        OPEN, HALT
    }

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final URI serverUri;
    private final Optional<CredentialsProvider> credentials;
    private volatile WsStatus status = WsStatus.OPEN;
    private volatile boolean backlogDrained;
    private volatile CompletableFuture<HttpResponse<byte[]>> pending;

    public NetworkClient(URI serverUri, Optional<CredentialsProvider> credentials) {
        this.serverUri = serverUri;
        this.credentials = credentials;
    }

    public WsStatus getWsStatus() {
        return status;
    }

    /**
     * The next envelope, or null when none came: at once for the first empty answer (the end of the backlog),
     * after the wait for later ones, after a second when the server can't be reached.
     */
    public SignalServiceEnvelope read(long timeout, TimeUnit unit) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(serverUri.resolve("/v1/messages?wait=" + (backlogDrained ? unit.toMillis(timeout) : 0)));
        authorization().ifPresent(auth -> builder.header("Authorization", auth));
        CompletableFuture<HttpResponse<byte[]>> future = http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
                .exceptionallyCompose(e -> e.getCause() instanceof ConnectException
                        ? CompletableFuture.supplyAsync(() -> null, CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS))
                        : CompletableFuture.failedFuture(e));
        pending = future;
        if (status == WsStatus.HALT) {
            future.cancel(true);
        }
        HttpResponse<byte[]> response;
        try {
            response = future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
        } catch (InterruptedException | RuntimeException e) {
            throw new IOException("Connection halted", e);
        }
        if (response == null) {
            return null;
        } else if (response.statusCode() == 204) {
            backlogDrained = true;
            return null;
        } else if (response.statusCode() != 200) {
            throw new IOException("Reading messages answered " + response.statusCode());
        }
        Envelope envelope = Envelope.parseFrom(response.body());
        sendRequest(HttpRequest.newBuilder(serverUri.resolve("/v1/messages/uuid/" + envelope.getServerGuid())).DELETE().build(), null);
        return new SignalServiceEnvelope(envelope);
    }

    /**
     * Sends the request's path and query to this client's server with the payload as body, and our basic auth
     * unless the request has its own.
     */
    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        URI uri = request.uri();
        HttpRequest.Builder builder = HttpRequest.newBuilder(serverUri.resolve(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())))
                .method(request.method(), payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload));
        request.headers().map().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        if (request.headers().firstValue("Authorization").isEmpty()) {
            authorization().ifPresent(auth -> builder.header("Authorization", auth));
        }
        try {
            HttpResponse<byte[]> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            throw new IOException("Interrupted", e);
        }
    }

    public void halt() {
        status = WsStatus.HALT;
        if (pending != null) {
            pending.cancel(true);
        }
    }

    private Optional<String> authorization() {
        return credentials.filter(c -> c.getAci() != null).map(c -> "Basic " + Base64.getEncoder().encodeToString(
                (c.getAci().getRawUUID() + "." + c.getDeviceId() + ":" + c.getPassword()).getBytes(StandardCharsets.UTF_8)));
    }
}
