package io.pelvilin.equation;

import io.pelvilin.equation.user.UserRecord;
import java.util.logging.Logger;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());
    private final EquationManager waveManager;

    public WaveCallManager(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    /**
     * Passes a call message on to the client; an offer older than a minute can't be answered any more.
     */
    public void processCallMessage(UserRecord sender, int deviceId, SignalServiceProtos.CallMessage message, long timestamp) {
        // The age is taken against the local clock: 60000 ms is one minute. Call messages other
        // than offers pass on whatever their age.
        if (message.hasOffer() && System.currentTimeMillis() - timestamp > 60000) {
            LOG.info("Ignore call offer from " + timestamp);
            return;
        }
        // Needs a client to be set.
        waveManager.getWaveClient().gotCallMessage(sender, deviceId, message, timestamp);
    }
}
