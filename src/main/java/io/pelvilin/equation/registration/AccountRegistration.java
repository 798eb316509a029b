/*
 * Registers a phone number in two calls on the same instance, using the bridge's NetworkAPI.
 * registerAccount opens a verification session and keeps the number, session id and key store in
 * fields; submitCode needs those fields, so it only works after registerAccount. When the code is
 * verified, submitCode makes a random password and profile key, creates a signed EC pre-key and a
 * Kyber pre-key with id 1, stores them, and posts them with the identity key. It then saves the
 * returned ACI and device id as credentials and adds a self user row. An IOException becomes a
 * failed RegistrationResponse instead of being thrown.
 */
package io.pelvilin.equation.registration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * Registers a number: a verification session whose code goes by SMS, then the account with our keys.
 */
public class AccountRegistration {

    private static final Logger LOG = Logger.getLogger(AccountRegistration.class.getName());
    private static final Base64.Encoder B64 = Base64.getEncoder();
    private final EquationManager waveManager;
    private final SecureRandom random = new SecureRandom();
    private String number;
    private String sessionId;
    private WaveStore aciStore;

    public AccountRegistration(EquationManager waveManager, SqliteStorageBean storageBean) {
        this.waveManager = waveManager;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        this.number = number;
        this.aciStore = aciStore;
        try {
            // The response must contain "id"; submitCode later puts that session id into its URL.
            sessionId = api().callJson("POST", "/v1/verification/session",
                    Map.of("number", number, "token", token, "transport", transport)).get("id").asText();
            return new RegistrationResponse(true, "Verification code sent to " + number);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Can't start verification", ex);
            return new RegistrationResponse(false, ex.getMessage());
        }
    }

    public RegistrationResponse submitCode(String code) {
        try {
            // Only "verified" true continues; false returns the wrong-code response before any key
            // is made or stored.
            if (!api().callJson("PUT", "/v1/verification/session/" + sessionId + "/code", Map.of("code", code)).get("verified").asBoolean()) {
                return new RegistrationResponse(false, "Wrong verification code");
            }
            // 18 random bytes give exactly 24 Base64 characters with no padding, because 18 is a
            // multiple of 3.
            byte[] secret = new byte[18];
            random.nextBytes(secret);
            String password = B64.encodeToString(secret);
            // The 32-byte profile key is not sent in the registration body; it only goes into the
            // local user row through createUser.
            byte[] profileKey = new byte[32];
            random.nextBytes(profileKey);
            // The store must already hold an identity key pair; its private half signs the
            // serialized public key of each pre-key below.
            ECPrivateKey identityKey = aciStore.getIdentityKeyPair().getPrivateKey();
            long now = System.currentTimeMillis();
            ECKeyPair signed = ECKeyPair.generate();
            SignedPreKeyRecord signedPreKey = new SignedPreKeyRecord(1, now, signed,
                    identityKey.calculateSignature(signed.getPublicKey().serialize()));
            KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
            KyberPreKeyRecord kyberPreKey = new KyberPreKeyRecord(1, now, kyber,
                    identityKey.calculateSignature(kyber.getPublicKey().serialize()));
            // Both pre-keys go into the store under id 1 before the request, so they are kept even
            // if registration then fails.
            aciStore.storeSignedPreKey(1, signedPreKey);
            aciStore.storeKyberPreKey(1, kyberPreKey);
            ObjectNode body = NetworkAPI.MAPPER.createObjectNode().put("sessionId", sessionId)
                    .put("registrationId", aciStore.getLocalRegistrationId())
                    .put("identityKey", B64.encodeToString(aciStore.getIdentityKeyPair().getPublicKey().serialize()));
            body.set("signedPreKey", preKey(1, signed.getPublicKey().serialize(), signedPreKey.getSignature()));
            body.set("pqLastResortPreKey", preKey(1, kyber.getPublicKey().serialize(), kyberPreKey.getSignature()));
            // HTTP Basic credential of "number:password", for example "+15550100:" followed by the
            // 24-character password, then Base64-encoded; setCredentials saves the same password
            // below.
            String auth = "Basic " + B64.encodeToString((number + ":" + password).getBytes(StandardCharsets.UTF_8));
            JsonNode answer = api().callJson("POST", "/v1/registration", body, "Authorization", auth);
            // The server's "uuid" becomes the ACI; a value that isn't a UUID makes UUID.fromString
            // throw IllegalArgumentException, which this catch does not handle.
            ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(answer.get("uuid").asText()));
            aciStore.setCredentials(aci, number, answer.get("deviceId").asInt(), password);
            // self is true, which makes this the row UserService.getSelf returns.
            waveManager.getUserService().createUser(aci, number, profileKey, false, true);
            return new RegistrationResponse(true, "Registered " + number);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Registration failed", ex);
            return new RegistrationResponse(false, ex.getMessage());
        }
    }

    /**
     * Builds the {keyId, publicKey, signature} object, with both byte fields Base64-encoded.
     */
    private static ObjectNode preKey(int keyId, byte[] publicKey, byte[] signature) {
        return NetworkAPI.MAPPER.createObjectNode().put("keyId", keyId).put("publicKey", B64.encodeToString(publicKey))
                .put("signature", B64.encodeToString(signature));
    }

    /**
     * Looked up again on every call, so it always uses the NetworkAPI the bridge holds at that
     * moment.
     */
    private NetworkAPI api() {
        return waveManager.getSignalBridge().getNetworkAPI();
    }
}
