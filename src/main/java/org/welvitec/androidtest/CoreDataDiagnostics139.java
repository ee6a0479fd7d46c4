/*
 * Produces and checks SHA-256 fingerprints of three fixed core data files so two installs can be
 * compared. scan hashes each file through fingerprint and builds a version-1 JSON report. read
 * accepts such a report only if every field passes strict checks, and returns a rebuilt copy in
 * NAMES order. mismatch and format both go through read and then index entries by position, so
 * they depend on that order. errorText stands apart and turns any error text into one bounded
 * message.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only core-data fingerprints for multiplayer. */
final class CoreDataDiagnostics139 {
  /** A scrubbed error line never grows beyond this many UTF-16 units. */
  private static final int MAX_ERROR = 1024;
  /**
   * Fixed entry order; read, mismatch and format all index files by their position in this array.
   */
  private static final String[] NAMES = {"STARDAT.MPQ", "BROODAT.MPQ", "patch_rt.mpq"};
  /**
   * 8 << 30 is 8,589,934,592 bytes (8 GiB); larger files are refused when hashing and when reading
   * a report.
   */
  private static final long MAX_BYTES = 8L << 30;

  private CoreDataDiagnostics139() {}

  /**
   * Hash the three core files. Any absent or unsafe entry aborts the complete report.
   */
  static JSONObject scan(File root) throws IOException {
    // Without this check, new File(null, name) would resolve each name against the working
    // directory.
    if (root == null) throw new IOException("Core game data is unavailable.");
    try {
      JSONArray files = new JSONArray();
      // fingerprint throws on the first bad file, so a partial files array is never returned.
      for (String name : NAMES) files.put(fingerprint(new File(root, name), name));
      return new JSONObject().put("version", 1).put("files", files);
    } catch (JSONException e) {
      throw new IOException("Could not describe the installed core files.", e);
    }
  }

  /**
   * Size and file type are taken before reading. The running byte count may not pass that size,
   * the channel size must match at the end, and a second attribute read must agree on size,
   * modification time and file key. Every failure, including those thrown inside the try, is
   * rewrapped into one message naming the file, while JSONException passes through to scan.
   */
  private static JSONObject fingerprint(File file, String name) throws IOException, JSONException {
    try {
      BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      if (!attrs.isRegularFile() || attrs.size() > MAX_BYTES) throw new IOException("Unsupported core file");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1 << 16];
      long size = 0;
      try (FileInputStream in = new FileInputStream(file)) {
        for (int read; (read = in.read(buffer)) != -1;) {
          size += read;
          // Stops as soon as the file has grown past its recorded size, rather than hashing an
          // unbounded stream.
          if (size > attrs.size() || size > MAX_BYTES) throw new IOException("Core file changed while reading");
          digest.update(buffer, 0, read);
        }
        // Catches a file that shrank: the bytes read must equal the open channel's current size.
        if (size != in.getChannel().size()) throw new IOException("Core file changed while reading");
      }
      BasicFileAttributes after = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      // Objects.equals lets a null fileKey on both reads count as equal, since some file systems
      // supply none.
      if (!after.isRegularFile() || size != attrs.size() || size != after.size()
          || !attrs.lastModifiedTime().equals(after.lastModifiedTime())
          || !Objects.equals(attrs.fileKey(), after.fileKey())) {
        throw new IOException("Core file changed while reading");
      }
      return new JSONObject().put("name", name).put("size", size).put("sha256", hex(digest.digest()));
    } catch (IOException | SecurityException | NoSuchAlgorithmException e) {
      throw new IOException("Cannot fingerprint " + name
          + ". Check the installed file and try again.", e);
    }
  }

  /**
   * Lowercase hex, two digits per byte, high nibble first: byte 0xAB is value 171, giving
   * alphabet[10] 'a' and alphabet[11] 'b', so "ab". A 32-byte SHA-256 gives the 64 characters that
   * read requires.
   */
  private static String hex(byte[] bytes) {
    char[] alphabet = "0123456789abcdef".toCharArray(), out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Masking undoes sign extension, so byte -1 becomes 255 instead of a negative index.
      int value = bytes[i] & 0xff;
      out[i * 2] = alphabet[value >>> 4];
      out[i * 2 + 1] = alphabet[value & 15];
    }
    return new String(out);
  }

  /**
   * Only integral boxed types pass, so a size of 1.5 (a Double) or "12" (a String) is rejected.
   */
  private static boolean integer(Object value) {
    return value instanceof Byte || value instanceof Short || value instanceof Integer
        || value instanceof Long;
  }

  /** Strictly validate all descriptor fields and canonical order before exposing a snapshot. */
  static JSONObject read(JSONObject source) {
    if (source == null) return null;
    try {
      Object version = source.opt("version");
      // Exactly two keys are allowed, so any extra key rejects the report; version must be an
      // integral 1.
      if (source.length() != 2 || !integer(version) || ((Number) version).longValue() != 1) return null;
      JSONArray files = source.optJSONArray("files");
      if (files == null || files.length() != NAMES.length) return null;
      JSONObject[] ordered = new JSONObject[NAMES.length];
      for (int i = 0; i < files.length(); i++) {
        JSONObject file = files.optJSONObject(i);
        // Each entry must have exactly three keys: name, size and sha256.
        if (file == null || file.length() != 3) return null;
        Object name = file.opt("name"), size = file.opt("size"), sha = file.opt("sha256");
        if (!(name instanceof String) || !integer(size) || !(sha instanceof String)) return null;
        long bytes = ((Number) size).longValue();
        String digest = (String) sha;
        // The digest must be exactly 64 lowercase hex characters, the form hex produces; uppercase
        // is rejected.
        if (bytes < 0 || bytes > MAX_BYTES || !digest.matches("[0-9a-f]{64}")) return null;
        int index = -1;
        for (int expected = 0; expected < NAMES.length; expected++) if (NAMES[expected].equals(name)) index = expected;
        // Unknown names and repeated names both reject the report. With three entries and no
        // repeats, every slot gets filled.
        if (index < 0 || ordered[index] != null) return null;
        // Entries are rebuilt from the checked values, so no stray types from the source survive.
        // Example: the order patch_rt.mpq, STARDAT.MPQ, BROODAT.MPQ comes out as STARDAT.MPQ,
        // BROODAT.MPQ, patch_rt.mpq.
        ordered[index] = new JSONObject().put("name", NAMES[index]).put("size", bytes)
            .put("sha256", digest);
      }
      JSONArray canonical = new JSONArray();
      for (JSONObject file : ordered) {
        if (file == null) return null;
        canonical.put(file);
      }
      return new JSONObject().put("version", 1).put("files", canonical);
    } catch (Exception tampered) {
      return null;
    }
  }

  /** Specifically identify a mismatched file, not merely report an aggregate digest difference. */
  static String mismatch(JSONObject left, JSONObject right) {
    // Both reports are put in canonical order first, so position i names the same file on each
    // side.
    JSONObject first = read(left), second = read(right);
    if (first == null || second == null) {
      return "Core game files differ. Compare STARDAT.MPQ, BROODAT.MPQ and patch_rt.mpq "
          + "in diagnostics, or import the same copies on both devices.";
    }
    try {
      JSONArray a = first.getJSONArray("files"), b = second.getJSONArray("files");
      StringBuilder changed = new StringBuilder();
      for (int i = 0; i < NAMES.length; i++) {
        JSONObject one = a.getJSONObject(i), two = b.getJSONObject(i);
        // A file counts as different if its size or its digest differs.
        boolean same = one.getLong("size") == two.getLong("size")
            && one.getString("sha256").equals(two.getString("sha256"));
        if (!same) {
          if (changed.length() != 0) changed.append(", ");
          changed.append(NAMES[i]);
        }
      }
      // All three entries match even though the caller saw a difference, so no file can be named.
      if (changed.length() == 0) {
        return "Core game checksum differs, but the file details could not isolate it. "
            + "Return both devices to the menu and try again, then compare diagnostics.";
      }
      return "Different game files: " + changed + ".\nImport the same copy of each listed file "
          + "on both devices.";
    } catch (org.json.JSONException unexpected) {
      return "Core game files differ. Compare the installed core files in diagnostics.";
    }
  }

  /** Return a deterministic summary of the validated fingerprints. */
  static String format(JSONObject source) {
    // Invalid input gives the fixed unavailable line. Otherwise files follow NAMES order, each
    // shown as its name and size, then the digest on its own line.
    JSONObject snapshot = read(source);
    if (snapshot == null) return "Multiplayer core file fingerprints unavailable.";
    StringBuilder summary = new StringBuilder("Multiplayer core files (SHA-256)\n");
    try {
      JSONArray files = snapshot.getJSONArray("files");
      for (int i = 0; i < NAMES.length; i++) {
        JSONObject file = files.getJSONObject(i);
        summary.append(NAMES[i]).append(": ").append(file.getLong("size")).append(" bytes\n")
            .append(file.getString("sha256")).append('\n');
      }
    } catch (org.json.JSONException unexpected) {
      return "Multiplayer core file fingerprints unavailable.";
    }
    return summary.toString();
  }

  /**
   * Scrub an error message into a bounded user line. CR and CRLF become LF, other control
   * characters and lone surrogates are dropped, supplementary characters are never split, and
   * null or empty input falls back to a generic message.
   */
  static String errorText(String raw) {
    if (raw == null) return "Multiplayer connection failed";
    // The capacity is at most MAX_ERROR, the most the result can hold.
    StringBuilder out = new StringBuilder(Math.min(MAX_ERROR, raw.length()));
    for (int i = 0; i < raw.length();) {
      // codePointAt returns a lone surrogate as its own value, which the range test below drops. A
      // valid pair yields one supplementary code point, which is kept whole.
      int c = raw.codePointAt(i);
      i += Character.charCount(c);
      if (c == '\r') {
        // A CR followed by LF is consumed as one break, so "a\r\nb" and "a\rb" both become "a\nb".
        if (i < raw.length() && raw.charAt(i) == '\n') i++;
        c = '\n';
      }
      // isISOControl also covers tab, so tabs are dropped; LF is the only control character kept.
      if ((c == '\n' || !Character.isISOControl(c))
          && (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE)) {
        // Stops at the first character that would not fit, so a two-unit character at the limit is
        // left out rather than split, and nothing after it is added.
        if (out.length() + Character.charCount(c) > MAX_ERROR) break;
        out.appendCodePoint(c);
      }
    }
    // Trimming strips leading and trailing spaces and line breaks. Text that was only controls or
    // whitespace falls back to the default message.
    String bounded = out.toString().trim();
    return bounded.isEmpty() ? "Multiplayer connection failed" : bounded;
  }
}
