/*
 * Reads a decrypted backup stream frame by frame and writes its account, recipients, chats and
 * chat items into the database. The backup's recipient ids are mapped to our users and recipient
 * keys as they arrive, so later frames can refer to earlier ones: chats look up recipients, and
 * chat items look up their author and chat. setEquation has to be called before importBackup.
 * Progress is reported through the updates consumer.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.Backup;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;

/**
 * Imports the archive that an old device transferred: our profile key, contacts, groups, chats and their messages.
 */
public class BackupImporter {

    private final SqliteStorageBean storageBean;
    /**
     * Key material passed, together with our ACI, to open the backup stream.
     */
    private final byte[] ephemeral;
    private final ServiceId.Aci aci;
    private EquationManager equation;
    /**
     * A no-op default lets importBackup run when setUpdates was never called.
     */
    private Consumer<String> updates = update -> { };

    public BackupImporter(SqliteStorageBean storageBean, byte[] ephemeral, ServiceId.Aci aci) {
        this.storageBean = storageBean;
        this.ephemeral = ephemeral;
        this.aci = aci;
    }

    public void setEquation(EquationManager equation) {
        this.equation = equation;
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    public void importBackup(Path path) throws IOException {
        try (InputStream in = SignalBridge.getBackupInputStream(path, ephemeral, aci)) {
            // The stream begins with a length-delimited BackupInfo, whose backup time is used only
            // in the first progress message.
            updates.accept("Importing backup of " + Backup.BackupInfo.parseDelimitedFrom(in).getBackupTimeMs());
            UserService userService = equation.getUserService();
            byte[] profileKey = null;
            // These maps are keyed on the backup's own recipient and chat ids, which have meaning
            // only within this stream.
            Map<Long, UserRecord> users = new HashMap<>();
            Map<Long, RecipientKey> recipients = new HashMap<>();
            Map<Long, RecipientKey> chats = new HashMap<>();
            int messages = 0;
            // parseDelimitedFrom returns null at the end of the stream, and that ends the loop.
            for (Backup.Frame frame; (frame = Backup.Frame.parseDelimitedFrom(in)) != null;) {
                if (frame.hasAccount()) {
                    profileKey = frame.getAccount().getProfileKey().toByteArray();
                    // Stores our profile key on our own user row. It is also kept in profileKey
                    // for a self recipient that comes later.
                    storageBean.update("UPDATE user SET profile_key = ? WHERE aci = ?", profileKey, aci.toServiceIdString());
                } else if (frame.hasRecipient()) {
                    Backup.Recipient r = frame.getRecipient();
                    if (r.hasContact()) {
                        Backup.Recipient.Contact c = r.getContact();
                        UserRecord user = userService.createUser(ServiceId.Aci.parseFromBinary(c.getAci().toByteArray()),
                                c.hasE164() ? c.getE164() : null, c.hasProfileKey() ? c.getProfileKey().toByteArray() : null,
                                c.getBlocked(), false);
                        users.put(r.getId(), user);
                        recipients.put(r.getId(), user.recipient().key());
                    } else if (r.hasSelf()) {
                        // The lambda needs an effectively final copy of the key. If no account
                        // frame has come yet, the copy is null.
                        final byte[] ourProfileKey = profileKey;
                        // Reuses our stored user when one exists; otherwise it creates one from
                        // our ACI and profile key.
                        UserRecord self = userService.getUserByServiceId(aci)
                                .orElseGet(() -> userService.createUser(aci, null, ourProfileKey, false, true));
                        users.put(r.getId(), self);
                        recipients.put(r.getId(), self.recipient().key());
                    } else if (r.hasGroup()) {
                        Backup.Recipient.Group g = r.getGroup();
                        Set<UserKey> members = new HashSet<>();
                        // Only members already stored as users join the group's member set.
                        // Unknown ACIs are dropped, so a group listed before its members' contact
                        // frames ends up with fewer members.
                        for (var member : g.getMemberAciList()) {
                            userService.getUserByServiceId(ServiceId.Aci.parseFromBinary(member.toByteArray()))
                                    .ifPresent(user -> members.add(user.key()));
                        }
                        // The group is stored with revision 0 and with the title, timer and
                        // members from the frame; its recipient key is what chats refer to.
                        recipients.put(r.getId(), storageBean.getGroupData().insert(g.getMasterKey().toByteArray(),
                                g.getTitle(), 0, g.getDisappearingTimer(), members, false).recipient().key());
                    }
                } else if (frame.hasChat()) {
                    RecipientKey recipient = recipients.get(frame.getChat().getRecipientId());
                    // The backup gives the timer in milliseconds and the store keeps seconds, so
                    // 604800000 ms becomes 604800.
                    storageBean.getRecipientData().setExpireMessages(recipient, (int) (frame.getChat().getExpirationTimerMs() / 1000));
                    chats.put(frame.getChat().getId(), recipient);
                } else if (frame.hasChatItem()) {
                    Backup.ChatItem item = frame.getChatItem();
                    InsertMessageRequest request = new InsertMessageRequest();
                    // The author and the chat come from the maps that earlier frames filled.
                    request.setSenderKey(users.get(item.getAuthorId()).key());
                    request.setReceiverKey(chats.get(item.getChatId()));
                    request.setContent(item.getText());
                    request.setTimestamp(item.getDateSent());
                    List<BodyRange> ranges = new ArrayList<>();
                    for (Backup.BodyRange br : item.getBodyRangesList()) {
                        // Each body range is either a mention of an ACI or a style. The style
                        // number is mapped by getStyleFromProto, which gives null for 0.
                        ranges.add(br.hasMentionAci()
                                ? BodyRange.fromMentionAci(ServiceId.Aci.parseFromBinary(br.getMentionAci().toByteArray()).toServiceIdString(),
                                        br.getStart(), br.getLength())
                                : BodyRange.fromStyle(EquationManager.getStyleFromProto(br.getStyle()), br.getStart(), br.getLength()));
                    }
                    request.setBodyRanges(ranges);
                    storageBean.getMessageData().insertMessage(request);
                    // Counts the inserted items for the closing summary.
                    messages++;
                }
            }
            updates.accept("Imported " + users.size() + " users, " + chats.size() + " chats and " + messages + " messages");
        } catch (GeneralSecurityException | InvalidInputException | ServiceId.InvalidServiceIdException | IllegalArgumentException ex) {
            // Parse, key and service id errors become IOException, so the caller handles a single
            // failure type.
            throw new IOException("Can't import backup", ex);
        }
    }
}
