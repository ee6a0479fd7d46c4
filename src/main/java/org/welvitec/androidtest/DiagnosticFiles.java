/*
 * Builds one report line per file: its name with MISSING, or its size and lowercase SHA-256 hex,
 * or a note that it changed or could not be hashed.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

/** Diagnostic file fingerprints; no paths or raw file bytes. */
final class DiagnosticFiles {
  static String describe(File file) {
    StringBuilder out = new StringBuilder();
    if (!file.isFile()) return file.getName() + ": MISSING\n";
    // Size and modification time are read before hashing and checked again after, so a file
    // changed mid-read yields a "changed" line instead of a digest.
    long size = file.length(), before = file.lastModified();
    try (FileInputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1 << 16];
      for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
      if (file.length() != size || file.lastModified() != before) {
        return file.getName() + ": changed during report; regenerate after importing\n";
      }
      for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return file.getName() + ": " + size + " bytes; SHA-256=" + out + "\n";
    } catch (Exception e) {
      return file.getName() + ": " + size + " bytes; fingerprint unavailable: "
          + e.getClass().getSimpleName() + "\n";
    }
  }
}
