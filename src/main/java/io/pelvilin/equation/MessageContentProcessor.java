/*
 * Decides whether an incoming decoded Signal content message should be dropped, and turns typing,
 * receipt and data messages into database updates and client notifications. Storage goes through
 * the SQLite storage bean (messages, channels, receipts, quotes, attachments, recipients), while
 * account, user, group and edit lookups go through the manager, with a story service and a bridge
 * handling story deletes, contacts and canvas messages. processDataMessage builds an
 * InsertMessageRequest step by step, returns early for remote deletes, and stores only messages
 * whose receiver maps to a channel. shouldIgnore only reads state and stores nothing, separate
 * from the process methods.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptKey;
import io.pelvilin.clientdata.message.ReceiptProtocol;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.attachment.AttachmentPointerUtil;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.AttachmentPointer;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * This code handles processing for a single, plain Content object.
 */
public class MessageContentProcessor {

    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());
    private final SqliteStorageBean storageBean;
    private final EquationManager waveManager;
    private final WaveCallManager waveCallManager;
    private final SignalBridge signalBridge;
    private final StoryService storyService;
    /**
     * Not final so setMessagingClient can replace the client taken from the manager in the
     * constructor; receipt, delete and new-message notifications use this field.
     */
    private MessagingClient waveClient;
    
    private boolean enableBackup = false;

    public MessageContentProcessor(SqliteStorageBean storageBean, EquationManager waveManager, StoryService storyService, SignalBridge signalBridge) {
        this.storageBean = storageBean;
        this.waveManager = waveManager;
        this.signalBridge = signalBridge;
        this.storyService = storyService;
        // Both collaborators are read from the manager once, here; the client field keeps whatever
        // the manager returned at this point until setMessagingClient replaces it.
        this.waveCallManager = waveManager.getWaveCallManager();
        this.waveClient = waveManager.getWaveClient();
        
    }
    
   /**
     * Can be invoked once we have an implementation-specific waveClient.
     */
    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
    }
    
    
    /**
     * Use this method to determine whether we need to ignore this incoming message. Messages
     * from a blocked sender or to a blocked group are ignored. In a group, content messages
     * are also ignored when the group has no members; group update messages are still
     * allowed from blocked senders.
     */
    public boolean shouldIgnore(SignalServiceProtos.Content content,
            RecipientRecord senderRecipient,
            RecipientRecord channelRecipient) {
        if (content.hasDataMessage()) {
            var message = content.getDataMessage();
            // A blocked group drops every data message, whoever sent it, before any sender check.
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            } else {
                if (channelRecipient.isGroup()) {
                    GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(channelRecipient.key());
                    // For a group not known locally, membership and message kind are not examined
                    // and only the sender's blocked flag decides.
                    if (group.isUnknown()) {
                        return senderRecipient.blocked();
                    }
                    boolean isTextMessage = message.hasBody();
                    // Anything beyond plain text that makes a message user-visible counts as media
                    // here, including quotes, contacts, stickers, formatting ranges and link
                    // previews.
                    boolean isMediaMessage = message.getAttachmentsCount() > 0 || message.hasQuote() ||
                            message.getContactCount() > 0 || message.hasSticker() ||
                            message.getBodyRangesCount() > 0 || message.getPreviewCount() > 0;
                    // Bit test on the flags, so the expire-timer flag is detected even when other
                    // flags are set alongside it.
                    boolean isExpireMessage = (message.getFlags() & SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) != 0;
                    boolean isGv2Update = SignalServiceProtoUtil.isGroupV2Update(message);
                    // A message is content only if it is neither a group v2 update nor a timer
                    // change and carries text or media; control messages never count as content.
                    boolean isContentMessage = !isGv2Update && !isExpireMessage && (isTextMessage || isMediaMessage);
                    boolean isGroupActive = group.members().size() > 0;
                    // Since && binds tighter than ||, this reads (content and no members) or
                    // (sender blocked and not an update). A blocked sender's group update to a
                    // group with members gives false and is kept; a text from an unblocked sender
                    // to a memberless group gives true.
                    return isContentMessage && !isGroupActive || senderRecipient.blocked() && !isGv2Update;
                } else {
                    // Outside groups only the sender's blocked flag matters for data messages.
                    if (senderRecipient.blocked()) {
                        LOG.info("Will ignore this messge due to senderBlocked");
                    }

                    return senderRecipient.blocked();
                }
            }
        } else if (content.hasCallMessage()) {
            return senderRecipient.blocked();
        } else if (content.hasTypingMessage()) {
            // An unblocked sender's typing message falls through to the final false rather than
            // returning here.
            if (senderRecipient.blocked()) {
                return true;
            }
        } else if (content.hasStoryMessage()) {
            // Stories follow the same rule as data messages without the group details: a blocked
            // group first, then the sender.
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            } else {
                return senderRecipient.blocked();
            }
        }
        // Reached by typing messages from unblocked senders and by every content kind not tested
        // above, none of which are ignored.
        return false;

    }

    public void processTypingMessage(SignalServiceProtos.TypingMessage typingMessage, RecipientKey senderRecipientKey, RecipientKey channelRecipientKey) {
        LOG.info("Process typing message for sender = " + senderRecipientKey + " and channel = " + channelRecipientKey);
        // The client gets two opposite flags, so any action other than STARTED is reported as
        // stopped.
        boolean started = typingMessage.getAction() == SignalServiceProtos.TypingMessage.Action.STARTED;
        // Reads the client from the manager on each call rather than using the field, so
        // setMessagingClient does not affect typing notifications.
        waveManager.getWaveClient().gotTypingAction(senderRecipientKey, channelRecipientKey, started, !started);
    }

    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage receiptMessage, long timestamp, RecipientKey senderRecipient) {
        // The protocol enum number is shifted by one before lookup; for example protocol number 0
        // becomes ReceiptType.valueOf(1), and the shifted value t is also what the client
        // receives.
        int t = receiptMessage.getType().getNumber() + 1;
        ReceiptType type = ReceiptType.valueOf(t);
        // The type conversion above runs before this check, so an empty receipt is dropped only
        // after its type has been resolved.
        if (receiptMessage.getTimestampCount() == 0) {
            LOG.warning("Receipt message without timestamps, ignoring it");
            return;
        }
        // Only the first timestamp is used to find the channel; all timestamps in one receipt are
        // treated as belonging to that channel.
        long origTimestamp = receiptMessage.getTimestamp(0); // not really sure why a list actually?
        Account account = waveManager.getAccount();
        // The receipt refers to a particular message we have sent earlier; we need to
        // find the channel recipient key so we can figure out which channel we need to notify
        // the client about.
        RecipientKey channelRecipientKey = findChannelRecipientBySenderAndTimeStamp(
                account.getUser(),
                origTimestamp);
        // If our first referenced message is not found, the whole receipt is dropped: no status is
        // updated and the client is not notified, even for later timestamps that might match.
        if (channelRecipientKey == null) {
            return;
        }

        for (long target : receiptMessage.getTimestampList()) {
            // Each timestamp is matched against messages sent from our own recipient; unmatched
            // timestamps are skipped without a log entry.
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(account.getUser().recipient().key(), target);
            if (record != null) {
                LOG.info("Got record from " + record.senderKey() + ", to = " + record.receiverKey());
                // Two writes per matched message: the status on the message row and a separate
                // receipt row attributed to the sending user, both stamped with the envelope time.
                storageBean.getMessageData().updateReceiptStatus(record.key(), type, timestamp);
                // add receipt to database
                final UserRecord userRecord = waveManager.getUserByRecipientKey(senderRecipient);
                ReceiptDbRecord rdr = new ReceiptDbRecord(
                        new ReceiptKey(),
                        userRecord.key(),
                        record.key(),
                        type,
                        timestamp,
                        ReceiptProtocol.DEFAULT);
                storageBean.getReceiptData().addReceipt(rdr);
            }
        }
        // The client receives the full timestamp list, including timestamps that matched no stored
        // message.
        waveClient.gotReceiptMessage(senderRecipient, channelRecipientKey, t, receiptMessage.getTimestampList(), timestamp);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, final SignalServiceProtos.DataMessage dm, final UserRecord sender, final RecipientRecord receiver) {
        // Non-edit path: a target timestamp of 0 is passed through to the edit handling below.
        processDataMessage(envelope, dm, sender, receiver, 0L);
    }

    public void processDataMessage(final SignalServiceProtos.Envelope envelope, final SignalServiceProtos.DataMessage dm, final UserRecord sender, final RecipientRecord receiver, long targetTimestamp) {
        LOG.info("Process PB datamessage with servertimestamp " + envelope.getServerTimestamp() + " and orig = " + targetTimestamp);
        LOG.finest(" and sender = " + sender + " and receiver = " + receiver + " with key = " + receiver.key());
        // Marks messages sent by our own account (for example synced from another device); these
        // are later marked SENT and advance the channel's last-read time.
        boolean self = waveManager.getAccount().getUser().key().equals(sender.key());

        // Starts as the message's own sent time; the delete branch replaces it with the target's
        // sent time before returning.
        long timestamp = dm.getTimestamp();

        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setSenderKey(sender.key());
        messageRequest.setReceiverKey(receiver.key());
        // Never assigned in this method, so the insert condition further down depends on content
        // alone.
        InfoMessage infoMessage = null;

        String content = null;

        List<AttachmentPointer> attachmentPointers = new LinkedList<>();

        if (dm.hasIsViewOnce() && dm.getIsViewOnce()) {
            messageRequest.setViewOnce(true);
        }

        LOG.info("PBGroup message? " + dm.hasGroupV2());

        if (dm.hasGroupV2()) {
            SignalServiceProtos.GroupContextV2 groupV2 = dm.getGroupV2();
            final byte[] masterKeyBytes;
            GroupChangeUtil gcu = new GroupChangeUtil(waveManager, waveManager.getUserService(), storageBean, waveClient);
            int revision = groupV2.getRevision();
            // Revision 0 without a body is treated as the creation of a new group and announced
            // before the rest of the message is handled.
            if (revision == 0) {
                if (!dm.hasBody()) {
                    gcu.announceNewGroup(receiver, timestamp);
                }
            }
            masterKeyBytes = groupV2.getMasterKey().toByteArray();
            // Prefers the master key of a group already stored for these bytes; otherwise builds
            // one from the raw bytes, and invalid bytes are logged and give null.
            GroupMasterKey key = waveManager.getGroupByMasterKey(masterKeyBytes)
                    .map(groupRecord -> groupRecord.getMasterKey())
                    .orElseGet(() -> {
                        try {
                            return new GroupMasterKey(masterKeyBytes);
                        } catch (InvalidInputException ex) {
                            LOG.log(Level.SEVERE, null, ex);
                            return null;
                        }
                    });
        } else {
            UserRecord user = waveManager.getUserService().getUserByRecipientKey(receiver.key());
            // The receiver must resolve to a user with a service id, because Optional.get throws
            // NoSuchElementException when the id is absent.
            LOG.info("DM, receiver recipient = " + receiver.key() + " with user key = " + user.key() + " and service id = " + user.getServiceId().get());
            String receiverUuid = user.getServiceId().get().toString();
            LOG.info("Now receiveruuid = " + receiverUuid);
        }

        List<BodyRange> bodyRanges = new ArrayList<>();

        for (SignalServiceProtos.BodyRange bodyRange : dm.getBodyRangesList()) {
            // A range carrying a mention ACI becomes a mention; every other range is mapped to a
            // style from its protocol enum number, keeping start and length unchanged.
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }

        messageRequest.setBodyRanges(bodyRanges);

        if (dm.getAttachmentsCount() > 0) {
            Attachment att = null;
            // Attachments are placed in a subdirectory named after the sender's key, so files from
            // different senders are kept apart.
            final Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(sender.key().toString());

            // A pointer that fails conversion or yields no attachment is logged and skipped, so
            // the list may hold fewer entries than the message declares; this runs before the
            // delete check, so delete messages carrying attachments pass through it too.
            for (SignalServiceProtos.AttachmentPointer ssa : dm.getAttachmentsList()) {
                try {
                    SignalServiceAttachmentPointer ssap = AttachmentPointerUtil.createSignalAttachmentPointer(ssa);
                    att = AttachmentUtil.createAttachmentFromPointer(ssap, destinationDir);
                    if (att != null) {
                        AttachmentPointer ap = new AttachmentPointer(ssap,att.getPath().toAbsolutePath().toString());
                        attachmentPointers.add(ap);
                    } else {
                        LOG.severe("Couldn't set attachment!");
                    }
                } catch (InvalidMessageStructureException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }

        // A remote delete targets a message by the same sender with the given sent time; this
        // branch always returns, so a delete never inserts a message or processes reactions,
        // contacts or canvas data.
        if (dm.hasDelete()) {
            SignalServiceProtos.DataMessage.Delete delete = dm.getDelete();
            timestamp = delete.getTargetSentTimestamp();
            LOG.info("We have to delete msg with ts = " + timestamp);
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
            if (record != null) {
                // With the remote-delete cheat enabled, the stored message and the client view are
                // left unchanged and only a log line is written.
                if (waveManager.hasCheatFor(CheatManager.CHEAT_REMOTE_DELETE)) {
                    LOG.info("We should delete message with timestamp " + record.dateSent() + " but we are cheating");
                } else {
                    storageBean.getMessageData().remoteDelete(record.key());
                    if (record.storyType() != StoryType.NONE) {
                        // Story payloads are removed through the story service in addition to the
                        // remote-delete mark on the message row.
                        storyService.deleteStoryContents(record);
                    } 
                    if (waveClient != null) {
                        // notify client so it may update its UI
                        if (record.storyType() != StoryType.NONE) {
                            // A story addressed to our own recipient is reported under the
                            // sender's recipient; any other story, such as one posted to a group,
                            // is reported under its receiver.
                            if (record.receiverKey().equals(waveManager.getAccount().getUser().recipient().key())) {
                                waveClient.gotStoryRemoved(sender.recipient().key(), record.key());
                            } else {
                                waveClient.gotStoryRemoved(record.receiverKey(), record.key());
                            }
                        } else {
                            waveClient.gotMessageRemoved(record.receiverKey(), record.key(), true);
                        }
                    }
                }
            } else {
                LOG.warning("Need to delete msg with rec " + sender + " and target " + timestamp + " but can't find it");
            }
            return;
        }
        if (dm.hasSticker()) {
            // Placeholder text so a sticker-only message still has content and gets stored; a
            // body, if present, overwrites it below.
            content = "Sticker support temporarily disabled";
        }
        
        if (dm.hasFlags() && dm.getFlags() == SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
            throw new RuntimeException("NYI");
        }

        // Content stays null only with no body, no attachments and no sticker; attachments alone
        // give an empty string, which still passes the insert check.
        if (dm.hasBody()) {
            content = dm.getBody();
        } else {
            if (dm.getAttachmentsCount() > 0) {
                content = "";
            }
        }
        
        messageRequest.setContent(content);
        // May be null when no channel exists for the receiver, which skips storing and all
        // follow-up handling below.
        ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(receiver.key());

        messageRequest.setTimestamp(timestamp);
        // Provisional value taken from the message; replaced by the recipient's stored timer once
        // the timer update has been applied.
        messageRequest.setExpiration(dm.getExpireTimer());
        
        // Runs before the channel check, so edit handling sees the request even when the message
        // is not stored afterwards.
        waveManager.handleEditedMessage(targetTimestamp, sender.recipient().key(), messageRequest);

        if (channelKey != null) {
            if (content != null || infoMessage != null) {
                if (receiver != null) {
                    // The timer update must come first so that the recipient lookup on the next
                    // line returns the possibly updated expiry value.
                    handleExpireTimer(dm.getExpireTimer(), dm.getExpireTimerVersion(), receiver);
                    // This replaces the expire timer taken from the message above with the
                    // value stored on the recipient.
                    messageRequest.setExpiration(storageBean.getRecipientData().findByKey(receiver.key()).expireMessages());
                    if (self) {
                        // For our own messages the expiry countdown starts at the sent time.
                        messageRequest.setExpireTimestamp(timestamp);
                    }
                } else {
                    LOG.warning("RecipientRecord not found for Recipient " + receiver);
                }
                MessageKey messageKey = storageBean.getMessageData().insertMessage(messageRequest);
                LOG.info("Inserted message with key " + messageKey);
                if (self) {
                    // our own message, so clearly we can mark it as sent
                    storageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, timestamp);
                    ChannelRecord channelRecord = storageBean.getChannelData().findByKey(channelKey);
                    // Last-read only moves forward; an older own message, such as one synced late,
                    // leaves it unchanged.
                    if (timestamp > channelRecord.lastRead()) {
                        storageBean.getChannelData().updateLastRead(channelKey, timestamp);
                    }
                }
                // Unread counts are recalculated after the insert so they include the new message.
                waveManager.checkUnreadMessagesForChannel(channelKey);
                if (dm.hasQuote()) {
                    SignalServiceProtos.DataMessage.Quote quote = dm.getQuote();
                    long ts = quote.getId();
                    // The quote author must be a valid UUID string, since UUID.fromString throws
                    // IllegalArgumentException otherwise.
                    ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(quote.getAuthorAci()));
                    UserRecord userRecord = waveManager.getUserService().getUserByServiceId(aci).orElse(null);
                    // The original is looked up by author and sent time; an unknown author or
                    // message leaves the reference null, but the quote with its text is still
                    // stored.
                    MessageDbRecord orig = userRecord == null ? null
                            : storageBean.getMessageData().getByFromRecipientKeyAndDateSent(userRecord.recipient().key(), ts);
                    QuoteRecord qr = new QuoteRecord(
                            new QuoteKey(),
                            messageKey,
                            orig == null? null : orig.key(), //can be null if Signal doesn't know about the quoted message
                            quote.getText(),
                            List.of(),
                            QuoteRecord.Type.NORMAL
                    );
                    storageBean.getQuoteData().addQuote(qr);
                }
                for (AttachmentPointer attachmentPointer : attachmentPointers) {
                    // Each attachment is stored linked to the new message, then read back so its
                    // record can be handed to AttachmentUtil; an IOException is logged and the
                    // loop moves on to the next attachment.
                    AttachmentKey aKey = storageBean.getAttachmentData().addAttachment(
                            messageKey,
                            attachmentPointer.pointer().toAttachmentPointerBuilder().build(),
                            attachmentPointer.location());
                    AttachmentRecord aRecord = storageBean.getAttachmentData().findByKey(aKey);
                    try {
                        AttachmentUtil.storeAttachmentFromRecord(aRecord, waveManager);
                    } catch (IOException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    } 
                }
                // Read back from the database so the client gets the stored form, including the
                // SENT status set for our own messages.
                MessageDbRecord dbRecord = storageBean.getMessageData().findByKey(messageKey);

                this.waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
            }
            // Reactions, contacts and canvas data are handled whether or not the message had
            // content, but only when a channel was found.
            if (dm.hasReaction()) {
                waveManager.processIncomingReaction(dm.getReaction(), sender.recipient().key(), dm.getTimestamp());
            }
            // Process contacts
            if (dm.getContactCount() > 0) {
                dm.getContactList().stream()
                        .forEach(contact -> signalBridge.processContactMessage(contact));
            }
            if (dm.hasCanvasMessage()) {
                signalBridge.processCanvasMessage(receiver.key(), sender, dm);
            }
        } else {
            LOG.severe("Can't find a channelKey for this message! Not storing it.");
        }
        // The message collector is triggered whenever the message carries an expire timer, even
        // when no channel was found and nothing was stored.
        if (dm.hasExpireTimer()) {
            waveManager.getMessageCollector().trigger();
        }
    }

    private RecipientKey findChannelRecipientBySenderAndTimeStamp(UserRecord sender, long timestamp) {
        LOG.log(Level.INFO, "Find message for senderKey {0} and timestamp {1}", new Object[]{sender.key(), timestamp});
        // Looks up a message sent from the given user's recipient at that sent time and returns
        // its receiver as the channel; null when no such message exists.
        MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
        if (message != null) {
            LOG.log(Level.INFO, "senderKey = {0}, timestamp = {1}", new Object[]{sender.key(), timestamp});
            return message.receiverKey();
        } else {
            LOG.log(Level.WARNING, "Could not find message with timestamp {0}, maybe too old?", timestamp);
            return null;
        }
    }

    private void handleExpireTimer(int expireTimer, int expireTimerVersion, RecipientRecord recipientRecord) {
        // first check if the change comes from someone with an old view of the PB state
        int currentVersion = recipientRecord.expireTimerVersion();
        LOG.info("current = " + currentVersion);
        // Version 0 means no version was sent: any different timer is accepted and the stored
        // version is left unchanged.
        if (expireTimerVersion == 0) {
            if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);

                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
            }
        } else {

            // A version equal to or newer than the stored one is accepted. With stored version 3,
            // an incoming version 2 is ignored; version 3 with timer 60 against stored 0 sets the
            // timer to 60 and the version to 3.
            if (expireTimerVersion >= currentVersion) {
                // The version is saved only when the timer value changes, so a newer version
                // carrying the same timer leaves the stored version as it was.
                if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);

                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
                LOG.info("And need to update timerversion from " + currentVersion + " to " + expireTimerVersion);

                storageBean.getRecipientData().setExpireTimerVersion(recipientRecord.key(), expireTimerVersion);
            }
            } else {
                LOG.info("other party has an out-of-date view for timer");
            }
        }
    }
}
