// Stand-in for the service library's exception type.
package org.whispersystems.signalservice.api;

public class InvalidMessageStructureException extends Exception {

    public InvalidMessageStructureException(String message) {
        super(message);
    }
}
