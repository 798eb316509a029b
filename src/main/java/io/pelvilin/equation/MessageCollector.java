package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageDbRecord;

/**
 * Removes the messages whose disappearing timer has run out.
 */
public class MessageCollector {

    private final EquationManager waveManager;

    public MessageCollector(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    public void trigger() {
        for (MessageDbRecord record : waveManager.getSqliteStorageBean().getMessageData().findExpired(System.currentTimeMillis())) {
            waveManager.getSqliteStorageBean().getMessageData().delete(record.key());
            if (waveManager.getWaveClient() != null) {
                waveManager.getWaveClient().gotMessageRemoved(record.receiverKey(), record.key(), false);
            }
        }
    }
}
