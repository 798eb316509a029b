/*
 * Handles a sync message in three independent steps, in a fixed order. First, a sent transcript is
 * handed to the SignalBridge as a data message from us. Next, read entries move channel read
 * markers forward in storage. Last, a keys entry stores the master key in preferences. The whole
 * message is dropped when its sender is not our own user.
 */
package io.pelvilin.equation.incoming;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Handles what our own other devices tell us: messages they sent, messages they read, and keys.
 */
public class SyncMessageProcessor {

    private static final Logger LOG = Logger.getLogger(SyncMessageProcessor.class.getName());
    private final EquationManager waveManager;

    public SyncMessageProcessor(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage syncMessage, UserRecord sender) {
        UserRecord us = waveManager.getAccount().getUser();
        // Compares user keys, so a sync from any other user is only logged and ignored.
        if (!us.key().equals(sender.key())) {
            LOG.warning("Ignore sync message from " + sender.aci());
            return;
        }
        if (syncMessage.hasSent()) {
            SignalServiceProtos.SyncMessage.Sent sent = syncMessage.getSent();
            SignalServiceProtos.DataMessage message = sent.hasEditMessage() ? sent.getEditMessage().getDataMessage() : sent.getMessage();
            // A group message goes to the group's recipient, which is null when the group is
            // unknown, and null is passed on. A direct message resolves its destination through
            // user(), which throws for an unknown user.
            RecipientRecord destination = SignalServiceProtoUtil.hasGroupContext(message)
                    ? waveManager.getGroupRecipient(message.getGroupV2()).orElse(null)
                    : user(sent.getDestinationServiceId()).recipient();
            if (sent.hasEditMessage()) {
                waveManager.getSignalBridge().processDataMessage(envelope, message, us, destination, sent.getEditMessage().getTargetSentTimestamp());
            } else {
                waveManager.getSignalBridge().processDataMessage(envelope, message, us, destination);
            }
        }
        SqliteStorageBean storageBean = waveManager.getSqliteStorageBean();
        // Each read entry is matched by the sender's recipient key and the sent timestamp. An
        // entry with no stored message is skipped.
        for (SignalServiceProtos.SyncMessage.Read read : syncMessage.getReadList()) {
            MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(
                    user(read.getSenderAci()).recipient().key(), read.getTimestamp());
            if (message != null) {
                ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(message.receiverKey());
                // The read marker only moves forward. With lastRead 1000, a read at 900 is ignored
                // and a read at 1200 stores 1200.
                if (read.getTimestamp() > storageBean.getChannelData().findByKey(channelKey).lastRead()) {
                    storageBean.getChannelData().updateLastRead(channelKey, read.getTimestamp());
                }
            }
        }
        if (syncMessage.hasKeys()) {
            // Stores the raw master key bytes under "masterKey", replacing any earlier value.
            storageBean.preference().putByteArray("masterKey", syncMessage.getKeys().getMaster().toByteArray());
        }
    }

    /**
     * An unparsable id becomes IllegalArgumentException, and a parsable id with no user makes
     * orElseThrow throw NoSuchElementException. Either one ends processSyncMessage and skips its
     * later steps.
     */
    private UserRecord user(String serviceId) {
        try {
            return waveManager.getUserService().getUserByServiceId(ServiceId.parseFromString(serviceId)).orElseThrow();
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IllegalArgumentException("Invalid service id " + serviceId, ex);
        }
    }
}
