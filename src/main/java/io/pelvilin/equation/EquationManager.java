/*
 * Ties one account together. It opens the SQLite database and the attachment folder under the
 * given directory, and builds the user service, account, protocol store and the helpers that share
 * them. Decrypted envelopes, reactions, edits, sync messages and call messages arrive through its
 * methods, which update the database and push changed records to the messaging client. The client
 * is set after construction with setWaveClient. Until then getWaveClient returns null, and the
 * methods that notify the client need it to be set.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PlaintextContent;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The library's entry point: one account, its database in the given directory and its connection to the server.
 */
public class EquationManager {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * Attachments live in an attachments folder next to equation.db.
     */
    public final Path SIGNAL_FX_ATTACHMENT_DIR;

    private final SqliteStorageBean sqliteStorageBean;
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    private final UserService userService;
    private final Account account;
    private final WaveStore aciStore;
    private final WaveCallManager waveCallManager;
    private final MessageCollector messageCollector;
    private final SyncMessageProcessor syncMessageProcessor;
    private final SignalBridge signalBridge;
    /**
     * Not final: it is set after construction through setWaveClient and shared with the bridge.
     */
    private MessagingClient waveClient;

    public EquationManager(Path directory, Map<String, Object> config) {
        SIGNAL_FX_ATTACHMENT_DIR = directory.resolve("attachments");
        sqliteStorageBean = new SqliteStorageBean(directory.resolve("equation.db"));
        userService = new UserService(sqliteStorageBean);
        // Account reads our user through the user service and reads our preferences, so both must
        // be built before it.
        account = new Account(userService, sqliteStorageBean.preference());
        try {
            // The store loads or generates our identity from the database opened above, so storage
            // must come first; a key error here stops construction.
            aciStore = new WaveStore(sqliteStorageBean);
        } catch (InvalidKeyException | InvalidMessageException ex) {
            throw new IllegalStateException("Can't read our keys", ex);
        }
        StoryService storyService = new StoryService(sqliteStorageBean);
        waveCallManager = new WaveCallManager(this);
        messageCollector = new MessageCollector(this);
        // The collector's timer starts here, before any client is set; trigger checks for a null
        // client.
        messageCollector.start();
        syncMessageProcessor = new SyncMessageProcessor(this);
        // The bridge gets the store through a supplier. It also gets the story service built just
        // above, which no field keeps.
        signalBridge = new SignalBridge(this, config, () -> aciStore, storyService, userService);
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public Account getAccount() {
        return account;
    }

    public UserService getUserService() {
        return userService;
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return userService.getUserByRecipientKey(key);
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }

    public MessagingClient getWaveClient() {
        return waveClient;
    }

    public void setWaveClient(MessagingClient client) {
        this.waveClient = client;
        // The bridge keeps its own reference, so the client must be set through this method to
        // reach both.
        signalBridge.setMessagingClient(client);
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public WaveStore getAciStore() {
        return aciStore;
    }

    public MessageCollector getMessageCollector() {
        return messageCollector;
    }

    /**
     * The style of a protocol body range number; null for NONE.
     */
    public static BodyRange.Style getStyleFromProto(int style) {
        // Protocol numbers are enum positions plus one: 1 gives the first Style constant and 2 the
        // second. Both 0 and any number past the last constant give null.
        return style >= 1 && style <= BodyRange.Style.values().length ? BodyRange.Style.values()[style - 1] : null;
    }

    public boolean hasCheatFor(String name) {
        // Cheats are off unless the boolean preference "cheat." plus the name is true;
        // CHEAT_REMOTE_DELETE, for example, reads cheat.remotedelete.
        return sqliteStorageBean.preference().getBoolean("cheat." + name, false);
    }

    public void handleEditedMessage(long targetTimestamp, RecipientKey senderRecipientKey, InsertMessageRequest request) {
        // A zero target timestamp means the message isn't an edit, so the request is left as it
        // is.
        if (targetTimestamp == 0) {
            return;
        }
        // The edited message is identified by its sender and its sent timestamp.
        MessageDbRecord original = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(senderRecipientKey, targetTimestamp);
        if (original == null) {
            // Without the original, the request gets no link and is stored as a plain message.
            LOG.warning("Edit of an unknown message sent at " + targetTimestamp);
        } else {
            request.setOriginalMessageKey(original.key());
        }
    }

    public void checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channel = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // The count is taken from the channel's recipient, its last-read mark and our own user
        // key, and it replaces the stored count.
        int unread = sqliteStorageBean.getMessageData().countUnread(channel.recipient().key(), channel.lastRead(), account.getUser().key());
        sqliteStorageBean.getChannelData().updateUnread(channelKey, unread);
    }

    public MessageRecord getMessageRecordFromDb(MessageDbRecord record) {
        // Joins the message row with its attachments, quotes and reactions, each loaded by the
        // message key.
        return new MessageRecord(record, sqliteStorageBean.getAttachmentData().getByMessage(record.key()),
                sqliteStorageBean.getQuoteData().getByMessage(record.key()), sqliteStorageBean.getMessageData().getReactions(record.key()));
    }

    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderRecipientKey, long timestamp) {
        try {
            // The target message is found by its author's recipient key and by the sent timestamp
            // that the reaction names.
            Optional<UserRecord> author = userService.getUserByServiceId(ServiceId.parseFromString(reaction.getTargetAuthorAci()));
            MessageDbRecord target = author.map(user -> sqliteStorageBean.getMessageData()
                    .getByFromRecipientKeyAndDateSent(user.recipient().key(), reaction.getTargetSentTimestamp())).orElse(null);
            if (target == null) {
                LOG.warning("Reaction to an unknown message sent at " + reaction.getTargetSentTimestamp());
                return;
            }
            UserKey sender = userService.getUserByRecipientKey(senderRecipientKey).key();
            if (reaction.getRemove()) {
                // A remove drops this sender's reaction; otherwise the emoji is added for the
                // sender.
                sqliteStorageBean.getMessageData().removeReaction(target.key(), sender);
            } else {
                sqliteStorageBean.getMessageData().addReaction(target.key(), sender, reaction.getEmoji());
            }
            // The record is rebuilt from the database after the change, so the client receives the
            // new reaction list.
            waveClient.gotMessageRecord(getMessageRecordFromDb(target));
        } catch (ServiceId.InvalidServiceIdException ex) {
            // A target author that isn't a valid service id is logged, and the reaction is
            // dropped.
            LOG.log(Level.WARNING, "Reaction with an invalid author", ex);
        }
    }

    /**
     * Decrypts an envelope with our sessions; null when that fails.
     */
    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope envelope) {
        SignalServiceProtos.Envelope e = envelope.getEnvelope();
        try {
            ServiceId.Aci source = ServiceId.Aci.parseFromString(e.getSourceServiceId());
            byte[] body = e.getContent().toByteArray();
            byte[] plain;
            // Locking the store keeps concurrent decrypts from interleaving their reads and writes
            // of session state.
            synchronized (aciStore) {
                // The session is chosen by the sender's ACI and device.
                SessionCipher cipher = new SessionCipher(aciStore, new SignalProtocolAddress(source, e.getSourceDevice()));
                plain = switch (e.getType()) {
                    case PREKEY_BUNDLE -> cipher.decrypt(new PreKeySignalMessage(body));
                    case CIPHERTEXT -> cipher.decrypt(new SignalMessage(body));
                    // Plaintext content carries its body unencrypted, so it skips the cipher.
                    case PLAINTEXT_CONTENT -> new PlaintextContent(body).getBody();
                    default -> throw new InvalidMessageException("Can't decrypt envelope type " + e.getType());
                };
            }
            // The sender's phone number comes from our stored user when known; otherwise it is
            // null.
            String e164 = userService.getUserByServiceId(source).map(UserRecord::e164).orElse(null);
            return new SignalServiceCipherResult(SignalServiceProtos.Content.parseFrom(plain),
                    new EnvelopeMetadata(source, e164, e.getSourceDevice()));
        } catch (Exception ex) {
            // Any failure, including parse errors and unknown envelope types, is logged and turned
            // into null, so callers must check for null.
            LOG.log(Level.SEVERE, "Can't decrypt envelope from " + e.getSourceServiceId(), ex);
            return null;
        }
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage syncMessage,
            UserRecord sender, RecipientRecord channelRecipient) {
        syncMessageProcessor.processSyncMessage(envelope, syncMessage, sender);
    }

    public void processCallMessage(SignalServiceProtos.Content content, UserRecord sender, int deviceId, long timestamp) {
        // Only the call part of the content is passed on; WaveCallManager decides whether it
        // reaches the client.
        waveCallManager.processCallMessage(sender, deviceId, content.getCallMessage(), timestamp);
    }

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKey) {
        return sqliteStorageBean.getGroupData().getGroupByMasterKey(masterKey);
    }

    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 context) {
        // A group context is matched to a stored group by its master key.
        return getGroupByMasterKey(context.getMasterKey().toByteArray()).map(GroupRecord::recipient);
    }

    /**
     * Stores a group we learn of from a message, before its state is known.
     */
    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 context) {
        // The title is null, the member set is empty, the revision comes from the context and the
        // timer is 0. The last flag is true here, while BackupImporter passes false.
        return sqliteStorageBean.getGroupData().insert(context.getMasterKey().toByteArray(), null, context.getRevision(), 0,
                Set.of(), true).recipient();
    }

    public ServiceId getServiceId(RecipientKey recipientKey) {
        // Throws NoSuchElementException when the user has no service id, because the Optional is
        // read with get.
        return userService.getUserByRecipientKey(recipientKey).getServiceId().get();
    }

    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedKey, SignalServiceProtos.DataMessage.Quote quote) {
        // Each call makes a new quote key, and the quote is stored with its text, an empty list
        // and type NORMAL.
        sqliteStorageBean.getQuoteData().addQuote(new QuoteRecord(new QuoteKey(), messageKey, quotedKey, quote.getText(),
                List.of(), QuoteRecord.Type.NORMAL));
    }

    public Set<UserKey> getGroupUsers(GroupRecord group) {
        // A copy, so removing our own key leaves the group's member set untouched.
        Set<UserKey> users = new HashSet<>(group.members());
        users.remove(account.getUser().key());
        return users;
    }
}
