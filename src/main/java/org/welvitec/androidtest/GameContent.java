/*
 * Imports campaign content from an open archive channel into the output directory. Each catalog
 * map whose expansion flag matches brood has its file list resolved through Names, is exported to
 * one shared temporary file, and is then copied into out. After the maps, interface files are
 * imported for the non-brood edition only, followed by music, mission openings and cinematics,
 * each passing through the same temporary file. With allowMissing false, failures are gathered
 * into a "Needs attention" list. With allowMissing true, optional content that is missing becomes
 * a note and any other failure aborts the import. The result is a readable summary string.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/** Imports the campaign maps, interface files, music and story media from a StarCraft archive. */
final class GameContent {
    /**
     * Supplies the archive file names for one mission id; install treats the first name in the
     * list as the main map file.
     */
    interface Names {
        List<String> forMission(String mission) throws IOException;
    }

    /**
     * Uses the lenient mode, so per-item failures are reported in the returned summary instead of
     * being thrown.
     */
    static String install(FileChannel archive, File out, boolean brood, Names names,
            MissionBundle.Progress progress) throws IOException {
        return install(archive, out, brood, names, progress, false);
    }

    static String install(FileChannel archive, File out, boolean brood, Names names,
            MissionBundle.Progress progress, boolean allowMissing) throws IOException {
        // Each step reopens this file with a FileOutputStream, which truncates it, so steps must
        // run one after another and never share data through it.
        File tmp = new File(out, "content-import.tmp");
        List<String> skipped = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        int imported = 0;
        try {
            for (Object[] map : CampaignCatalog.ALL) {
                // Element 0 of each catalog row holds the numeric map id used by every
                // CampaignCatalog lookup below.
                int id = (Integer) map[0];
                if (CampaignCatalog.expansion(id) != brood) continue;
                String mission = CampaignCatalog.id(id);
                try {
                    // An empty list makes files.get(0) throw; the catch below handles that like
                    // any other per-map failure.
                    List<String> files = names.forMission(mission);
                    // The sink is closed before the file is read back, so the whole bundle is on
                    // disk when the copy starts.
                    try (FileOutputStream sink = new FileOutputStream(tmp)) {
                        MissionBundle.export(archive, files, files.get(0), sink,
                                message -> progress.update(CampaignCatalog.title(id) + " · " + message));
                    }
                    try (FileInputStream source = new FileInputStream(tmp)) {
                        CampaignData.copy(source, new File(out, CampaignData.filename(mission)));
                    }
                    imported++;
                } catch (Exception e) {
                    // In this loop any MissingContent counts as absent, whether flagged optional
                    // or not, whereas later steps accept only optional ones.
                    if (allowMissing && e instanceof MissionBundle.MissingContent) {
                        notes.add("Not present in this archive: " + CampaignCatalog.title(id) + ".");
                    } else if (allowMissing) {
                        throw failure(CampaignCatalog.title(id), e);
                    } else {
                        skipped.add(CampaignCatalog.title(id) + ": " + e.getMessage());
                    }
                }
            }
            // Zero maps aborts even in lenient mode, before any interface, music or story work
            // starts.
            if (imported == 0) {
                throw new IOException("No campaign maps found. Choose the large "
                        + (brood ? "BroodWar.mpq" : "StarCraft.mpq") + " archive.");
            }
            if (!brood) {
                try {
                    InterfaceData.importArchive(archive, out, progress);
                    // A successful import can still lack the campaign palette; that case is
                    // reported rather than thrown.
                    if (!InterfaceData.hasCampaignPalette(new File(out, "StarDroid-Interface.zip"))) {
                        String message = "Campaign artwork is unavailable in this archive.";
                        if (allowMissing) notes.add(message);
                        else skipped.add(message);
                    }
                } catch (Exception interfaces) {
                    // PreserveExisting carries its own message, which is used directly as the
                    // note.
                    if (allowMissing && interfaces instanceof InterfaceData.PreserveExisting) {
                        notes.add(interfaces.getMessage());
                    } else if (allowMissing && optionalMissing(interfaces)) {
                        notes.add("Interface files are not present in this archive; existing files were kept.");
                    } else if (allowMissing) throw failure("Interface", interfaces);
                    else skipped.add("Interface: " + interfaces.getMessage());
                }
            }
            // These flags only choose the summary wording; whether a step was skipped is already
            // recorded in notes.
            boolean musicSkipped = false;
            boolean storySkipped = false;
            boolean cinematicsSkipped = false;
            try {
                try (FileOutputStream music = new FileOutputStream(tmp)) {
                    MissionBundle.exportMusic(archive, MusicData.names(), music, progress);
                }
                // Music, openings and cinematics are written to edition-specific zip names, so
                // importing one edition does not overwrite the other's files.
                MusicData.install(tmp, new File(out, brood ? "StarDroid-Music-BroodWar.zip"
                        : "StarDroid-Music.zip"));
            } catch (Exception music) {
                if (allowMissing && optionalMissing(music)) {
                    musicSkipped = true;
                    notes.add("Music is not present in this archive; existing files were kept.");
                }
                else if (allowMissing) throw failure("Music", music);
                else skipped.add("Music: " + music.getMessage());
            }
            try {
                try (FileOutputStream story = new FileOutputStream(tmp)) {
                    // The final boolean selects mission openings (false) or full cinematics
                    // (true), both when choosing names and when exporting and installing.
                    MissionBundle.exportStory(archive, StoryData.names(false), story, progress,
                            false);
                }
                StoryData.install(tmp, new File(out, brood
                        ? "StarDroid-Story-BroodWar.zip" : "StarDroid-Story.zip"), false);
            } catch (Exception openings) {
                if (allowMissing && optionalMissing(openings)) {
                    storySkipped = true;
                    notes.add("Mission openings are not present in this archive; existing files were kept.");
                } else if (allowMissing) {
                    throw failure("Mission openings", openings);
                }
                else skipped.add("Mission openings: " + openings.getMessage());
            }
            try {
                try (FileOutputStream cinematics = new FileOutputStream(tmp)) {
                    MissionBundle.exportStory(archive, StoryData.names(true), cinematics, progress,
                            true);
                }
                StoryData.install(tmp, new File(out, brood
                        ? "StarDroid-Cinematics-BroodWar.zip"
                        : "StarDroid-Cinematics.zip"), true);
            } catch (Exception movie) {
                if (allowMissing && optionalMissing(movie)) {
                    cinematicsSkipped = true;
                    notes.add("Movies are not present in this archive; existing files were kept.");
                }
                else if (allowMissing) throw failure("Movies", movie);
                else skipped.add("Movies: " + movie.getMessage());
            }
            if (allowMissing && !skipped.isEmpty()) throw new IOException(String.join("\n", skipped));
            boolean optionalsSkipped = musicSkipped || storySkipped || cinematicsSkipped;
            StringBuilder result = new StringBuilder()
                    .append(brood ? "Brood War" : "StarCraft")
                    .append(": ").append(imported)
                    .append(" maps imported.");
            // For example, 3 maps with music absent in lenient mode gives ": 3 maps imported.
            // Unavailable optional files were left unchanged." followed by the music note, while
            // any skipped entry replaces that sentence with the "Needs attention" list.
            result.append(skipped.isEmpty() ? optionalsSkipped
                    ? " Unavailable optional files were left unchanged."
                    : " Music, mission openings and cinematics included."
                    : "\nNeeds attention:\n" + String.join("\n", skipped));
            if (!notes.isEmpty()) result.append("\n").append(String.join("\n", notes));
            return result.toString();
        } finally {
            // Runs on success and on every thrown failure; the boolean result of delete is
            // ignored.
            tmp.delete();
        }
    }

    private static boolean optionalMissing(Exception exception) {
        // Only a MissingContent marked optional qualifies; any other exception type returns false.
        return exception instanceof MissionBundle.MissingContent
                && ((MissionBundle.MissingContent) exception).optional;
    }

    private static IOException failure(String label, Exception exception) {
        // An UncheckedIOException is unwrapped to its IOException cause, which drops the label;
        // any other exception is wrapped with the label prefixed and kept as the cause.
        if (exception instanceof UncheckedIOException) {
            return ((UncheckedIOException) exception).getCause();
        }
        return new IOException(label + ": " + exception.getMessage(), exception);
    }
}
