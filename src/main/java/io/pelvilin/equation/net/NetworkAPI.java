/*
 * Sends HTTP requests to the configured server and reports each result to the NetworkMonitor. call
 * builds a request from method, path and headers and goes through sendRequest, the one place that
 * updates the monitor. callJson adds JSON encoding, a 2xx check and JSON parsing on top of call.
 * unlink, requestTransfer and retrieveProfileAvatar are built on these. The NetworkClient getters
 * hand out separate clients whose requests bypass the monitor.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * The requests this library makes to the server. Failures and recoveries of the connection go to the NetworkMonitor.
 */
public class NetworkAPI {

    /**
     * Shared Jackson mapper, also used by SignalSender to build and read JSON.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private final Optional<CredentialsProvider> credentials;
    private final NetworkConfiguration configuration;
    private final NetworkMonitor networkMonitor;
    /**
     * Built once with the credentials and used only by sendRequest.
     */
    private final NetworkClient requestClient;

    public NetworkAPI(Optional<CredentialsProvider> credentials, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        this.credentials = credentials;
        this.configuration = configuration;
        this.networkMonitor = networkMonitor;
        this.requestClient = new NetworkClient(URI.create(configuration.serviceUrl()), credentials);
    }

    /**
     * A new client on every call, with the same credentials. Requests made through it do not reach
     * sendRequest or the monitor.
     */
    public NetworkClient getIdentifiedClient() {
        return new NetworkClient(URI.create(configuration.serviceUrl()), credentials);
    }

    public NetworkClient getUnidentifiedClient() {
        // Carries no credentials.
        return new NetworkClient(URI.create(configuration.serviceUrl()), Optional.empty());
    }

    public NetworkClient getStorageClient() {
        return getIdentifiedClient();
    }

    public String getServerAddress() {
        return configuration.serviceUrl();
    }

    /**
     * Any response counts as a working network, whatever its status code. Only an IOException
     * marks the network as down, and it is rethrown.
     */
    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        try {
            Response response = requestClient.sendRequest(request, payload);
            networkMonitor.setNetworkStatus(true);
            return response;
        } catch (IOException ex) {
            networkMonitor.setNetworkStatus(false);
            throw ex;
        }
    }

    public Response call(String method, String path, byte[] body, String... headers) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getServerAddress() + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // HttpRequest.Builder.headers rejects a zero-length array, so it is called only when
        // name/value pairs are given.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return sendRequest(builder.build(), body);
    }

    public JsonNode callJson(String method, String path, Object body, String... headers) throws IOException {
        Response response = call(method, path, body == null ? null : MAPPER.writeValueAsBytes(body), headers);
        // Integer division accepts every 2xx: 204 / 100 = 2 passes, while 301 / 100 = 3 and 404 /
        // 100 = 4 throw.
        if (response.statusCode() / 100 != 2) {
            throw new IOException(method + " " + path + " answered " + response.statusCode());
        }
        // An empty body gives the missing node, so callers can test has() without a null check.
        return response.body().length == 0 ? MAPPER.missingNode() : MAPPER.readTree(response.body());
    }

    public void unlink(int deviceId) throws IOException {
        callJson("DELETE", "/v1/devices/" + deviceId, null);
    }

    /**
     * Waits until the old device has set a transfer archive for us, and returns where to download it.
     */
    public String requestTransfer(Consumer<String> updates) throws IOException {
        updates.accept("Waiting for the transfer archive from the old device");
        JsonNode answer = MAPPER.missingNode();
        // Keeps polling until an answer carries "key". An empty 2xx answer yields the missing node
        // and another round, while a non-2xx answer throws out of callJson and ends the wait.
        while (!answer.has("key")) {
            answer = callJson("GET", "/v1/devices/transfer_archive?wait=30000", null);
        }
        updates.accept("Downloading the transfer archive");
        // The download URL is the server address plus /attachments/ plus the returned key.
        return getServerAddress() + "/attachments/" + answer.get("key").asText();
    }

    public void retrieveProfileAvatar(String path, File destination) throws IOException {
        Response response = call("GET", "/attachments/" + path, null);
        // Only an exact 200 is accepted, unlike callJson, which accepts any 2xx.
        if (response.statusCode() != 200) {
            throw new IOException("No avatar at " + path + ": " + response.statusCode());
        }
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(destination.toPath(), response.body());
    }
}
