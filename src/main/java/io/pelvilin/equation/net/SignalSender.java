/*
 * Every send path ends in send(). It holds the shared LockImpl and the protocol store's monitor
 * while it chooses devices, builds missing sessions and encrypts one copy per device. It then PUTs
 * the JSON batch outside the lock. Unregistered accounts, identity changes and network errors come
 * back as SendMessageResult values, and only encryption errors are thrown. uploadAttachment is a
 * separate path: it encrypts a stream, uploads it and returns the pointer.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;

/**
 * Wraps messages in a Content, encrypts it for each device of the destination and hands it to the server.
 * Sealed sender is not used: the access pairs are accepted and not sent.
 */
public class SignalSender {

    private static final Logger LOG = Logger.getLogger(SignalSender.class.getName());
    /**
     * Decodes the base64 fields of the pre-key bundle response.
     */
    private static final Base64.Decoder B64D = Base64.getDecoder();
    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentialsProvider;
    /**
     * The ACI protocol store from the data store. It also serves as the monitor that serialises
     * session use.
     */
    private final SignalProtocolStore store;
    private final NetworkClient identified;
    /**
     * A LockImpl passed in from outside, so all holders of the same instance exclude each other
     * while sessions advance.
     */
    private final LockImpl lock;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore dataStore,
            NetworkClient identified, NetworkClient unidentified, LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentialsProvider = credentialsProvider;
        this.store = dataStore.aci();
        this.identified = identified;
        this.lock = lock;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story,
            SignalServiceProtos.EditMessage editMessage) throws UntrustedIdentityException, IOException {
        // The content is an edit when editMessage is non-null and a data message otherwise. Either
        // way the timestamp comes from the data message.
        return send(address, dataContent(message, editMessage), message.getTimestamp());
    }

    public List<SendMessageResult> sendDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint contentHint,
            SignalServiceProtos.DataMessage message, Consumer<SendMessageResult> partialListener, BooleanSupplier cancelled,
            boolean urgent) throws IOException {
        // Sends the same Content to each recipient in list order.
        return sendAll(recipients, dataContent(message, null), message.getTimestamp(), partialListener, cancelled);
    }

    public List<SendMessageResult> sendGroupDataMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean isRecipientUpdate,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story,
            SignalServiceProtos.EditMessage editMessage) throws IOException, UntrustedIdentityException, NoSessionException,
            InvalidKeyException, InvalidRegistrationIdException {
        // Passes no listener and no cancel check, so every recipient is tried.
        return sendAll(recipients, dataContent(message, editMessage), message.getTimestamp(), null, null);
    }

    /**
     * Cancellation is checked before each recipient. If it turns true after 2 of 5 sends, the 2
     * results gathered so far are returned. A recipient's failure arrives as a result and the loop
     * goes on, but an IOException thrown by send stops it.
     */
    private List<SendMessageResult> sendAll(List<SignalServiceAddress> recipients, Content content, long timestamp,
            Consumer<SendMessageResult> partialListener, BooleanSupplier cancelled) throws IOException {
        List<SendMessageResult> results = new ArrayList<>();
        for (SignalServiceAddress recipient : recipients) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                break;
            }
            SendMessageResult result = send(recipient, content, timestamp);
            if (partialListener != null) {
                partialListener.accept(result);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Sends to our own other devices; with none there is nothing to do.
     */
    public SendMessageResult sendSyncMessage(SignalServiceProtos.SyncMessage message) throws IOException {
        // Addressed to our own ACI, so send() treats it as self: it refetches our device list and
        // skips this device.
        return send(new SignalServiceAddress(credentialsProvider.getAci()),
                Content.newBuilder().setSyncMessage(message).build(), System.currentTimeMillis());
    }

    public SendMessageResult sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.CallMessage message) throws IOException, UntrustedIdentityException {
        return send(address, Content.newBuilder().setCallMessage(message).build(), System.currentTimeMillis());
    }

    public void sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.ReceiptMessage receipt, SignalServiceProtos.SyncMessage readSync, boolean urgent) throws IOException {
        // The receipt goes first and readSync second. The second send runs whatever the first
        // returned, unless the first throws.
        send(address, Content.newBuilder().setReceiptMessage(receipt).build(), System.currentTimeMillis());
        sendSyncMessage(readSync);
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream) throws IOException {
        // The whole stream is read into memory and consumed.
        byte[] plain = stream.getInputStream().readAllBytes();
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[64];
        // A fresh random 16-byte IV for each upload.
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            // Blob layout is IV, then ciphertext, then MAC. The MAC covers the IV and ciphertext
            // because toByteArray runs before the MAC is written. For a 100-byte plaintext, PKCS5
            // pads to 112, so the blob is 16 + 112 + 32 = 160 bytes.
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            blob.write(iv);
            blob.write(cipher.doFinal(plain));
            blob.write(mac.doFinal(blob.toByteArray()));
            // A random UUID serves as both the CDN key and the upload path.
            String cdnKey = UUID.randomUUID().toString();
            Response response = networkAPI.call("PUT", "/attachments/" + cdnKey, blob.toByteArray());
            // Only 200 counts as uploaded.
            if (response.statusCode() != 200) {
                throw new IOException("Attachment upload answered " + response.statusCode());
            }
            // The pointer carries the full 64-byte key, the SHA-256 of the whole 160-byte blob
            // including the MAC, and the plaintext length, 100 in the example above.
            return new SignalServiceAttachmentPointer(cdnKey, key, MessageDigest.getInstance("SHA-256").digest(blob.toByteArray()),
                    plain.length, stream.getContentType(), stream.getFileName());
        } catch (GeneralSecurityException ex) {
            // Crypto setup errors are wrapped so callers handle a single exception type.
            throw new IOException("Can't encrypt attachment", ex);
        }
    }

    private static Content dataContent(SignalServiceProtos.DataMessage message, SignalServiceProtos.EditMessage editMessage) {
        // When an edit is given, the Content holds only the edit, and the data message is used
        // solely for its timestamp.
        return editMessage == null ? Content.newBuilder().setDataMessage(message).build()
                : Content.newBuilder().setEditMessage(editMessage).build();
    }

    /**
     * Gives unregistered when the keys or the send answer 404, success on 200 or when no device
     * needs a copy, and an identity failure on an untrusted identity. Any IOException inside the
     * try gives a network failure, and NoSessionException or InvalidKeyException is rethrown as
     * IOException.
     */
    private SendMessageResult send(SignalServiceAddress address, Content content, long timestamp) throws IOException {
        ServiceId destination = address.getServiceId();
        // Being self forces a fresh device list and leaves our own device out.
        boolean self = destination.equals(credentialsProvider.getAci());
        try {
            ObjectNode body = NetworkAPI.MAPPER.createObjectNode().put("timestamp", timestamp);
            ArrayNode messages = body.putArray("messages");
            // The lock and the store monitor cover device lookup, session building and encryption,
            // because encrypting advances session state. Both are released before the HTTP
            // request, so network waits do not block other senders.
            try (LockImpl.Held held = lock.acquire()) {
                synchronized (store) {
                    List<Integer> devices = devices(destination, self);
                    // Null means the keys endpoint answered 404.
                    if (devices == null) {
                        return SendMessageResult.unregisteredFailure(address);
                    } else if (devices.isEmpty()) {
                        // No device needs a copy, so nothing is sent and success is reported.
                        return SendMessageResult.success(address);
                    }
                    for (int device : devices) {
                        // Each device has its own session, so each gets its own ciphertext of the
                        // same Content bytes.
                        CiphertextMessage cipherText = new SessionCipher(store, new SignalProtocolAddress(destination, device))
                                .encrypt(content.toByteArray());
                        // A pre-key message, sent while a session is not yet confirmed, maps to
                        // the PREKEY_BUNDLE envelope type. Every other message maps to CIPHERTEXT.
                        int type = cipherText.getType() == CiphertextMessage.PREKEY_TYPE
                                ? SignalServiceProtos.Envelope.Type.PREKEY_BUNDLE_VALUE : SignalServiceProtos.Envelope.Type.CIPHERTEXT_VALUE;
                        messages.addObject().put("type", type).put("destinationDeviceId", device)
                                .put("content", Base64.getEncoder().encodeToString(cipherText.serialize()));
                    }
                }
            }
            // The body is not attached here; it goes to sendRequest as the payload argument.
            HttpRequest request = HttpRequest.newBuilder(URI.create(networkAPI.getServerAddress() + "/v1/messages/"
                    + destination.toServiceIdString())).PUT(HttpRequest.BodyPublishers.noBody()).build();
            Response response = identified.sendRequest(request, NetworkAPI.MAPPER.writeValueAsBytes(body));
            return switch (response.statusCode()) {
                case 200 -> SendMessageResult.success(address);
                case 404 -> SendMessageResult.unregisteredFailure(address);
                default -> throw new IOException("Sending answered " + response.statusCode());
            };
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            // Reports the identity the store holds for device 1 of the destination.
            return SendMessageResult.identityFailure(address, store.getIdentity(new SignalProtocolAddress(destination, 1)));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Can't send to " + address, ex);
            return SendMessageResult.networkFailure(address);
        } catch (NoSessionException | InvalidKeyException ex) {
            throw new IOException("Can't encrypt for " + address, ex);
        }
    }

    /**
     * The devices to encrypt for, or null for an unknown account; sessions are built from the server's pre-key
     * bundles when we hold none that can send (an archived one can't).
     */
    private List<Integer> devices(ServiceId destination, boolean self) throws IOException, InvalidKeyException,
            org.signal.libsignal.protocol.UntrustedIdentityException {
        List<Integer> devices = new ArrayList<>(store.getSubDeviceSessions(destination.toServiceIdString()));
        // Device 1 is checked on its own and appended after the sub-device ids.
        if (store.containsSession(new SignalProtocolAddress(destination, 1))) {
            devices.add(1);
        }
        if (devices.isEmpty() || self || !devices.stream().allMatch(id -> current(new SignalProtocolAddress(destination, id)))) {
            // After a refetch the list comes only from the server response, so devices the server
            // no longer lists are dropped.
            devices.clear();
            Response response = networkAPI.call("GET", "/v2/keys/" + destination.toServiceIdString() + "/*", null);
            if (response.statusCode() == 404) {
                return null;
            } else if (response.statusCode() != 200) {
                throw new IOException("Keys answered " + response.statusCode());
            }
            JsonNode keys = NetworkAPI.MAPPER.readTree(response.body());
            // One identity key for the account is shared by the bundles of all its devices.
            IdentityKey identityKey = new IdentityKey(B64D.decode(keys.get("identityKey").asText()));
            for (JsonNode device : keys.get("devices")) {
                int id = device.get("deviceId").asInt();
                // Sending to self skips this device's own id.
                if (self && id == credentialsProvider.getDeviceId()) {
                    continue;
                }
                SignalProtocolAddress address = new SignalProtocolAddress(destination, id);
                // Sessions that can still send are kept. Only missing or unusable ones are rebuilt
                // from the bundle.
                if (!current(address)) {
                    JsonNode signed = device.get("signedPreKey");
                    JsonNode kyber = device.get("pqPreKey");
                    // The bundle has no one-time EC pre-key, only the signed pre-key and the Kyber
                    // pre-key with their signatures. Processing can throw the InvalidKeyException
                    // or UntrustedIdentityException declared on devices(), which send() maps.
                    new SessionBuilder(store, address).process(new PreKeyBundle(device.get("registrationId").asInt(), id,
                            PreKeyBundle.NULL_PRE_KEY_ID, null, signed.get("keyId").asInt(),
                            new ECPublicKey(B64D.decode(signed.get("publicKey").asText())), B64D.decode(signed.get("signature").asText()),
                            identityKey, kyber.get("keyId").asInt(), new KEMPublicKey(B64D.decode(kyber.get("publicKey").asText())),
                            B64D.decode(kyber.get("signature").asText())));
                }
                // Every listed device is added, whether or not a new session was built for it.
                devices.add(id);
            }
        }
        return devices;
    }

    /**
     * A null record, or one without a sender chain, counts as not current, which makes devices()
     * fetch keys and rebuild it.
     */
    private boolean current(SignalProtocolAddress address) {
        SessionRecord record = store.loadSession(address);
        return record != null && record.hasSenderChain();
    }
}
