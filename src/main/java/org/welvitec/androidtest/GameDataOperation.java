/*
 * A process-wide single slot for long game-data operations. begin hands out a Lease only when none
 * is active, and update changes its message. finish clears the slot and keeps the final message,
 * which message returns while idle. Every method is synchronized on the class.
 */
package org.welvitec.androidtest;

final class GameDataOperation {
    static final class Lease {
        final String kind;
        String message;

        private Lease(String kind) {
            this.kind = kind;
            this.message = kind;
        }
    }

    private static Lease current;
    private static String result = "";

    /**
     * Returns null instead of waiting when another operation holds the slot.
     */
    static synchronized Lease begin(String kind) {
        if (current != null) {
            return null;
        }
        current = new Lease(kind);
        return current;
    }

    static synchronized boolean busy() {
        return current != null;
    }

    static synchronized boolean moving() {
        return current != null
            && current.kind.equals("Moving game data…");
    }

    static synchronized String message() {
        return current == null ? result : current.message;
    }

    static synchronized void update(Lease lease, String message) {
        if (lease != null && current == lease) {
            current.message = message;
        }
    }

    static synchronized void finish(Lease lease, String message) {
        // A stale or null lease is ignored, so it cannot end someone else's operation.
        if (lease == null || current != lease) {
            return;
        }
        result = message;
        current = null;
    }
}
