/*
 * Holds an immutable snapshot of edited text with its selection and input-method composition
 * ranges, all snapped to code point edges. History keeps an undo trail of such snapshots.
 * History.edit records a snapshot before each committed text change and merges a whole composition
 * into one step. move swaps snapshots between the undo and redo stacks.
 */
package org.welvitec.androidtest;

import java.util.ArrayDeque;

final class EditorState198 {
    final String value; final int anchor; final int caret;
    final int compositionStart; final int compositionEnd;
    final int clauseStart; final int clauseEnd;

    EditorState198(String text, int selectionAnchor, int selectionEnd,
                   int composingStart, int composingEnd,
                   int activeClauseStart, int activeClauseEnd) {
        value = text;
        // Each selection end snaps away from the other end, so a range never splits a surrogate
        // pair; the composition start snaps back and its end snaps forward.
        anchor = boundary(text, selectionAnchor, selectionAnchor > selectionEnd);
        caret = boundary(text, selectionEnd, selectionEnd > selectionAnchor);
        compositionStart = composingStart < 0 ? -1 : boundary(text, composingStart, false);
        compositionEnd = composingEnd < 0 ? -1 : boundary(text, composingEnd, true);
        // Clause bounds are checked against the snapped composition range; if they fail, both
        // clause fields are -1.
        boolean validClause = compositionStart >= 0
                && activeClauseStart >= compositionStart
                && activeClauseEnd > activeClauseStart
                && activeClauseEnd <= compositionEnd;
        clauseStart = validClause ? boundary(text, activeClauseStart, false) : -1;
        clauseEnd = validClause ? boundary(text, activeClauseEnd, true) : -1;
    }

    /** Clamp and move boundaries onto Unicode code point edges. */
    static int boundary(CharSequence text, int offset, boolean forward) {
        int position = Math.max(0, Math.min(text.length(), offset));
        // For text "a" followed by one surrogate pair, offset 2 falls inside the pair and becomes
        // 3 going forward or 1 going back.
        if (position <= 0 || position >= text.length()) return position;
        if (Character.isHighSurrogate(text.charAt(position - 1))
                && Character.isLowSurrogate(text.charAt(position))) {
            return forward ? position + 1 : position - 1;
        }
        return position;
    }

    static final class History {
        private static final int LIMIT = 32;
        private final ArrayDeque<EditorState198> undo = new ArrayDeque<>();
        private final ArrayDeque<EditorState198> redo = new ArrayDeque<>();
        private EditorState198 preedit;

        void edit(EditorState198 before, EditorState198 after, boolean composing) {
            if (composing) {
                // Only the state from before the first composing update is kept, so the finished
                // composition undoes in one step.
                if (preedit == null) preedit = before;
                return;
            }
            EditorState198 base = preedit == null ? before : preedit;
            preedit = null;
            // Caret-only or selection-only changes add no undo entry; at 32 entries the oldest is
            // dropped, and any new edit clears redo.
            if (base.value.equals(after.value)) return;
            if (undo.size() == LIMIT) undo.removeFirst();
            undo.addLast(base);
            redo.clear();
        }

        EditorState198 move(EditorState198 current, boolean redoing) {
            // A pending composition is committed first so it can itself be undone.
            if (preedit != null) edit(preedit, current, false);
            EditorState198 snapshot = (redoing ? redo : undo).isEmpty() ? null
                    : (redoing ? redo : undo).removeLast();
            // When the chosen stack is empty, null is returned and current is not pushed anywhere.
            if (snapshot != null) (redoing ? undo : redo).addLast(current);
            return snapshot;
        }
    }
}
