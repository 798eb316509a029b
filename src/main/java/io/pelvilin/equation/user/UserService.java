/*
 * Stores and reads rows of the user table through the SQLite storage bean, turning each row into a
 * UserRecord with map. createUser inserts a recipient, then a channel for that recipient, then the
 * user row. It then reads the user back by its new key, so the returned record already holds the
 * loaded recipient. getUserByServiceId wraps its query result in an Optional; the other lookups
 * return the result as it is.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessMode;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public class UserService {

    private final SqliteStorageBean storageBean;

    public UserService(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
    }

    public UserRecord createUser(ServiceId.Aci aci, String e164, byte[] profileKey, boolean blocked, boolean self) {
        RecipientRecord recipient = storageBean.getRecipientData().insert(false, blocked);
        storageBean.getChannelData().insert(recipient.key());
        UserKey key = new UserKey(UUID.randomUUID());
        // The sealed sender mode follows the profile key: null gives DISABLED, any key gives
        // ENABLED. The aci must not be null, because toServiceIdString is called on it.
        storageBean.update("INSERT INTO user (id, recipient_id, aci, e164, profile_key, sealed_sender_mode, self) VALUES (?, ?, ?, ?, ?, ?, ?)",
                key, recipient.key(), aci.toServiceIdString(), e164, profileKey,
                profileKey == null ? UnidentifiedAccessMode.DISABLED : UnidentifiedAccessMode.ENABLED, self);
        return getUserByUserKey(key);
    }

    public UserRecord getSelf() {
        // Relies on at most one row having self = 1; createUser sets it when called with self
        // true.
        return storageBean.queryOne("SELECT * FROM user WHERE self = 1", this::map);
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return storageBean.queryOne("SELECT * FROM user WHERE recipient_id = ?", this::map, key);
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return storageBean.queryOne("SELECT * FROM user WHERE id = ?", this::map, key);
    }

    public Optional<UserRecord> getUserByServiceId(ServiceId serviceId) {
        return Optional.ofNullable(storageBean.queryOne("SELECT * FROM user WHERE aci = ?", this::map, serviceId.toServiceIdString()));
    }

    /**
     * Each of id, recipient_id and aci must hold a UUID string, or UUID.fromString throws; an
     * unknown sealed_sender_mode name makes valueOf throw IllegalArgumentException. Each mapped
     * row runs a second query to load its recipient.
     */
    private UserRecord map(ResultSet rs) throws SQLException {
        return new UserRecord(new UserKey(UUID.fromString(rs.getString("id"))),
                storageBean.getRecipientData().findByKey(new RecipientKey(UUID.fromString(rs.getString("recipient_id")))),
                new ServiceId.Aci(UUID.fromString(rs.getString("aci"))), rs.getString("e164"), rs.getBytes("profile_key"),
                UnidentifiedAccessMode.valueOf(rs.getString("sealed_sender_mode")));
    }
}
