/*
 * Loads one player's briefing script from raw scenario bytes, then drives the briefing and the
 * in-mission transmissions, captions, portraits and objectives. The constructor scans the map into
 * a list of Actions, which tick steps through during the briefing, timing waits and voiced lines
 * on sound channel 62. Once enterMission or enterReplay moves index past the script, poll drains
 * event rows from NativeBridge each frame. It presents or queues transmissions in pendingSpeech
 * and keeps a capped caption list with an expiry tick per line. save and restore serialize the
 * mission-side state as JSON, and restore resumes the saved voice at its recorded position.
 */
package org.welvitec.androidtest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCampaign {
  /**
   * One decoded briefing action, or one transmission built by poll or restore, in which case only
   * text, sound, duration and unit are set; text and sound are string ids passed to text().
   */
  static final class Action {
    int type;
    int text;
    int sound;
    int duration;
    int slot;
    int adjustment;
    int unit;
    int modifier;
  }
  final List<Action> actions = new ArrayList<>();
  final NativeScenarioText strings;
  final Charset textCharset;
  /**
   * index is the next action tick will run; talking is the speaking portrait slot from 0 to 3, or
   * -1 for none.
   */
  int index, talking = -1;
  /**
   * Unit shown in each portrait slot, or -1 when the slot is empty.
   */
  int[] portraits = { -1, -1, -1, -1 };
  /**
   * Time left before tick runs the next action; during a transmission it is recomputed from the
   * voice position rather than counted down.
   */
  double remaining = 0;
  /**
   * Logic tick at which poll releases the talking portrait.
   */
  double messageUntil = 0;
  /**
   * Per-slot talk countdowns set by type-7 actions; briefingSpeaking140 reports a slot as speaking
   * while its entry is positive.
   */
  final double[] briefingTalk140 = new double[4];
  String objectives = "", message = "", next = "";
  double messageDuration;
  /**
   * Bumped on every showText, so a change is visible even when the same text is shown again.
   */
  int messageRevision;
  // Voiced transmissions waiting for the mission voice channel.
  final ArrayDeque<Action> pendingSpeech = new ArrayDeque<>();
  /**
   * Decoded runtime rows while runtimeText96 is on; poll sets it to null otherwise.
   */
  String[] runtimeRows203;
  String runtimeSenders203 = "";
  boolean runtimeText96;
  String runtimeHint96 = "", runtimeStatus96 = "";
  /**
   * Cap on caption rows; a runtime payload carries this many message rows plus a hint row and a
   * status row.
   */
  static final int MAX_MESSAGE_LINES = 11;
  // Displayed message lines and the frame at which each one expires.
  final ArrayList<String> messages = new ArrayList<>();
  /**
   * Kept parallel to messages: every add and remove touches both lists at the same index.
   */
  final ArrayList<Double> messageEnds = new ArrayList<>();
  // Notified when a voice that was live across a pause has finished.
  interface PausedVoiceListener { void finished(int text, int sound); }
  private final PausedVoiceListener pausedVoiceListener;
  boolean transmission;
  /**
   * transmissionPosition comes from the bridge when it reports a non-negative value and is
   * otherwise advanced by elapsed time.
   */
  double transmissionDuration, transmissionPosition, textRemaining = 0;
  /**
   * Audio length returned by campaignSound for the current briefing voice, zero when the action
   * was silent.
   */
  int spokenLength;
  /**
   * Set for a signature-29 portrait without a voice; poll then releases the portrait at
   * messageUntil even if channel 62 is still busy.
   */
  boolean portraitSpeaking = false;
  // Text and sound ids of the current mission voice transmission.
  int missionVoice;
  int missionText;
  // Message rows [voiceCaptionFirst, voiceCaptionEnd) are the current voice's captions.
  private int voiceCaptionFirst;
  /**
   * removeMessage shifts both bounds, so they keep pointing at the same rows as earlier rows are
   * dropped.
   */
  private int voiceCaptionEnd;
  /**
   * When set, finishPausedVoice also clears talking, because the portrait belongs to the voice.
   */
  private boolean voiceOwnsPortrait;
  private boolean voiceCrossedPause;
  /**
   * Snapshot of whether channel 62 was playing at the end of the last poll, read by
   * observeMissionPause.
   */
  private boolean voicePlayingAtLastPoll;

  NativeCampaign(byte[] raw, int player) { this(raw, player, false); }

  NativeCampaign(byte[] raw, int player, boolean eudRecord) {
    this(raw, player, eudRecord, null);
  }

  NativeCampaign(byte[] raw, int player, boolean eudRecord,
                 PausedVoiceListener pausedVoiceListener) {
    this.pausedVoiceListener = pausedVoiceListener;
    // Only players 0 to 11 are accepted.
    if (player < 0 || player >= 12) throw new IllegalArgumentException("Invalid scenario player");
    NativeMapInfo.Scan scan;
    try { scan = NativeMapInfo.scan(raw); }
    catch (IOException e) { throw new IllegalArgumentException(e.getMessage(), e); }
    textCharset = GameLanguage.scenarioCharset116(raw, scan,
        eudRecord && NativeMapInfo.usesEudMemory113(raw, scan),
        eudRecord ? GameLanguage.mapCharset() : GameLanguage.campaignCharset149(),
        eudRecord);
    strings = new NativeScenarioText(raw, scan, textCharset);
    NativeMapInfo.Section forc = scan.last.get("FORC");
    // The player's byte from the last FORC section, or -1 when there is no FORC section, the
    // player is 8 or above, or the section is too short.
    int playerFlags = forc == null || player >= 8 || player >= forc.length
        ? -1 : raw[forc.offset + player] & 255;
    for (NativeMapInfo.Section mrgn : scan.briefings)
      for (int base = mrgn.offset; base < mrgn.offset + mrgn.length; base += 2400) {
        // A record is skipped unless its byte for this player, the byte at 2389 or the byte for
        // the player's FORC value is nonzero; the FORC check is dropped when playerFlags is -1 or
        // 4 and up.
        if (raw[base + 2372 + player] == 0 && raw[base + 2389] == 0
            && (playerFlags < 0 || playerFlags >= 4 || raw[base + 2390 + playerFlags] == 0))
          continue;
        // Actions are 32-byte entries from offset 320 up to 2368, so a record holds at most 64;
        // the first zero type ends the record's list.
        for (int offset = base + 320; offset < base + 2368; offset += 32) {
          int type = raw[offset + 26] & 255;
          if (type == 0) break;
          // Entries whose byte 28 has the value-2 bit set are left out.
          if ((raw[offset + 28] & 2) != 0) continue;
          Action action = new Action();
          action.type = type;
          action.text = (int) NativeMapInfo.u32(raw, offset + 4);
          action.sound = (int) NativeMapInfo.u32(raw, offset + 8);
          // duration and adjustment are capped at Integer.MAX_VALUE before the int cast.
          action.duration = (int) Math.min(Integer.MAX_VALUE,
              NativeMapInfo.u32(raw, offset + 12));
          action.slot = (int) NativeMapInfo.u32(raw, offset + 16);
          action.adjustment = (int) Math.min(Integer.MAX_VALUE,
              NativeMapInfo.u32(raw, offset + 20));
          action.unit = NativeMapInfo.u16(raw, offset + 24);
          action.modifier = raw[offset + 27] & 255;
          actions.add(action);
          // The last type-4 action read sets the objectives, so they are known before the briefing
          // plays.
          if (type == 4) objectives = text(action.text);
        }
      }
  }

  String text(int id) { return strings.text(id); }

  // Sets the displayed message and bumps its revision.
  private void showText(String value, double duration) {
    message = value;
    messageDuration = duration;
    messageRevision++;
  }

  /**
   * Restarts the briefing from the first action, clearing portraits, text and timers while keeping
   * objectives and next.
   */
  void replay() {
    index = 0; remaining = 0; talking = -1; Arrays.fill(portraits, -1); showText("", 0);
    textRemaining = 0; portraitSpeaking = false; transmission = false;
    transmissionDuration = 0; transmissionPosition = 0; Arrays.fill(briefingTalk140, 0);
    // Stop any voice still playing on channel 62.
    NativeBridge.sound(null, 62, false);
  }

  void enterMission() {
    // Moving index to actions.size() makes tick run no more briefing actions; all voice, caption
    // and queue state is reset, but objectives and next survive.
    index = actions.size(); messageUntil = 0; textRemaining = 0; remaining = 0;
    portraitSpeaking = false; transmission = false; transmissionDuration = 0; transmissionPosition = 0;
    talking = -1; Arrays.fill(portraits, -1); Arrays.fill(briefingTalk140, 0);
    missionVoice = 0; missionText = 0; pendingSpeech.clear(); forgetVoicePresentation();
    messages.clear(); messageEnds.clear(); runtimeStatus96 = ""; runtimeHint96 = "";
    showText("", 0);
    NativeBridge.sound(null, 62, false);
  }

  // Like enterMission, but also clears the objectives and the next mission.
  void enterReplay() { enterMission(); objectives = ""; next = ""; }

  // Advances the briefing script; unknown action types are skipped.
  void tick(double elapsed) {
    // Talk countdowns are floored at zero, so briefingSpeaking140 never sees a negative value.
    for (int i = 0; i < briefingTalk140.length; i++)
      briefingTalk140[i] = Math.max(0, briefingTalk140[i] - elapsed);
    if (textRemaining > 0 && (textRemaining -= elapsed) <= 0)
      showText("", 0);
    // remaining becomes duration minus position. When the bridge gives no position, the position
    // jumps to at least spokenLength: with spoken 2000 and duration 2500, at most 500 remains.
    if (transmission) {
      int voice = NativeBridge.value(19, 62);
      transmissionPosition = voice >= 0 ? voice : Math.max(spokenLength,
          transmissionPosition + elapsed);
      remaining = transmissionDuration - transmissionPosition;
    } else remaining -= elapsed;
    if (remaining > 0) return;
    // The transmission is over, so its voice is stopped and its text cleared before the next
    // actions run.
    if (transmission) {
      NativeBridge.sound(null, 62, false);
      showText("", 0);
    }
    transmission = false;
    talking = -1;
    // Bound the actions handled per tick; the next tick continues.
    int budget = 256;
    while (--budget >= 0 && index < actions.size()) {
      Action action = actions.get(index++);
      // The slot is clamped into 0 to 3 so it always indexes the four-entry arrays: 7 becomes 3
      // and -2 becomes 0.
      int slot = Math.max(0, Math.min(3, action.slot));
      switch (action.type) {
        // A wait sets remaining and returns; later ticks count it down.
        case 1: remaining = action.duration; return;
        case 2:
          // While channel 62 is busy, the action is put back and retried on the next tick.
          if (NativeBridge.playing(62)) { index--; return; }
          NativeBridge.campaignSound(action.sound); break;
        case 3: showText(text(action.text), action.duration);
          textRemaining = action.duration; break;
        case 4: objectives = text(action.text); break;
        case 5: portraits[slot] = action.unit; break;
        case 6: portraits[slot] = -1; briefingTalk140[slot] = 0; break;
        case 7: talking = slot; briefingTalk140[slot] = action.duration; break;
        case 8:
          if (NativeBridge.playing(62)) { index--; return; }
          // Type 8 is a voiced transmission; its audio length comes from campaignSound, and the
          // action's duration is used when nothing was played.
          talking = slot; textRemaining = 0;
          int spoken = action.sound == 0 ? 0
              : NativeBridge.campaignSound(action.sound);
          double audio = spoken > 0 ? spoken : action.duration;
          remaining = audio;
          // Modifier 7 sets the time, 8 adds to it and 9 subtracts from it. With audio 2000,
          // modifier 9 and adjustment 500, 1500 is raised back to 2000 below.
          if (action.modifier == 7) remaining = action.adjustment;
          else if (action.modifier == 8) remaining += action.adjustment;
          else if (action.modifier == 9) remaining -= action.adjustment;
          // Never shorter than the audio, and at least one tick.
          remaining = Math.max(1, Math.max(audio, remaining));
          showText(text(action.text), remaining);
          // spokenLength lets tick keep the position at least at the audio length once the bridge
          // stops reporting one.
          transmission = true; spokenLength = spoken; transmissionDuration = remaining;
          transmissionPosition = 0; return;
      }
    }
  }

  boolean briefingSpeaking140(int owner) {
    // A slot is speaking while its countdown is positive, or while it is the talking slot of a
    // transmission with time left; owners outside 0 to 3 are never speaking.
    return owner >= 0 && owner < 4
        && (briefingTalk140[owner] > 0
        || (transmission && talking == owner && remaining > 0));
  }

  /**
   * Saves only mission-side state; the briefing index and timers are not written.
   */
  JSONObject save() throws JSONException {
    JSONObject state = new JSONObject();
    state.put("objectives", objectives);
    state.put("message", message);
    state.put("next", next);
    state.put("talking", talking);
    state.put("messageUntil", messageUntil);
    state.put("portraits", new JSONArray(portraits));
    state.put("portraitSpeaking", portraitSpeaking);
    state.put("messages", new JSONArray(messages));
    state.put("messageEnds", new JSONArray(messageEnds));
    state.put("voiceCaptionFirst", voiceCaptionFirst);
    state.put("voiceCaptionEnd", voiceCaptionEnd);
    state.put("voiceOwnsPortrait", voiceOwnsPortrait);
    state.put("voiceCrossedPause", voiceCrossedPause);
    // The current voice and its playback position.
    state.put("voice", missionVoice);
    state.put("voiceText", missionText);
    // The voice position is read from the bridge at save time and is not kept in a field.
    state.put("voicePosition", NativeBridge.value(19, 62));
    // Each queued transmission is stored as [text, sound, duration, unit], the order restore reads
    // back.
    JSONArray queued = new JSONArray();
    for (Action transmission : pendingSpeech)
      queued.put(new JSONArray(new int[] { transmission.text, transmission.sound,
          transmission.duration, transmission.unit }));
    state.put("pendingSpeech", queued);
    return state;
  }

  void restore(JSONObject state) throws JSONException {
    // Starts from a full mission reset, so any field missing from the save keeps its reset value.
    enterMission();
    objectives = state.getString("objectives");
    message = state.getString("message");
    next = state.getString("next");
    talking = state.getInt("talking");
    messageUntil = state.getDouble("messageUntil");
    if (talking < -1 || talking > 3 || !Double.isFinite(messageUntil))
      throw new JSONException("Invalid saved portrait");

    portraitSpeaking = state.optBoolean("portraitSpeaking", false);
    JSONArray portraitRows = state.getJSONArray("portraits");
    JSONArray messageText = state.getJSONArray("messages");
    JSONArray messageExpiry = state.getJSONArray("messageEnds");
    // Exactly four portraits are needed, and at most eleven message rows, each with an expiry.
    if (portraitRows.length() != 4 || messageText.length() > MAX_MESSAGE_LINES
        || messageText.length() != messageExpiry.length())
      throw new JSONException("Invalid saved dialogue");
    for (int i = 0; i < 4; i++) portraits[i] = portraitRows.getInt(i);
    for (int i = 0; i < messageText.length(); i++) {
      double expiry = messageExpiry.getDouble(i);
      if (!Double.isFinite(expiry)) throw new JSONException("Invalid saved text timer");
      appendMessage(messageText.getString(i), expiry);
    }
    // The message is rebuilt from the restored rows, replacing the saved message string.
    message = String.join("\n", messages);

    missionVoice = state.optInt("voice");
    missionText = state.optInt("voiceText");
    int saved = state.optInt("voicePosition", -1);
    // Resuming needs a saved voice, a non-negative position and a positive length from restarting
    // that sound; voicePlayingAtLastPoll is seeded from the result.
    boolean canResume = missionVoice != 0 && saved >= 0
        && NativeBridge.campaignSound(missionVoice) > 0;
    // Continue the saved voice at its recorded position.
    if (canResume) NativeBridge.seekSound(62, saved);
    voicePlayingAtLastPoll = canResume;
    // The saved caption range must fit inside the restored rows, and portrait ownership is kept
    // only when a portrait is talking.
    if (state.has("voiceCaptionFirst")) {
      int first = state.getInt("voiceCaptionFirst");
      int end = state.getInt("voiceCaptionEnd");
      if (first < 0 || end < first || end > messages.size())
        throw new JSONException("Invalid saved voice captions");
      voiceCaptionFirst = first;
      voiceCaptionEnd = end;
      voiceOwnsPortrait = state.optBoolean("voiceOwnsPortrait") && talking >= 0;
      voiceCrossedPause = state.optBoolean("voiceCrossedPause");
    } else if (canResume) {
      // Without a saved caption range, locate the voice's lines if they occur exactly once.
      List<String> captions = Arrays.asList(
          messageLines(text(missionText)).split("\n", -1));
      // With captions [A, B] and rows [x, A, B], start and last are both 1, giving the range 1 to
      // 3; if the lines appear twice, the range stays empty.
      int start = Collections.indexOfSubList(messages, captions);
      int last = Collections.lastIndexOfSubList(messages, captions);
      if (missionText != 0 && start >= 0 && start == last) {
        voiceCaptionFirst = start;
        voiceCaptionEnd = start + captions.size();
      }
      voiceOwnsPortrait = talking >= 0 && !portraitSpeaking;
    }

    JSONArray queued = state.optJSONArray("pendingSpeech");
    if (queued != null) {
      // At most 128 queued entries are read, the same cap poll applies when queuing.
      if (queued.length() > 128) throw new JSONException("Too many queued transmissions");
      for (int i = 0; i < queued.length(); i++) {
        JSONArray encoded = queued.getJSONArray(i);
        if (encoded.length() != 4) throw new JSONException("Invalid queued transmission");
        Action transmission = new Action();
        transmission.text = encoded.getInt(0);
        transmission.sound = encoded.getInt(1);
        transmission.duration = encoded.getInt(2);
        transmission.unit = encoded.getInt(3);
        // Rescue cues are not queued again.
        if (!rescueCue151(transmission.sound)) pendingSpeech.add(transmission);
      }
    }
  }

  private static String messageLines(String value) {
    // "a\r\n\fb" becomes "a\n\nb".
    return value.replace("\r", "").replace('\f', '\n');
  }

  private void removeMessage(int line) {
    messages.remove(line);
    messageEnds.remove(line);
    // With a caption range of 3 to 5, removing row 1 gives 2 to 4, and removing row 3 gives 3 to
    // 4.
    if (line < voiceCaptionFirst) voiceCaptionFirst--;
    if (line < voiceCaptionEnd) voiceCaptionEnd--;
  }

  void appendMessage(String value, double expires) {
    appendMessage(value, expires, false);
  }

  private void appendMessage(String value, double expires, boolean voiceCaption) {
    // The split keeps trailing empty strings, so "a\n" yields the rows "a" and "".
    String[] lines = messageLines(value).split("\n", -1);
    // Only the last eleven lines of a long text are added, and each add evicts the oldest row once
    // over the cap.
    int first = Math.max(0, lines.length - MAX_MESSAGE_LINES);
    for (int i = first; i < lines.length; i++) {
      messages.add(lines[i]);
      messageEnds.add(expires);
      if (messages.size() > MAX_MESSAGE_LINES) removeMessage(0);
    }
    if (voiceCaption) {
      voiceCaptionEnd = messages.size();
      // Adding 3 voice lines to 10 rows leaves 11 rows, so the range becomes 8 to 11.
      voiceCaptionFirst = voiceCaptionEnd - (lines.length - first);
    }
  }

  // Whether the line is part of the current voice's text.
  private boolean spokenLine(String value) {
    // Any row equal to a line of the current voice's text matches, even if it came from another
    // message.
    for (String line : messageLines(text(missionText)).split("\n", -1))
      if (line.equals(value)) return true;
    return false;
  }

  // Display time of a text message, growing with its length.
  static int displayTextDuration(String value) {
    // 4000 plus 50 per character beyond 80: 100 characters give 5000.
    return 4000 + Math.max(0, value.length() - 80) * 50;
  }

  // Whether the sound is one of the three rescue voice cues.
  boolean rescueCue151(int sound) {
    // Sound id 0 never matches; otherwise only the last segment of the normalized path is
    // compared.
    if (sound == 0) return false;
    String path = NativeArt.normal(text(sound));
    String name = path.substring(path.lastIndexOf('/') + 1);
    return name.equals("trescue.wav") || name.equals("zrescue.wav")
        || name.equals("prescue.wav");
  }

  // Notes that a voice transmission was live when the mission paused.
  void observeMissionPause() {
    // Flags the crossing only when the voice has a portrait or captions and was playing at the
    // last poll or is playing now.
    if ((voiceOwnsPortrait || voiceCaptionFirst < voiceCaptionEnd)
        && (voicePlayingAtLastPoll || NativeBridge.playing(62)))
      voiceCrossedPause = true;
  }

  private void forgetVoicePresentation() {
    voiceOwnsPortrait = voicePlayingAtLastPoll = voiceCrossedPause = false;
    voiceCaptionFirst = voiceCaptionEnd = 0;
  }

  private void finishPausedVoice() {
    int text = missionText;
    int sound = missionVoice;
    PausedVoiceListener listener = pausedVoiceListener;
    // The listener is told first, then the voice's caption rows are removed from last to first so
    // earlier indices stay valid.
    if (listener != null) listener.finished(text, sound);
    for (int i = voiceCaptionEnd - 1; i >= voiceCaptionFirst; i--) removeMessage(i);
    if (voiceOwnsPortrait) talking = -1;
    forgetVoicePresentation();
  }

  /**
   * Shows a transmission at portrait slot 0. A sound restarts the voice bookkeeping, while a
   * silent action keeps the previous missionVoice and missionText but drops portrait ownership.
   */
  private void present(Action action, int elapsedLogicTicks) {
    portraitSpeaking = false;
    int spoken = 0;
    if (action.sound != 0) {
      // A new voice ends one that was live across a pause.
      if (voiceCrossedPause) finishPausedVoice();
      forgetVoicePresentation();
      missionVoice = action.sound;
      missionText = action.text;
      spoken = NativeBridge.campaignSound(action.sound);
    }
    voiceOwnsPortrait = spoken > 0;
    portraits[0] = action.unit; talking = 0;
    // The display time is never shorter than the audio; negative durations count as zero.
    int duration = Math.max(spoken, Math.max(0, action.duration));
    String text = text(action.text);
    // At tick 100 with duration 2000 and a 50-character text, the expiry is 100 + 4000/42, about
    // 195.2 ticks.
    if (!runtimeText96 && !text.isEmpty()) appendMessage(text,
        elapsedLogicTicks + Math.max(duration, displayTextDuration(text)) / 42.0,
        spoken > 0);
    // The portrait stays up for the transmission's length, with a minimum.
    messageUntil = elapsedLogicTicks + Math.max(duration, 3000) / 42.0;
  }

  // Decodes an 's'-prefixed hex sound path; returns null when it is malformed.
  static byte[] capturedSoundPath197(String encoded) {
    // The length must be odd and at most 519, so 's' is followed by whole hex pairs; "s4142"
    // yields the two bytes 0x41 and 0x42, and 519 characters yield 259 bytes.
    if (encoded.isEmpty() || encoded.charAt(0) != 's'
        || encoded.length() > 519
        || encoded.length() % 2 == 0) return null;
    byte[] out = new byte[encoded.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int high = Character.digit(encoded.charAt(i * 2 + 1), 16);
      int low = Character.digit(encoded.charAt(i * 2 + 2), 16);
      if (high < 0 || low < 0) return null;
      out[i] = (byte) (high << 4 | low);
    }
    return out;
  }

  private static native void playCapturedEffect197(int sound, byte[] path);

  /**
   * Order matters: first a paused voice is finished, then the rows are processed, a queued
   * transmission started, expired rows dropped, the message rebuilt and the portrait released.
   */
  void poll() {
    if (voiceCrossedPause && !NativeBridge.playing(62))
      finishPausedVoice();
    int elapsedLogicTicks = NativeBridge.value(8, 0);
    runtimeText96 = NativeBridge.value(41, 0) == 1;
    if (runtimeText96) {
      messages.clear();
      messageEnds.clear();
      // In runtime text mode the rows are rebuilt from the payload on each poll, so local captions
      // are discarded.
      voiceCaptionFirst = voiceCaptionEnd = 0;
    }
    // Each row: signature, text, sound, duration, unit and an optional sound path.
    for (String row : NativeBridge.text(5).split("\n")) {
      String[] fields = row.split("\t");
      // Rows with fewer than five fields or with unparsable numbers are skipped.
      if (fields.length < 5) continue;
      final int signature;
      final int text;
      final int sound;
      final int duration;
      final int unit;
      try {
        signature = Integer.parseInt(fields[0]);
        // Text and sound accept the full unsigned 32-bit range; duration is clamped into 0 to
        // Integer.MAX_VALUE.
        text = Integer.parseUnsignedInt(fields[1]);
        sound = Integer.parseUnsignedInt(fields[2]);
        duration = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Long.parseLong(fields[3])));
        unit = Integer.parseInt(fields[4]);
      } catch (NumberFormatException ignored) { continue; }
      // Signature 216 cancels all speech, captions and portraits.
      if (signature == 216) {
        pendingSpeech.clear();
        messages.clear();
        messageEnds.clear();
        forgetVoicePresentation();
        missionText = missionVoice = 0;
        talking = -1;
        portraitSpeaking = transmission = false;
        messageUntil = textRemaining = remaining = 0;
        transmissionDuration = transmissionPosition = 0;
        Arrays.fill(portraits, -1);
        showText("", 0);
        NativeBridge.sound(null, 62, false);
        continue;
      }
      // Signature 41 sets the next mission, 12 the objectives and 8 a sound effect.
      if (signature == 41) next = NativeArt.normal(text(text));
      if (signature == 12) objectives = text(text);
      if (signature == 8) {
        // Five fields play the effect by id; a sixth field is a captured path, and a malformed
        // path plays nothing.
        if (fields.length == 5) NativeBridge.campaignEffect(sound);
        else {
          byte[] path = capturedSoundPath197(fields[5]);
          if (path != null) playCapturedEffect197(sound, path);
        }
      }
      if (signature == 7) {
        Action transmission = new Action();
        transmission.text = text; transmission.sound = sound;
        transmission.duration = duration; transmission.unit = unit;
        boolean potentialRescue = rescueCue151(sound);
        // A rescue cue plays only when the channel is free; otherwise just its text is shown.
        if (potentialRescue) {
          // A rescue cue is never queued: when the channel is busy or speech is waiting, only its
          // text is captioned.
          if (NativeBridge.playing(62) || !pendingSpeech.isEmpty()) {
            if (!runtimeText96 && text != 0 && !text(text).isEmpty())
              appendMessage(text(text), elapsedLogicTicks + displayTextDuration(text(text)) / 42.0);
          } else present(transmission, elapsedLogicTicks);
          continue;
        }
        // Voiced transmissions wait while another one plays or is queued.
        if (sound == 0 || (!NativeBridge.playing(62) && pendingSpeech.isEmpty()))
          present(transmission, elapsedLogicTicks); else if (pendingSpeech.size() < 128)
          pendingSpeech.add(transmission);
      }
      // Text-only message.
      if (signature == 9 && !runtimeText96 && !text(text).isEmpty())
        appendMessage(text(text), elapsedLogicTicks + displayTextDuration(text(text))
            / 42.0);
      // Portrait shown for the given duration without a voice.
      if (signature == 29) {
        voiceOwnsPortrait = false; portraits[0] = unit;
        // Only units from 0 to 227 get a talking portrait; any other unit clears talking.
        talking = unit >= 0 && unit < 228 ? 0 : -1; portraitSpeaking = talking >= 0;
        messageUntil = elapsedLogicTicks + Math.max(0, duration) / 42.0;
      }
    }
    // Start the next queued transmission once the channel is free.
    if (!NativeBridge.playing(62) && !pendingSpeech.isEmpty())
      present(pendingSpeech.removeFirst(), elapsedLogicTicks);
    // Walking backwards keeps the remaining indices valid while removing rows.
    for (int i = messages.size() - 1; i >= 0; i--)
      if (elapsedLogicTicks > messageEnds.get(i) && // Lines of the playing voice stay until it ends.
          (!NativeBridge.playing(62) || !spokenLine(messages.get(i))))
        removeMessage(i);
    if (runtimeText96) {
      // The decoded rows are eleven message rows followed by the hint and status rows.
      String[] rows = runtimeRows96(NativeBridge.text(16), textCharset);
      runtimeRows203 = rows;
      runtimeSenders203 = NativeBridge.text(22);
      message = runtimeOrdinary96(rows);
      runtimeHint96 = rows[MAX_MESSAGE_LINES];
      runtimeStatus96 = rows[MAX_MESSAGE_LINES + 1];
    } else {
      runtimeRows203 = null;
      runtimeSenders203 = "";
      message = String.join("\n", messages);
      runtimeStatus96 = runtimeHint96 = "";
    }
    // Once messageUntil passes, the portrait is released, but a voiced portrait is held while
    // channel 62 still plays.
    if (elapsedLogicTicks >= messageUntil
        && (portraitSpeaking || !NativeBridge.playing(62))) { talking = -1; portraitSpeaking = false; }
    voicePlayingAtLastPoll = NativeBridge.playing(62);
    // The first tab field is an objective id; zero or a non-number leaves the objectives alone.
    String[] objectiveEvent = NativeBridge.text(6).split("\t");
    if (objectiveEvent.length > 0) try {
      int objective = Integer.parseInt(objectiveEvent[0]);
      if (objective != 0) objectives = text(objective);
    } catch (NumberFormatException ignored) {}
  }

  // Joins the ordinary rows of a runtime "EUD96" text payload.
  static String runtimeMessage96(String payload) {
    return runtimeOrdinary96(runtimeRows96(payload));
  }

  static String runtimeMessage96(String payload, Charset charset) {
    return runtimeOrdinary96(runtimeRows96(payload, charset));
  }

  // Joins the message rows, or returns an empty string when all of them are blank.
  private static String runtimeOrdinary96(String[] rows) {
    boolean hasVisibleLine = false;
    // Only the message rows count, so a hint or status row alone gives an empty message.
    for (int i = 0; i < MAX_MESSAGE_LINES; i++) hasVisibleLine |= !rows[i].isEmpty();
    return hasVisibleLine
        ? String.join("\n", Arrays.copyOf(rows, MAX_MESSAGE_LINES)) : "";
  }

  private static String[] emptyRuntimeRows96() {
    String[] rows = new String[MAX_MESSAGE_LINES + 2];
    Arrays.fill(rows, "");
    return rows;
  }

  private static String[] runtimeRows96(String hex) {
    return runtimeRows96(hex, GameLanguage.charset());
  }

  // Decodes an "EUD96" header followed by 13 hex-encoded rows; any malformed input gives blank rows.
  private static String[] runtimeRows96(String hex, Charset charset) {
    // The length cap of 5686 is the largest valid payload: the 5-character header plus 13 rows of
    // up to 436 characters, each followed by a line break.
    if (hex == null || hex.length() > 5686) return emptyRuntimeRows96();
    String[] lines = hex.split("\n", -1);
    // The payload needs exactly 14 lines: the header and 13 rows.
    if (lines.length != MAX_MESSAGE_LINES + 3 || !lines[0].equals("EUD96"))
      return emptyRuntimeRows96();
    String[] rows = new String[MAX_MESSAGE_LINES + 2];
    for (int row = 0; row < rows.length; row++) {
      String encoded = lines[row + 1];
      // Each row must be an even length of at most 436, so at most 218 bytes; empty rows are
      // allowed.
      if ((encoded.length() & 1) != 0 || encoded.length() > 436)
        return emptyRuntimeRows96();
      byte[] raw = new byte[encoded.length() / 2];
      for (int i = 0; i < raw.length; i++) {
        int high = Character.digit(encoded.charAt(i * 2), 16);
        int low = Character.digit(encoded.charAt(i * 2 + 1), 16);
        // A bad hex digit or a zero byte anywhere blanks the whole payload.
        if (high < 0 || low < 0 || (high | low) == 0) return emptyRuntimeRows96();
        raw[i] = (byte) (high << 4 | low);
      }
      rows[row] = messageLines(NativeScenarioText.decode(raw, 0, raw.length, charset));
    }
    return rows;
  }
}
