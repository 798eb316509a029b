/*
 * Kinds of system-generated message, stored in the message table by name.
 */
package io.pelvilin.clientdata.message;

public enum InfoMessage {
    GROUP_CREATED
}
