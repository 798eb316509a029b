// Stand-in for the messaging server (the real one can't be had here): does the relay work in memory.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

/**
 * Listens only on the loopback address and keeps sessions, accounts, queues and attachments in
 * memory, so nothing outlives the process, unlike the real server's persistent storage.
 */
public final class StandInServer {

    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Status extends RuntimeException {

        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private record Session(String number, String code) {
    }

    private record Device(String password, int registrationId, JsonNode signedPreKey, JsonNode pqPreKey,
            Queue<Envelope> queue) {
    }

    private record Account(String identityKey, Map<Integer, Device> devices) {
    }

    private record Caller(String aci, Account account, int deviceId, Device device) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, String> transferArchives = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The SMS outbox: the last code drawn for the number.
     */
    public String verificationCode(String number) {
        return outbox.get(number);
    }

    private void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath());
        } catch (Status s) {
            send(ex, s.code, null, null);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Request failed: " + ex.getRequestURI(), e);
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String request) throws IOException, InterruptedException {
        String[] p = request.split("/");
        if (request.equals("POST /v1/verification/session")) {
            String number = readJson(ex).path("number").asText();
            String id = UUID.randomUUID().toString();
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            sessions.put(id, new Session(number, code));
            // No SMS is sent: the code only lands in the outbox for verificationCode to read, and
            // a newer session for the same number overwrites it.
            outbox.put(number, code);
            json(ex, JSON.createObjectNode().put("id", id));
        } else if (request.startsWith("PUT /v1/verification/session/") && p.length == 6 && p[5].equals("code")) {
            boolean right = found(sessions.get(p[4])).code.equals(readJson(ex).path("code").asText());
            if (right) {
                verified.add(p[4]);
            }
            json(ex, JSON.createObjectNode().put("verified", right));
        } else if (request.equals("POST /v1/registration")) {
            register(ex);
        } else if (request.startsWith("GET /v2/keys/") && p.length == 5) {
            // The device segment of the path is ignored, so every device comes back with only its
            // signed and last-resort post-quantum prekeys; the real server honors the device id
            // and hands out one-time prekeys.
            keys(ex, p[3]);
        } else if (request.startsWith("PUT /v1/messages/") && p.length == 4) {
            sendMessages(ex, p[3]);
        } else if (request.equals("GET /v1/messages")) {
            readMessage(ex);
        } else if (request.startsWith("DELETE /v1/messages/uuid/") && p.length == 5) {
            authenticate(ex).device.queue.removeIf(e -> e.getServerGuid().equals(p[4]));
            send(ex, 200, null, null);
        } else if (request.startsWith("PUT /attachments/") && p.length == 3) {
            blobs.put(p[2], ex.getRequestBody().readAllBytes());
            send(ex, 200, null, null);
        } else if (request.startsWith("GET /attachments/") && p.length == 3) {
            send(ex, 200, found(blobs.get(p[2])), "application/octet-stream");
        } else if (request.equals("PUT /v1/devices/transfer_archive")) {
            Caller caller = authenticate(ex);
            JsonNode body = readJson(ex);
            transferArchives.put(caller.aci + "." + body.path("destinationDeviceId").asInt(), body.path("key").asText());
            send(ex, 200, null, null);
        } else if (request.equals("GET /v1/devices/transfer_archive")) {
            Caller caller = authenticate(ex);
            String key;
            for (long wait = waitMillis(ex, 30_000); (key = transferArchives.get(caller.aci + "." + caller.deviceId)) == null && wait > 0; wait -= 50) {
                Thread.sleep(50);
            }
            send(ex, key == null ? 204 : 200, key == null ? null : JSON.writeValueAsBytes(JSON.createObjectNode().put("key", key)), "application/json");
        } else if (request.startsWith("DELETE /v1/devices/") && p.length == 4) {
            // Any authenticated device may remove any device id of its account, including device
            // 1, which the real server refuses.
            found(authenticate(ex).account.devices.remove(Integer.parseInt(p[3])));
            send(ex, 200, null, null);
        } else {
            throw new Status(404);
        }
    }

    private void register(HttpExchange ex) throws IOException {
        String[] user = basicAuth(ex);
        JsonNode body = readJson(ex);
        Session session = sessions.get(body.path("sessionId").asText());
        if (user == null || !verified.contains(body.path("sessionId").asText()) || !session.number.equals(user[0])) {
            throw new Status(403);
        }
        String aci = UUID.randomUUID().toString();
        Account account = new Account(body.path("identityKey").asText(), new ConcurrentHashMap<>());
        account.devices.put(1, new Device(user[1], body.path("registrationId").asInt(), body.get("signedPreKey"),
                body.get("pqLastResortPreKey"), new ConcurrentLinkedQueue<>()));
        accounts.put(aci, account);
        json(ex, JSON.createObjectNode().put("uuid", aci).put("number", session.number).put("deviceId", 1));
    }

    private void keys(HttpExchange ex, String serviceId) throws IOException {
        authenticate(ex);
        Account account = found(accounts.get(serviceId));
        ObjectNode out = JSON.createObjectNode().put("identityKey", account.identityKey);
        ArrayNode devices = out.putArray("devices");
        account.devices.forEach((id, device) -> {
            ObjectNode d = devices.addObject().put("deviceId", id).put("registrationId", device.registrationId);
            d.set("signedPreKey", device.signedPreKey);
            d.set("pqPreKey", device.pqPreKey);
        });
        found(devices.isEmpty() ? null : out);
        json(ex, out);
    }

    private void sendMessages(HttpExchange ex, String serviceId) throws IOException {
        Caller caller = authenticate(ex);
        Account destination = found(accounts.get(serviceId));
        JsonNode body = readJson(ex);
        for (JsonNode m : body.path("messages")) {
            // Unknown device ids are skipped and devices left out go unreported, where the real
            // server rejects a mismatched device list with 409 or 410.
            Device device = destination.devices.get(m.path("destinationDeviceId").asInt());
            if (device != null) {
                device.queue.add(Envelope.newBuilder().setType(Envelope.Type.forNumber(m.path("type").asInt()))
                        .setSourceServiceId(caller.aci).setSourceDevice(caller.deviceId).setDestinationServiceId(serviceId)
                        .setTimestamp(body.path("timestamp").asLong())
                        .setContent(ByteString.copyFrom(Base64.getDecoder().decode(m.path("content").asText())))
                        .setServerGuid(UUID.randomUUID().toString()).setServerTimestamp(System.currentTimeMillis()).build());
            }
        }
        json(ex, JSON.createObjectNode());
    }

    /**
     * Returns only the head of the queue as one protobuf, left in place until its DELETE, not a
     * JSON list; with no Authorization header it sleeps the wait and gives 204 rather than 401.
     */
    private void readMessage(HttpExchange ex) throws IOException, InterruptedException {
        long wait = waitMillis(ex, 0);
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            Thread.sleep(wait);
            send(ex, 204, null, null);
            return;
        }
        Queue<Envelope> queue = authenticate(ex).device.queue;
        Envelope envelope;
        for (long end = System.currentTimeMillis() + wait; (envelope = queue.peek()) == null && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        send(ex, envelope == null ? 204 : 200, envelope == null ? null : envelope.toByteArray(), "application/x-protobuf");
    }

    private Caller authenticate(HttpExchange ex) {
        String[] user = basicAuth(ex);
        int dot = user == null ? -1 : user[0].lastIndexOf('.');
        Account account = dot < 0 ? null : accounts.get(user[0].substring(0, dot));
        // The username must be aci.deviceId; a bare ACI, which the real server takes as device 1,
        // gets 401 here.
        Device device = account == null ? null : account.devices.get(Integer.parseInt(user[0].substring(dot + 1)));
        if (device == null || !device.password.equals(user[1])) {
            throw new Status(401);
        }
        return new Caller(user[0].substring(0, dot), account, Integer.parseInt(user[0].substring(dot + 1)), device);
    }

    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new Status(404);
        }
        return value;
    }

    private static long waitMillis(HttpExchange ex, long defaultMillis) {
        String query = ex.getRequestURI().getRawQuery();
        return query != null && query.startsWith("wait=") ? Long.parseLong(query.substring(5)) : defaultMillis;
    }

    private static JsonNode readJson(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
    }

    private static void json(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, 200, JSON.writeValueAsBytes(node), "application/json");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String contentType) {
        try {
            if (body == null || body.length == 0) {
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", contentType);
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not answer " + status, e);
        }
    }
}
