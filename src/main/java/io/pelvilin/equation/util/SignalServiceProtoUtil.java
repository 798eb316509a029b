/*
 * Two checks on a DataMessage's v2 group context, one for a group change and one for a master key;
 * both return false when the message has no v2 group context.
 */
package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceProtoUtil {

    public static boolean isGroupV2Update(SignalServiceProtos.DataMessage dm) {
        return dm.hasGroupV2() && dm.getGroupV2().hasGroupChange();
    }

    public static boolean hasGroupContext(SignalServiceProtos.DataMessage dm) {
        return dm.hasGroupV2() && dm.getGroupV2().hasMasterKey();
    }
}
