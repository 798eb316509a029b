/*
 * Deletes messages whose expiry time has passed and tells the client of each removal. start runs
 * trigger from a daemon timer every second, after a one-second delay; trigger may also be called
 * directly.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageDbRecord;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Removes the messages whose disappearing timer has run out, about once a second and when triggered.
 */
public class MessageCollector {

    private final EquationManager waveManager;

    public MessageCollector(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    void start() {
        new Timer("MessageCollector", true).schedule(new TimerTask() {
            @Override
            public void run() {
                trigger();
            }
        }, 1000, 1000);
    }

    /**
     * Synchronized, so a timer run and a direct call can't both delete the same expired records.
     */
    public synchronized void trigger() {
        for (MessageDbRecord record : waveManager.getSqliteStorageBean().getMessageData().findExpired(System.currentTimeMillis())) {
            waveManager.getSqliteStorageBean().getMessageData().delete(record.key());
            // Until a client is set, messages are removed without notice.
            if (waveManager.getWaveClient() != null) {
                waveManager.getWaveClient().gotMessageRemoved(record.receiverKey(), record.key(), false);
            }
        }
    }
}
