/*
 * An input connection that lets a soft keyboard or hardware keys edit one shared Editable, capped
 * at a length limit, with lone surrogates repaired and undo/redo history kept. Each editing call
 * checks active(), takes a snapshot of the text and its spans, hands the edit to
 * BaseInputConnection, and then passes through edited(). edited() calls changed(), which trims to
 * the limit, clamps and re-aligns the selection, and marks the state dirty, and then records the
 * before and after states in the history. notifyChanged() publishes the text and updates the input
 * method manager, but only once the outermost batch edit has ended.
 */
package org.welvitec.androidtest;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.function.BooleanSupplier;

/**
 * Every public override first checks active(), so once closed or no longer current, the keyboard's
 * calls are refused and leave the text untouched.
 */
final class NativeTextInput192 extends BaseInputConnection {
    private final View view;
    private final BooleanSupplier current;
    private final Editable text;
    private final int limit;
    private final Runnable publish;
    private final Runnable submit;
    /**
     * Receives every before and after snapshot from edited() and supplies the states that undo and
     * redo restore.
     */
    private final EditorState198.History history;
    /**
     * Either IME_ACTION_DONE or IME_ACTION_SEND; Enter and performEditorAction accept only this
     * action or IME_NULL.
     */
    private final int action;
    /**
     * Depth of nested batch edits; while it is above zero, notifications are held back and dirty
     * records that one is owed.
     */
    private int batches;
    private boolean dirty;
    private boolean closed;
    /**
     * Set only when the keyboard asks to monitor extracted text; the token it gave is then passed
     * back with every update.
     */
    private boolean monitoring;
    private int monitorToken;

    NativeTextInput192(View view, Editable text, int limit, boolean playerName, BooleanSupplier current,
            Runnable publish, Runnable submit, EditorState198.History history, EditorInfo info) {
        // The true flag makes the base class edit through getEditable(), so the limit and history
        // logic here see every change.
        super(view, true);
        this.view = view;
        this.history = history;
        this.current = current;
        this.text = text;
        this.limit = limit;
        this.publish = publish;
        this.submit = submit;
        action = playerName ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_SEND;
        // A caret must exist before the initial selection is reported, so a missing one is placed
        // at the end of the text.
        if (Selection.getSelectionStart(text) < 0 || Selection.getSelectionEnd(text) < 0)
            Selection.setSelection(text, text.length());
        info.inputType = (playerName
                ? InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                | InputType.TYPE_CLASS_TEXT;
        info.imeOptions = action | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        info.packageName = view.getContext().getPackageName();
        info.fieldId = playerName ? 0x4B01 : 0x4B02;
        info.fieldName = playerName ? "player-name" : "chat";
        info.initialSelStart = Selection.getSelectionStart(text);
        info.initialSelEnd = Selection.getSelectionEnd(text);
        // The caps mode is taken at the earlier end of the selection, because a reversed selection
        // has its start after its end.
        info.initialCapsMode = TextUtils.getCapsMode(text,
                Math.min(info.initialSelStart, info.initialSelEnd), info.inputType);
        // Initial surrounding text can only be set from API level 30 up.
        if (Build.VERSION.SDK_INT >= 30) info.setInitialSurroundingText(text);
    }

    /**
     * Closing is permanent, but the supplier can turn the connection on and off while it stays
     * open.
     */
    boolean active() {
        return !closed && current.getAsBoolean();
    }

    /**
     * Along with the selection and the composing span, this finds the styled run inside the
     * composition that holds the caret. The caret is clamped into the last character of the
     * composition: with composition 3..8, caret 8 and a style change at 5, focus is 7, the runs
     * are 3..5 and 5..8, and 5..8 is reported. If the composition has no style changes, the first
     * run is the whole span and styleStart and styleEnd stay -1.
     */
    EditorState198 snapshot() {
        int selection = Selection.getSelectionEnd(text);
        int composeStart = getComposingSpanStart(text);
        int composeEnd = getComposingSpanEnd(text);
        int styleStart = -1;
        int styleEnd = -1;
        if (composeStart >= 0 && composeEnd > composeStart) {
            int focus = Math.max(composeStart, Math.min(selection, composeEnd - 1));
            for (int index = composeStart; index < composeEnd; ) {
                int next = text.nextSpanTransition(index, composeEnd, CharacterStyle.class);
                if (focus < next) {
                    // Only a styled run smaller than the whole composition is reported
                    if (index > composeStart || next < composeEnd) {
                        styleStart = index;
                        styleEnd = next;
                    }
                    break;
                }
                index = next;
            }
        }
        return new EditorState198(text.toString(), Selection.getSelectionStart(text),
                Selection.getSelectionEnd(text), composeStart, composeEnd, styleStart, styleEnd);
    }

    /**
     * history.move returns null when there is nothing to move to. The composing spans are removed
     * first so that no stale composition covers the restored text. changed() is called here rather
     * than edited() so that the move itself is not recorded as a new edit.
     */
    private boolean historyMove(boolean redo) {
        EditorState198 state = history.move(snapshot(), redo);
        if (state == null) return false;
        removeComposingSpans(text);
        text.replace(0, text.length(), state.value);
        Selection.setSelection(text, state.anchor, state.caret);
        changed();
        return true;
    }

    /**
     * changed() runs first so that the after snapshot already reflects trimming and selection
     * repair.
     */
    private void edited(EditorState198 before, boolean composing) {
        changed();
        history.edit(before, snapshot(), composing);
    }

    @Override
    public Editable getEditable() {
        return active() ? text : null;
    }

    @Override
    public boolean beginBatchEdit() {
        if (!active()) return false;
        ++batches;
        return true;
    }

    /**
     * Only the end of the outermost batch sends a held-back notification; the return value reports
     * whether a batch is still open.
     */
    @Override
    public boolean endBatchEdit() {
        if (!active() || batches == 0) return false;
        if (--batches == 0 && dirty) notifyChanged();
        return batches > 0;
    }

    /**
     * Trimming never splits a surrogate pair: with limit 4 and a pair at 3..4 in a text of length
     * 5, removal becomes 3 and "abc" remains. Both selection ends are then clamped into 0..length,
     * because trimming can leave them past the end, and each is passed to boundary with a flag
     * that says whether it is the later of the two.
     */
    private void changed() {
        if (!active()) return;
        if (text.length() > limit) {
            int removal = limit;
            if (removal > 0 && Character.isHighSurrogate(text.charAt(removal - 1)) &&
                    Character.isLowSurrogate(text.charAt(removal)))
                --removal;
            text.delete(removal, text.length());
        }
        int low = Math.max(0, Math.min(text.length(), Selection.getSelectionStart(text)));
        int high = Math.max(0, Math.min(text.length(), Selection.getSelectionEnd(text)));
        Selection.setSelection(text, EditorState198.boundary(text, low, low > high),
                EditorState198.boundary(text, high, high > low));
        dirty = true;
        if (batches == 0) notifyChanged();
    }

    /**
     * dirty is cleared before publishing so that a pending batch end does not send the same state
     * twice. The manager is told the new selection and composition each time, and the full
     * extracted text only while it is monitoring.
     */
    private void notifyChanged() {
        if (!active()) return;
        dirty = false;
        publish.run();
        InputMethodManager manager = view.getContext().getSystemService(InputMethodManager.class);
        if (manager == null) return;
        manager.updateSelection(view, Selection.getSelectionStart(text), Selection.getSelectionEnd(text),
                getComposingSpanStart(text), getComposingSpanEnd(text));
        if (monitoring) manager.updateExtractedText(view, monitorToken, extracted());
    }

    private static CharSequence validInput(CharSequence value) {
        SpannableStringBuilder repaired = null;
        for (int index = 0; index < value.length(); ++index) {
            char code = value.charAt(index);
            if (Character.isSurrogate(code)) {
                if (Character.isHighSurrogate(code) && index + 1 < value.length() &&
                        Character.isLowSurrogate(value.charAt(index + 1))) {
                    ++index;
                    continue;
                }
                if (repaired == null) repaired = new SpannableStringBuilder(value);
                repaired.replace(index, index + 1, "\uFFFD");
            }
        }
        return repaired != null ? repaired : value;
    }

    /**
     * The snapshot is taken before super changes the text, so the history receives the true prior
     * state; a commit is recorded with composing false.
     */
    @Override
    public boolean commitText(CharSequence value, int position) {
        if (!active()) return false;
        EditorState198 before = snapshot();
        boolean accepted = super.commitText(validInput(value), position);
        edited(before, false);
        return accepted;
    }

    /**
     * Recorded with composing true, so the history can tell composition updates apart from
     * committed edits.
     */
    @Override
    public boolean setComposingText(CharSequence value, int position) {
        if (!active()) return false;
        EditorState198 before = snapshot();
        boolean accepted = super.setComposingText(validInput(value), position);
        edited(before, true);
        return accepted;
    }

    /**
     * The ends may arrive reversed and are ordered first; no history entry is made because the
     * text itself does not change.
     */
    @Override
    public boolean setComposingRegion(int start, int end) {
        if (!active()) return false;
        boolean accepted = super.setComposingRegion(
                EditorState198.boundary(text, Math.min(start, end), false),
                EditorState198.boundary(text, Math.max(start, end), true));
        changed();
        return accepted;
    }

    @Override
    public boolean finishComposingText() {
        if (!active()) return false;
        EditorState198 before = snapshot();
        boolean accepted = super.finishComposingText();
        edited(before, false);
        return accepted;
    }

    /**
     * Offsets outside 0..length are refused rather than clamped, and the keyboard sees false.
     */
    @Override
    public boolean setSelection(int start, int end) {
        if (!active() || start < 0 || end < 0 || start > text.length() || end > text.length())
            return false;
        boolean accepted = super.setSelection(
                EditorState198.boundary(text, start, start > end),
                EditorState198.boundary(text, end, end > start));
        changed();
        return accepted;
    }

    /**
     * Counts are measured outward from the union of the selection and any composition, capped at
     * the text edges, and aligned with boundary. Example: length 10, selection 4..4, composition
     * 2..6, before 3, after 10 gives removeStart 2, removeEnd 6, start 0, end 10, so super deletes
     * 2 before and 4 after.
     */
    @Override
    public boolean deleteSurroundingText(int before, int after) {
        if (!active() || before < 0 || after < 0) return false;
        EditorState198 old = snapshot();
        int removeStart = Math.min(old.anchor, old.caret);
        int removeEnd = Math.max(old.anchor, old.caret);
        if (old.compositionStart >= 0) {
            removeStart = Math.min(removeStart, old.compositionStart);
            removeEnd = Math.max(removeEnd, old.compositionEnd);
        }
        int start = EditorState198.boundary(text, removeStart -
                Math.min(removeStart, before), false);
        int end = EditorState198.boundary(text, removeEnd +
                Math.min(text.length() - removeEnd, after), true);
        boolean accepted = super.deleteSurroundingText(removeStart - start, end - removeEnd);
        edited(old, false);
        return accepted;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        if (!active() || before < 0 || after < 0) return false;
        EditorState198 old = snapshot();
        boolean accepted = super.deleteSurroundingTextInCodePoints(before, after);
        edited(old, false);
        return accepted;
    }

    /**
     * The whole text is always sent from offset 0, with both partial offsets at -1.
     */
    private ExtractedText extracted() {
        ExtractedText value = new ExtractedText();
        value.text = text.toString();
        value.startOffset = 0;
        value.partialEndOffset = -1;
        value.partialStartOffset = -1;
        value.selectionStart = Selection.getSelectionStart(text);
        value.selectionEnd = Selection.getSelectionEnd(text);
        value.flags = ExtractedText.FLAG_SINGLE_LINE;
        return value;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (!active()) return null;
        // Monitoring begins only when the MONITOR flag comes with a request, and it lasts until
        // the connection closes.
        if (request != null && (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
            monitoring = true;
            monitorToken = request.token;
        }
        return extracted();
    }

    /**
     * Any composition is committed, and a notification held back inside an open batch is forced
     * out, before submit runs, so the submitted text is final.
     */
    @Override
    public boolean performEditorAction(int editorAction) {
        if (!active()) return false;
        if (editorAction != action && editorAction != EditorInfo.IME_NULL) return false;
        finishComposingText();
        if (dirty) notifyChanged();
        submit.run();
        return true;
    }

    /**
     * Key-up events are consumed so that they do nothing a second time. Ctrl+Z undoes, while
     * Ctrl+Y and Ctrl+Shift+Z redo. Enter goes through performEditorAction.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (!active()) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) return true;
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null)
            return commitText(event.getCharacters(), 1);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int key = event.getKeyCode();
        if (event.isCtrlPressed() && (key == KeyEvent.KEYCODE_Z || key == KeyEvent.KEYCODE_Y))
            return historyMove(key == KeyEvent.KEYCODE_Y || event.isShiftPressed());
        if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
            return performEditorAction(action);
        int start = Selection.getSelectionStart(text);
        int caret = Selection.getSelectionEnd(text);
        int low = Math.min(start, caret);
        int high = Math.max(start, caret);
        // A selection is deleted whole. Otherwise Backspace removes one code point before the
        // caret and Forward Delete one after it.
        if (key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_FORWARD_DEL) {
            if (low != high) {
                EditorState198 old = snapshot();
                text.delete(low, high);
                Selection.setSelection(text, low);
                edited(old, false);
                return true;
            }
            return deleteSurroundingTextInCodePoints(key == KeyEvent.KEYCODE_DEL ? 1 : 0,
                    key == KeyEvent.KEYCODE_FORWARD_DEL ? 1 : 0);
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT ||
                key == KeyEvent.KEYCODE_MOVE_HOME || key == KeyEvent.KEYCODE_MOVE_END) {
            // Without Shift, Left or Right on a selection collapses it to that edge: "ab" selected
            // 0..2 with Left gives 0..0. With Shift the anchor stays and the caret moves by one
            // code point, so a surrogate pair is never split.
            int focus = key == KeyEvent.KEYCODE_MOVE_HOME ? 0
                    : key == KeyEvent.KEYCODE_MOVE_END ? text.length() : caret;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT)
                focus = low != high && !event.isShiftPressed() ? low : caret > 0
                        ? Character.offsetByCodePoints(text, caret, -1) : 0;
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
                focus = low != high && !event.isShiftPressed() ? high : caret < text.length()
                        ? Character.offsetByCodePoints(text, caret, 1) : text.length();
            return setSelection(event.isShiftPressed() ? start : focus, focus);
        }
        // Only printable characters are committed; control codes and keys without a Unicode
        // character return false.
        int code = event.getUnicodeChar();
        if (code >= 0x20 && Character.isValidCodePoint(code) && !Character.isISOControl(code))
            return commitText(new String(Character.toChars(code)), 1);
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        if (!active()) return false;
        // The ordered selection ends are taken before the branch, because cut deletes low..high
        // and then leaves the caret at low.
        int low = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        int high = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        if (id == android.R.id.undo || id == android.R.id.redo)
            return historyMove(id == android.R.id.redo);
        if (id == android.R.id.selectAll)
            return setSelection(0, text.length());
        ClipboardManager manager = (ClipboardManager) view.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) return false;
        // With an empty selection, copy and cut do nothing and return false; only cut changes the
        // text and records history.
        if (id == android.R.id.copy || id == android.R.id.cut) {
            if (low == high) return false;
            manager.setPrimaryClip(ClipData.newPlainText("", text.subSequence(low, high)));
            if (id == android.R.id.cut) {
                EditorState198 old = snapshot();
                text.delete(low, high);
                Selection.setSelection(text, low);
                edited(old, false);
            }
            return true;
        }
        // Only the first clip item is pasted. It goes through commitText, so surrogate repair, the
        // length limit and history all apply.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            ClipData clip = manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return false;
            CharSequence pasted = clip.getItemAt(0).coerceToText(view.getContext());
            return pasted != null && commitText(pasted, 1);
        }
        return false;
    }

    /**
     * finishComposingText runs before closed is set, because it refuses to act once the connection
     * is inactive; a second call returns at once.
     */
    @Override
    public void closeConnection() {
        if (closed) return;
        finishComposingText();
        closed = true;
        monitoring = false;
        batches = 0;
        super.closeConnection();
    }
}
