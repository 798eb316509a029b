/*
 * Story kinds; insertMessage always writes NONE, and map reads it back by name.
 */
package io.pelvilin.clientdata.message;

public enum StoryType {
    NONE
}
