/*
 * Chooses and checks where imported game data lives, and makes completed moves durable on disk.
 * root reads the chosen directory from shared preferences and falls back to internal app storage.
 * cards lists removable external volumes that can be used instead, and available accepts a root
 * only if it canonically matches one of these. syncImportedDirectories fsyncs the imported
 * directory trees and their parent directories after files were moved into them.
 */
package org.welvitec.androidtest;

import android.content.Context;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class GameDataStorage {
    static final String PREFS = "game-data-storage";
    static final String KEY = "root";

    /**
     * An empty or absent preference means the internal files directory.
     */
    static File root(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        return value.isEmpty() ? context.getFilesDir() : new File(value);
    }

    /**
     * Only writable, mounted, removable app-specific external directories qualify; each yields its
     * canonical game-data subfolder, which need not exist yet. A volume that throws while being
     * checked is skipped.
     */
    static List<File> cards(Context context) {
        ArrayList<File> output = new ArrayList<>();
        for (File directory : context.getExternalFilesDirs(null)) {
            try {
                if (directory != null && directory.isDirectory() && directory.canWrite()
                    && Environment.isExternalStorageRemovable(directory)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory))) {
                    output.add(new File(directory, "game-data").getCanonicalFile());
                }
            } catch (Exception ignored) {}
        }
        return output;
    }

    static boolean available(Context context) {
        return available(context, root(context));
    }

    /**
     * Paths are compared in canonical form, so a symlinked or relative path to the same directory
     * still matches; any failure, including one inside cards, returns false.
     */
    static boolean available(Context context, File candidate) {
        try {
            return candidate.getCanonicalFile().equals(
                context.getFilesDir().getCanonicalFile()) || cards(context).contains(
                    candidate.getCanonicalFile());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Syncs from the bottom up: imported directory trees first, then the current sprite pack and
     * its legacy directory if one exists, then destination and its parent. This way, new entries
     * reach disk in every directory that received them. A destination that cannot be listed
     * throws.
     */
    static void syncImportedDirectories(File destination) throws IOException {
        File[] children=destination.listFiles();
        if (children==null) throw new IOException("Game data storage is unavailable.");
        for (File validationChild:children) {
            if (ImportedDataMove.imported(validationChild.getName())
                &&validationChild.isDirectory()) syncDirectoryTree(validationChild);
        }
        File legacyDestination=GraphicsStorage207.destination(destination);
        File sprites=Hd2SpritePack.current(legacyDestination);
        if (sprites!=null) {
            syncDirectoryTree(sprites);
            syncDirectory(legacyDestination);
        }
        syncDirectory(destination);
        if (destination.getParentFile()!=null) syncDirectory(destination.getParentFile());
    }

    /**
     * Post-order, so children are synced before their parent; a symbolic link anywhere in the tree
     * aborts with IOException instead of being followed.
     */
    private static void syncDirectoryTree(File directory) throws IOException {
        File[] children=directory.listFiles();
        if (children==null) throw new IOException("Game data storage is unavailable.");
        for (File child:children) {
            if (Files.isSymbolicLink(child.toPath()))
                throw new IOException("Invalid game data destination.");
            if (child.isDirectory()) syncDirectoryTree(child);
        }
        syncDirectory(directory);
    }

    /**
     * fsync on a read-only descriptor of the directory flushes its entries; close failures are
     * ignored so they never replace the fsync outcome.
     */
    private static void syncDirectory(File directory) throws IOException {
        if (!directory.isDirectory())
            throw new IOException("Cannot finish game data move.");
        FileDescriptor descriptor=null;
        try {
            descriptor=Os.open(directory.getPath(),OsConstants.O_RDONLY,0);
            Os.fsync(descriptor);
        } catch (ErrnoException e) {
            throw new IOException("Cannot finish game data move.",e);
        } finally {
            if (descriptor!=null) try {Os.close(descriptor);} catch (ErrnoException ignored) {}
        }
    }

    /**
     * Uses plain File.equals rather than canonical paths, so only a root stored in the same path
     * form as getFilesDir counts as internal.
     */
    static boolean internal(Context context) { return root(context).equals(context.getFilesDir()); }
}
