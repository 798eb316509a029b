/*
 * Opens a SQLite database file, runs the bundled schema script on it, and shares one connection
 * with the table-specific data classes. Those classes call update, query or queryOne, which all
 * bind arguments through prepare, so booleans, keys and enums are stored in one consistent integer
 * or text form. SQL failures leave as IllegalStateException with the statement text as the
 * message. A per-database Preferences node is also kept for settings outside the tables.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.recipient.RecipientData;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

public class SqliteStorageBean {

    /**
     * Maps the current row to one value; query advances the cursor itself and calls this once per
     * row, so implementations should only read columns.
     */
    public interface Row<T> {

        T map(ResultSet rs) throws SQLException;
    }

    private final Connection connection;
    private final Preferences preferences;
    /**
     * Field initializers run before the constructor body, so these objects receive this while
     * connection is still unassigned; their constructors must only keep the reference and not
     * query.
     */
    private final RecipientData recipientData = new RecipientData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final GroupData groupData = new GroupData(this);
    private final MessageData messageData = new MessageData(this);
    private final CanvasData canvasData = new CanvasData(this);
    private final ProxyData proxyData = new ProxyData(this);
    private final AttachmentData attachmentData = new AttachmentData(this);
    private final ReceiptData receiptData = new ReceiptData(this);
    private final QuoteData quoteData = new QuoteData(this);

    public SqliteStorageBean(Path dbFile) {
        // The script is split at every semicolon and each non-blank piece is executed in order, on
        // every construction, including for a file that already exists.
        try (InputStream schema = SqliteStorageBean.class.getResourceAsStream("/schema.sql")) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
            try (Statement st = connection.createStatement()) {
                for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't open database " + dbFile, ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // A name-based UUID of the absolute path gives the same node each time one file is opened
        // and different nodes for different paths.
        String node = UUID.nameUUIDFromBytes(dbFile.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8)).toString();
        preferences = Preferences.userRoot().node("io/pelvilin/equation/" + node);
    }

    public Connection getConnection() {
        return connection;
    }

    public Preferences preference() {
        return preferences;
    }

    /**
     * Returns the affected-row count, which callers such as updateCanvas use to tell whether the
     * WHERE clause matched.
     */
    public int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /**
     * Maps every row in order; an empty result gives an empty list rather than null.
     */
    public <T> List<T> query(String sql, Row<T> row, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<T> answer = new ArrayList<>();
            while (rs.next()) {
                answer.add(row.map(rs));
            }
            return answer;
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /**
     * Returns null when nothing matches; with several rows, all are mapped but only the first is
     * returned.
     */
    public <T> T queryOne(String sql, Row<T> row, Object... params) {
        List<T> answer = query(sql, row, params);
        return answer.isEmpty() ? null : answer.get(0);
    }

    /**
     * Binds at 1-based indexes: a Boolean becomes 1 or 0, Number, String and byte[] pass
     * unchanged, null binds as null, and anything else binds as its toString, so a key record
     * binds its bare UUID and an enum its name.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Boolean b) {
                p = b ? 1 : 0;
            } else if (p != null && !(p instanceof Number || p instanceof String || p instanceof byte[])) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }
}
