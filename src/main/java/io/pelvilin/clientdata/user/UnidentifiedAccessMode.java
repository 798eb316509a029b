/*
 * Switch read by UnidentifiedAccessUtil; DISABLED makes it return null.
 */
package io.pelvilin.clientdata.user;

public enum UnidentifiedAccessMode {
    DISABLED, ENABLED
}
