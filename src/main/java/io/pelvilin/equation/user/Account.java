/*
 * Gives the signed-in user and two chat preferences. The preferences are read from a
 * java.util.prefs node on each call, so a later change to the node shows on the next call, and
 * each defaults to true when unset.
 */
package io.pelvilin.equation.user;

public class Account {

    public record Preferences(boolean typingIndicators, boolean readReceipts) {
    }

    private final UserService userService;
    private final java.util.prefs.Preferences node;

    public Account(UserService userService, java.util.prefs.Preferences node) {
        this.userService = userService;
        this.node = node;
    }

    public UserRecord getUser() {
        return userService.getSelf();
    }

    public Preferences getPreferences() {
        return new Preferences(node.getBoolean("typingIndicators", true), node.getBoolean("readReceipts", true));
    }
}
