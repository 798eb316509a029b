// Stand-in for the service library's exception type.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {
}
