/*
 * Backs up and restores a player profile together with up to six saved-game slots as one ZIP
 * archive. Export writes each slot, then a manifest.json holding the profile JSON, with each
 * save's size and SHA-256. Import unpacks into a work folder, checks the archive against that
 * manifest, and only then swaps the saves folder and profile. A journal in the work folder records
 * the old profile and whether saves existed, so recover() can roll back. Both entry points call
 * recover() first, so a half-finished import is undone before anything else runs.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileBackup151 {
    /**
     * Upper bound in bytes for manifest.json and any JSON read through readJson, which is 1 MiB.
     */
    static final int META_LIMIT = 1_048_576;
    static final int SAVE_LIMIT = 324 * 1_048_576;
    /**
     * Largest total import: six full slots of 339,738,624 bytes each plus one manifest, which
     * gives 2,039,480,320 bytes.
     */
    static final long TOTAL_LIMIT = 6L * SAVE_LIMIT + META_LIMIT;
    /**
     * Reads and replaces the whole stored profile object; recovery writes back exactly what read()
     * returned before the import.
     */
    interface Preferences { JSONObject read() throws Exception; void write(JSONObject value) throws Exception; }
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns a signed byte into 0..255 (for example -1 becomes "ff"), so a
        // SHA-256 digest always gives 64 lowercase hex characters.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }
    /**
     * Streams all of input into output while hashing it, and returns the SHA-256 as hex; neither
     * stream is closed here.
     */
    private static String copy(InputStream input, OutputStream output, long limit) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            // The running total is checked before the chunk is hashed or written, so the chunk
            // that crosses the limit is never written; earlier chunks already are.
            if (total > limit) throw new IOException("Backup file is too large");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        return hex(digest.digest());
    }
    private static byte[] read(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, maximum);
        return output.toByteArray();
    }
    /**
     * Maps index 0..5 to "slot-1.obwsave".."slot-6.obwsave", the same names the import pattern
     * accepts.
     */
    private static String slot(int index) { return "slot-" + (index + 1) + ".obwsave"; }
    /**
     * Rejects any profile that breaks the stored-profile rules; missing keys or wrong JSON types
     * also throw, from the org.json getters.
     */
    static void validateProfiles(JSONObject profile) throws Exception {
        JSONArray profiles = profile.getJSONArray("profiles");
        String selected = profile.getString("profile");
        if (profiles.length() > 32) throw new IOException("Too many Player IDs");
        Set<String> exact = new HashSet<>(), folded = new HashSet<>();
        for (int i = 0; i < profiles.length(); i++) {
            String name = profiles.getString(i);
            // Names must be 1 to 24 characters with no control characters, and unique both exactly
            // and after lowercasing with Locale.ROOT, so "Bob" and "bob" cannot both appear.
            if (name.isEmpty() || name.length() > 24 || Pattern.compile("[\\p{Cntrl}]").matcher(name).find() || !exact.add(name) || !folded.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Invalid Player ID");
        }
        // An empty selection is allowed only when there are no profiles; otherwise the selected
        // name must match one entry exactly.
        boolean selectedExists = selected.isEmpty() && profiles.length() == 0;
        for (int i = 0; i < profiles.length(); i++) selectedExists |= profiles.getString(i).equals(selected);
        if (!selectedExists) throw new IOException("Invalid selected Player ID");
        JSONObject light = profile.getJSONObject("campaign");
        if (light.getInt("version") != 1) throw new IOException("Unsupported campaign progress");
        JSONArray campaignPlayers = light.getJSONArray("players");
        Set<String> playerIds = new HashSet<>(), campaignNames = new HashSet<>();
        // Since counts must match and each campaign name must be a known profile, unique ignoring
        // case, every profile gets exactly one campaign entry.
        if (campaignPlayers.length() != profiles.length()) throw new IOException("Campaign profile mismatch");
        for (int i = 0; i < campaignPlayers.length(); i++) {
            JSONObject player = campaignPlayers.getJSONObject(i);
            String name = player.getString("name");
            String id = player.getString("id");
            // The id must be 36 characters drawn from lowercase hex digits and hyphens, and
            // unique; the collected ids are then passed on to check statistics.
            if (!exact.contains(name) || !campaignNames.add(name.toLowerCase(Locale.ROOT)) || !id.matches("[0-9a-f-]{36}") || !playerIds.add(id)) throw new IOException("Invalid campaign profile");
            JSONArray completed = player.getJSONArray("completed");
            if (completed.length() > 128) throw new IOException("Invalid campaign progress");
            for (int j = 0; j < completed.length(); j++) {
                if (!CampaignCatalog.supported(completed.getString(j))) throw new IOException("Unknown campaign mission");
            }
            if (player.has("unlockAll") && !(player.get("unlockAll") instanceof Boolean)) throw new IOException("Invalid campaign unlock option");
            if (player.has("unlocked")) {
                JSONArray unlocked = player.getJSONArray("unlocked");
                if (unlocked.length() > CampaignCatalog.ALL.length) throw new IOException("Too many unlocked missions");
                Set<String> unlockedMissions = new HashSet<>();
                for (int j = 0; j < unlocked.length(); j++) {
                    String mission = unlocked.getString(j);
                    if (!CampaignCatalog.supported(mission) || !unlockedMissions.add(mission)) throw new IOException("Invalid unlocked campaign mission");
                }
            }
            if (player.has("startedCampaigns")) {
                JSONArray started = player.getJSONArray("startedCampaigns");
                if (started.length() > CampaignProgress.CAMPAIGNS.length) throw new IOException("Too many started campaigns");
                Set<String> namesSeen = new HashSet<>();
                for (int j = 0; j < started.length(); j++) {
                    String campaign = started.getString(j);
                    if (!Arrays.asList(CampaignProgress.CAMPAIGNS).contains(campaign) || !namesSeen.add(campaign)) throw new IOException("Invalid started campaign");
                }
            }
        }
        if (profile.has("statistics")) PlayerStatistics195.validateBackup(profile.getJSONObject("statistics"), playerIds);
    }
    /**
     * Writes the archive to destination; closing the ZipOutputStream also closes destination.
     */
    static void exportArchive(File files, Preferences preferences, OutputStream destination) throws Exception {
        recover(files, preferences);
        JSONObject profile = preferences.read();
        validateProfiles(profile);
        JSONArray entries = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(destination)) {
            // Entries are stored uncompressed.
            zip.setLevel(Deflater.NO_COMPRESSION);
            for (int i = 0; i < 6; i++) {
                File save = new File(new File(files, "saves"), slot(i));
                File emergency = new File(save.getPath() + ".bak");
                // If a slot has a ".bak" file, that file is exported under the plain slot name
                // instead of the main file.
                if (emergency.isFile()) save = emergency;
                if (!save.isFile()) continue;
                // The length check rejects oversized files up front, and the copy limit still caps
                // the bytes read if the file grows while it is being copied.
                if (save.length() > SAVE_LIMIT) throw new IOException("Saved game exceeds backup limit");
                zip.putNextEntry(new ZipEntry("saves/" + slot(i)));
                String digest;
                try (InputStream input = new FileInputStream(save)) { digest = copy(input, zip, SAVE_LIMIT); }
                zip.closeEntry();
                entries.put(new JSONObject().put("name", slot(i)).put("bytes", save.length()).put("sha256", digest));
            }
            // The manifest is built only after all slots are written, so it lists exactly the
            // slots that made it into the archive.
            byte[] manifest = new JSONObject().put("format", "StarDroid-profile").put("version", 1).put("profile", profile).put("saves", entries).toString().getBytes(StandardCharsets.UTF_8);
            if (manifest.length > META_LIMIT) throw new IOException("Profile metadata is too large");
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest);
            zip.closeEntry();
        }
    }
    private static void writeJson(File destination, JSONObject value) throws Exception {
        File temporary = new File(destination.getPath() + ".tmp");
        // The data is synced to disk before the rename, so destination only ever names fully
        // written content.
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(value.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
        move(temporary, destination);
    }
    private static JSONObject readJson(File source) throws Exception {
        try (InputStream input = new FileInputStream(source)) { return new JSONObject(new String(read(input, META_LIMIT), StandardCharsets.UTF_8)); }
    }
    private static void move(File source, File destination) throws IOException {
        // Every rename in this class goes through here, so any failed rename, the journal's
        // included, reports this same message.
        if (!source.renameTo(destination)) throw new IOException("Could not replace saved games");
    }
    /**
     * Deletes a file or folder tree depth-first, because a folder can only be deleted once it is
     * empty; a missing target is a no-op.
     */
    static void remove(File target) throws IOException {
        if (!target.exists()) return;
        // A symbolic link anywhere in the tree stops the cleanup with an error, so nothing beyond
        // the link is deleted.
        if (Files.isSymbolicLink(target.toPath())) throw new IOException("Unexpected link in profile folder");
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("Cannot read profile folder");
            for (File child : children) remove(child);
        }
        if (!target.delete()) throw new IOException("Cannot clean up profile folder");
    }
    // Rolls back an interrupted import using the journal left in the work folder.
    static void recover(File files, Preferences preferences) throws Exception {
        File work = new File(files, "profile-restore151");
        File journal = new File(work, "journal.json");
        // With no journal, the swap never began or already finished, so the work folder is just
        // leftover staging and is removed.
        if (!journal.isFile()) { remove(work); return; }
        JSONObject state = readJson(journal);
        File saves = new File(files, "saves"), previous = new File(work, "previous");
        // If "previous" exists, the old saves were moved aside, so whatever now sits in saves is
        // dropped and the old folder moved back; if "previous" is missing and saves existed
        // before, they were never moved.
        if (previous.exists()) { remove(saves); move(previous, saves); }
        else if (!state.getBoolean("hadSaves")) remove(saves);
        preferences.write(state.getJSONObject("profile"));
        // The journal is deleted before the folder, so if removing the folder fails, the next call
        // sees no journal and only clears it.
        if (!journal.delete()) throw new IOException("Could not finish profile recovery");
        remove(work);
    }
    static void importArchive(File files, Preferences preferences, InputStream source) throws Exception {
        recover(files, preferences);
        File work = new File(files, "profile-restore151");
        File incoming = new File(work, "incoming");
        File journal = new File(work, "journal.json");
        // recover() has just removed the work folder, so a false result here means the folder
        // could not be created fresh.
        if (!incoming.mkdirs()) throw new IOException("Could not prepare profile import");
        try {
            JSONObject manifest = null;
            Map<String, String> saveHashes = new HashMap<>();
            Map<String, Long> saveSizes = new HashMap<>();
            Set<String> seen = new HashSet<>();
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(source)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    String name = entry.getName();
                    // A valid archive holds at most seven distinct files, the manifest and six
                    // slots; directories and repeated names are refused.
                    if (entry.isDirectory() || !seen.add(name) || seen.size() > 7) throw new IOException("Invalid backup contents");
                    if (name.equals("manifest.json")) manifest = new JSONObject(new String(read(zip, META_LIMIT), StandardCharsets.UTF_8));
                    else if (name.matches("saves/slot-[1-6]\\.obwsave")) {
                        // substring(6) strips "saves/", so "saves/slot-3.obwsave" is staged as
                        // incoming/slot-3.obwsave.
                        File destination = new File(incoming, name.substring(6));
                        try (FileOutputStream output = new FileOutputStream(destination)) {
                            saveHashes.put(destination.getName(), copy(zip, output, SAVE_LIMIT));
                            output.getFD().sync();
                        }
                        saveSizes.put(destination.getName(), destination.length());
                        // Only save bytes are counted here; the manifest is bounded separately by
                        // META_LIMIT.
                        if ((total += destination.length()) > TOTAL_LIMIT) throw new IOException("Backup exceeds size limit");
                    } else throw new IOException("Unexpected file in profile backup");
                    zip.closeEntry();
                }
            }
            if (manifest == null || !manifest.getString("format").equals("StarDroid-profile") || manifest.getInt("version") != 1) throw new IOException("This is not a supported StarDroid profile backup");
            JSONObject profile = manifest.getJSONObject("profile");
            validateProfiles(profile);
            JSONArray entries = manifest.getJSONArray("saves");
            Set<String> expected = new HashSet<>();
            // Equal counts plus unique names that are all present means the manifest and the
            // received slots match one to one.
            if (entries.length() != saveHashes.size()) throw new IOException("Backup is incomplete");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String name = entry.getString("name");
                // The name was checked to be in saveHashes, so saveSizes also has it and the Long
                // unboxes without a null.
                if (!expected.add(name) || !saveHashes.containsKey(name) || !saveHashes.get(name).equals(entry.getString("sha256")) || saveSizes.get(name) != entry.getLong("bytes")) throw new IOException("Saved game in backup is damaged");
            }
            File saves = new File(files, "saves"), previous = new File(work, "previous");
            // The journal is written before any saves are moved so recover() can undo a partial swap.
            writeJson(journal, new JSONObject().put("hadSaves", saves.exists()).put("profile", preferences.read()));
            if (saves.exists()) move(saves, previous);
            move(incoming, saves);
            preferences.write(profile);
            // Deleting the journal commits the import; after this point recover() no longer rolls
            // it back.
            if (!journal.delete()) throw new IOException("Could not finish profile import");
            // Failing to remove the leftover work folder is ignored, because the next recover()
            // clears it when no journal exists.
            try { remove(work); } catch (IOException ignored) {}
        } catch (Exception error) {
            // Any failure rolls back through recover(): before the journal exists this only
            // deletes staging, and after it the old saves and profile come back.
            try { recover(files, preferences); } catch (Exception recovery) { error.addSuppressed(recovery); }
            throw error;
        }
    }
}
