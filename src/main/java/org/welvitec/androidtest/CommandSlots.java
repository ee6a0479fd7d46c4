/*
 * Maps a command number and a button caption to a fixed slot, or returns the caller's fallback
 * when no rule matches. Rules are checked top to bottom, and the first match wins.
 */
package org.welvitec.androidtest;

/** Slot overrides for specific command buttons. */
final class CommandSlots {
    /** Returns a slot override for the given command and caption, or {@code fallback}. */
    static int override(int command, String caption, int fallback) {
        // The caption must be non-null, since equals is called on it throughout.
        if (command == 125 && caption.equals("Load")) return 7;
        if (command == 116) {
            if (caption.equals("Terran Covert Ops") || caption.equals("Covert Ops")) return 6;
            if (caption.equals("Terran Physics Lab") || caption.equals("Physics Lab")) return 7;
        }
        // Cloak and Decloak share one flag because both the command group below and command 51
        // place them in slot 6.
        boolean cloak = caption.equals("Cloak") || caption.equals("Decloak");
        if (command == 1
                || command == 16
                || command == 99
                || command == 100
                || command == 104) {
            if (cloak) return 6;
            if (caption.equals("Lockdown")) return 7;
        }
        // Burrow and Unburrow go to slot 5 for either of these two commands.
        if ((command == 46
                || command == 52)
                && (caption.equals("Burrow") || caption.equals("Unburrow"))) return 5;
        if (command == 51) {
            if (cloak) return 6;
            if (caption.equals("Psionic Storm")) return 8;
            if (caption.equals("Ensnare")) return 7;
            if (caption.equals("Consume")) return 5;
        }
        return fallback;
    }
}
