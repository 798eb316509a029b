/*
 * Removes a message's attachments, deleting each file on disk first and then its database row.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoryService {

    private static final Logger LOG = Logger.getLogger(StoryService.class.getName());
    private final SqliteStorageBean storageBean;

    public StoryService(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
    }

    public void deleteStoryContents(MessageDbRecord record) {
        for (AttachmentRecord attachment : storageBean.getAttachmentData().getByMessage(record.key())) {
            try {
                Files.deleteIfExists(Path.of(attachment.location()));
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Can't delete " + attachment.location(), ex);
            }
            storageBean.getAttachmentData().delete(attachment.key());
        }
    }
}
