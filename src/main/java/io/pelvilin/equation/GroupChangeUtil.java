/*
 * Records a group-created info message in a group chat and shows it to the client at once. The
 * manager, user service, store and client are fixed at construction, so the client must exist
 * before this object is built.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserService;

public class GroupChangeUtil {

    private final EquationManager waveManager;
    private final UserService userService;
    private final SqliteStorageBean storageBean;
    private final MessagingClient waveClient;

    public GroupChangeUtil(EquationManager waveManager, UserService userService, SqliteStorageBean storageBean, MessagingClient waveClient) {
        this.waveManager = waveManager;
        this.userService = userService;
        this.storageBean = storageBean;
        this.waveClient = waveClient;
    }

    public void announceNewGroup(RecipientRecord groupRecipient, long timestamp) {
        InsertMessageRequest request = new InsertMessageRequest();
        // The notice counts as sent by us and has empty content; its info type sets it apart from
        // ordinary messages.
        request.setSenderKey(userService.getSelf().key());
        request.setReceiverKey(groupRecipient.key());
        request.setContent("");
        request.setTimestamp(timestamp);
        request.setInfoMessage(InfoMessage.GROUP_CREATED);
        MessageKey key = storageBean.getMessageData().insertMessage(request);
        // The stored row is read back by its new key, so the client gets the record as saved, with
        // its attachments, quotes and reactions.
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(storageBean.getMessageData().findByKey(key)));
    }
}
