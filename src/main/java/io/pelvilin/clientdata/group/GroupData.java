/*
 * Creates and looks up groups, each backed by its own recipient row, a channel for that recipient,
 * and one group_member row per member. Lookups by recipient, group identifier or master key all
 * share map, which gathers the members and the recipient through further queries.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;

public class GroupData {

    private final SqliteStorageBean db;

    public GroupData(SqliteStorageBean db) {
        this.db = db;
    }

    public GroupRecord insert(byte[] masterKey, String title, int revision, int disappearingTimer, Set<UserKey> members,
            boolean unknown) {
        // The recipient row is created first, marked as a group and not blocked, because the group
        // row stores its key; a channel is then opened for that recipient.
        RecipientRecord recipient = db.getRecipientData().insert(true, false);
        db.getChannelData().insert(recipient.key());
        // The group key and distribution id are fresh random UUIDs; the group identifier is
        // derived from the master key and stored so lookups by identifier can match its serialized
        // bytes.
        GroupRecord group = new GroupRecord(new GroupKey(UUID.randomUUID()), recipient, masterKey, title, revision,
                disappearingTimer, UUID.randomUUID(), members, unknown);
        db.update("INSERT INTO grp (id, recipient_id, master_key, group_identifier, title, revision, disappearing_timer, "
                + "distribution_id, unknown) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", group.key(), recipient.key(), masterKey,
                group.getGroupIdentifier().serialize(), title, revision, disappearingTimer, group.distributionId(), unknown);
        // members is a Set, so each user gets one row; an empty set writes no member rows.
        for (UserKey member : members) {
            db.update("INSERT INTO group_member (group_id, user_id) VALUES (?, ?)", group.key(), member);
        }
        return group;
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return db.queryOne("SELECT * FROM grp WHERE recipient_id = ?", this::map, recipientKey);
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier identifier) {
        return Optional.ofNullable(db.queryOne("SELECT * FROM grp WHERE group_identifier = ?", this::map, identifier.serialize()));
    }

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKey) {
        return Optional.ofNullable(db.queryOne("SELECT * FROM grp WHERE master_key = ?", this::map, masterKey));
    }

    private GroupRecord map(ResultSet rs) throws SQLException {
        GroupKey key = new GroupKey(UUID.fromString(rs.getString("id")));
        // Members come from a separate query per group row and the recipient from another, so each
        // mapped group costs two extra queries.
        Set<UserKey> members = new HashSet<>(db.query("SELECT user_id FROM group_member WHERE group_id = ?",
                r -> new UserKey(UUID.fromString(r.getString(1))), key));
        return new GroupRecord(key, db.getRecipientData().findByKey(new RecipientKey(UUID.fromString(rs.getString("recipient_id")))),
                rs.getBytes("master_key"), rs.getString("title"), rs.getInt("revision"), rs.getInt("disappearing_timer"),
                UUID.fromString(rs.getString("distribution_id")), members, rs.getBoolean("unknown"));
    }
}
