/*
 * Keeps per-channel canvas rows with an author, body, serialized body ranges and a version number,
 * where an update applies only if it carries a newer version than the stored one. Keys are random
 * UUIDs made on insert, and map rebuilds each record, parsing the ranges through BodyRange.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class CanvasData {

    private final SqliteStorageBean db;

    public CanvasData(SqliteStorageBean db) {
        this.db = db;
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channelKey) {
        return db.query("SELECT * FROM canvas WHERE channel_id = ?", this::map, channelKey);
    }

    public CanvasKey createCanvas(CreateCanvasRequest r) {
        CanvasKey key = new CanvasKey(UUID.randomUUID());
        db.update("INSERT INTO canvas (id, channel_id, identifier, author_id, body, body_ranges, version) VALUES (?, ?, ?, ?, ?, ?, ?)",
                key, r.channelKey(), r.identifier(), r.author(), r.content(), BodyRange.serialize(r.bodyRanges()), r.version());
        return key;
    }

    /**
     * Returns the key, or null when the stored version is not older than the requested one.
     */
    public CanvasKey updateCanvas(UpdateCanvasRequest r) {
        // The version < ? guard makes this a conditional write: with version 3 stored, a request
        // at 4 updates the row and returns the key, while a request at 3 or 2 changes nothing. An
        // unknown key also yields null, since no row matches.
        int rows = db.update("UPDATE canvas SET author_id = ?, body = ?, body_ranges = ?, version = ? WHERE id = ? AND version < ?",
                r.author(), r.content(), BodyRange.serialize(r.bodyRanges()), r.version(), r.key(), r.version());
        return rows == 0 ? null : r.key();
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return db.queryOne("SELECT * FROM canvas WHERE id = ?", this::map, key);
    }

    private CanvasDbRecord map(ResultSet rs) throws SQLException {
        return new CanvasDbRecord(new CanvasKey(UUID.fromString(rs.getString("id"))),
                new ChannelKey(UUID.fromString(rs.getString("channel_id"))), rs.getString("identifier"),
                new RecipientKey(UUID.fromString(rs.getString("author_id"))), rs.getString("body"),
                BodyRange.deserialize(rs.getString("body_ranges")), rs.getInt("version"));
    }
}
