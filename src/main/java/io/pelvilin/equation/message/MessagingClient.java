/*
 * Callback interface for events the library reports: new message records, removed messages and
 * stories, typing and receipts, shared contacts, canvas updates, user changes and call messages.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public interface MessagingClient {

    void gotMessageRecord(MessageRecord record);

    void gotMessageRemoved(RecipientKey channelRecipientKey, MessageKey messageKey, boolean remote);

    void gotStoryRemoved(RecipientKey channelRecipientKey, MessageKey messageKey);

    /**
     * Started and stopped come as two separate flags rather than a single state.
     */
    void gotTypingAction(RecipientKey senderKey, RecipientKey channelRecipientKey, boolean started, boolean stopped);

    void gotReceiptMessage(RecipientKey senderKey, RecipientKey channelRecipientKey, int type, List<Long> timestamps, long timestamp);

    void gotContactRecord(ContactRecord contact);

    void gotCanvasUpdate(CanvasDbRecord canvas);

    void updateUser(UserRecord user);

    void gotCallMessage(UserRecord sender, int deviceId, SignalServiceProtos.CallMessage message, long timestamp);
}
