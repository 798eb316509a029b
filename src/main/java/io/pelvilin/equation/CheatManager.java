package io.pelvilin.equation;

/**
 * Names of the cheats a user may switch on (preference cheat.&lt;name&gt;).
 */
public class CheatManager {

    public static final String CHEAT_REMOTE_DELETE = "remotedelete";
}
