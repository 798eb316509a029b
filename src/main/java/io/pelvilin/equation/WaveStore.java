/*
 * Persists an in-memory protocol store in the protocol table, one row per name, and serves our
 * login credentials. The constructor reads our identity and registration id, creating each once if
 * it is missing. It then replays stored sessions, signed prekeys, Kyber prekeys and credentials
 * into memory. Each store override writes to memory and then to the table, so state survives
 * restarts. Loading calls the super methods, so rows aren't written back.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.function.Supplier;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * Our identity, keys and sessions, and the credentials that registration sets; kept in the account's database.
 */
public class WaveStore extends InMemorySignalProtocolStore implements CredentialsProvider {

    private final SqliteStorageBean db;
    /**
     * These hold null, 0 and null until setCredentials runs, either from the stored row or from
     * registration.
     */
    private ServiceId.Aci aci;
    private int deviceId;
    private String password;

    public WaveStore(SqliteStorageBean db) throws InvalidKeyException, InvalidMessageException {
        // Identity and registration id are read from their rows, or generated and stored on first
        // start, so later starts reuse them.
        super(new IdentityKeyPair(value(db, "identity", () -> IdentityKeyPair.generate().serialize())),
                ByteBuffer.wrap(value(db, "registrationId", () -> ByteBuffer.allocate(4).putInt(new SecureRandom().nextInt(16380) + 1).array())).getInt());
        // db is set before the loop because loading credentials calls setCredentials, which writes
        // through it.
        this.db = db;
        for (Object[] row : db.query("SELECT name, value FROM protocol", rs -> new Object[]{rs.getString(1), rs.getBytes(2)})) {
            // Row names are slash-separated: session/name/device, signed/id, kyber/id or
            // credentials. Other rows, such as identity and registrationId, match no case and are
            // skipped.
            String[] name = ((String) row[0]).split("/");
            byte[] value = (byte[]) row[1];
            switch (name[0]) {
                case "session" -> super.storeSession(new SignalProtocolAddress(name[1], Integer.parseInt(name[2])), new SessionRecord(value));
                case "signed" -> super.storeSignedPreKey(Integer.parseInt(name[1]), new SignedPreKeyRecord(value));
                case "kyber" -> super.storeKyberPreKey(Integer.parseInt(name[1]), new KyberPreKeyRecord(value));
                case "credentials" -> {
                    // The credentials value holds the ACI, phone number, device id and password,
                    // one per line.
                    String[] c = new String(value, StandardCharsets.UTF_8).split("\n");
                    setCredentials(new ServiceId.Aci(UUID.fromString(c[0])), c[1], Integer.parseInt(c[2]), c[3]);
                }
            }
        }
    }

    private static byte[] value(SqliteStorageBean db, String name, Supplier<byte[]> initial) {
        // A row is inserted only when it is missing, so a value stays fixed once stored.
        byte[] value = db.queryOne("SELECT value FROM protocol WHERE name = ?", rs -> rs.getBytes(1), name);
        if (value == null) {
            value = initial.get();
            db.update("INSERT INTO protocol (name, value) VALUES (?, ?)", name, value);
        }
        return value;
    }

    private void put(String name, byte[] value) {
        // Replaces the row of that name, so each name holds its latest value.
        db.update("INSERT OR REPLACE INTO protocol (name, value) VALUES (?, ?)", name, value);
    }

    public void setCredentials(ServiceId.Aci aci, String e164, int deviceId, String password) {
        this.aci = aci;
        this.deviceId = deviceId;
        this.password = password;
        // Writes the same four lines, in the same order, that the constructor splits.
        put("credentials", String.join("\n", aci.getRawUUID().toString(), e164, String.valueOf(deviceId), password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        super.storeSession(address, record);
        // The row name repeats the address name and device, so the constructor can rebuild the
        // address.
        put("session/" + address.getName() + "/" + address.getDeviceId(), record.serialize());
    }

    @Override
    public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        super.storeSignedPreKey(id, record);
        put("signed/" + id, record.serialize());
    }

    @Override
    public void storeKyberPreKey(int id, KyberPreKeyRecord record) {
        super.storeKyberPreKey(id, record);
        put("kyber/" + id, record.serialize());
    }

    public CredentialsProvider getCredentialsProvider() {
        // The store is its own credentials provider.
        return this;
    }

    public void archiveSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        // With no session for the address, there is nothing to archive.
        if (record != null) {
            record.archiveCurrentState();
            // Stored through the override, so the archived state is also written to the table.
            storeSession(address, record);
        }
    }

    @Override
    public ServiceId.Aci getAci() {
        return aci;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
