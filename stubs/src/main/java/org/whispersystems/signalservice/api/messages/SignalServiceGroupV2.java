// Stand-in for the service library's group type; only a parameter type here.
package org.whispersystems.signalservice.api.messages;

public final class SignalServiceGroupV2 {
}
