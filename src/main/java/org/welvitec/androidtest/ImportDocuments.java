/*
 * Turns a document-picker result into an ordered list of distinct URIs, wraps each one as an
 * ArchiveImports.Source that looks up its display name lazily and opens a stream on demand, and
 * takes persisted read grants for an import. acquire skips URIs that already hold a persisted read
 * grant, so Grants.close releases only the grants this class took and leaves earlier ones in
 * place.
 */
package org.welvitec.androidtest;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** SAF selection helpers that never request broad filesystem access. */
final class ImportDocuments {
    /**
     * Multi-select results carry their URIs in ClipData, so the single getData URI is used only
     * when ClipData yielded none. The LinkedHashSet keeps pick order and drops repeated URIs.
     */
    static List<Uri> selected(Intent data) {
        Set<Uri> result = new LinkedHashSet<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                Uri value = clip.getItemAt(i).getUri(); if (value != null) result.add(value);
            }
            if (result.isEmpty() && data.getData() != null) result.add(data.getData());
        }
        return new ArrayList<>(result);
    }

    static List<ArchiveImports.Source> sources(ContentResolver resolver, List<Uri> uris) {
        List<ArchiveImports.Source> result = new ArrayList<>();
        for (Uri uri : uris) result.add(new ArchiveImports.Source() {
            private String name;
            @Override public String name() {
                // The first call caches the name, including the fallback, so later calls never
                // query the resolver again.
                if (name != null) return name;
                try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (RuntimeException ignored) { }
                // A null cursor, an empty result, a query failure or an empty name all end in this
                // fallback.
                if (name == null || name.isEmpty()) name = "Selected file";
                return name;
            }
            @Override public java.io.InputStream open() throws IOException {
                // A lost grant is rethrown as IOException, so callers that already handle read
                // errors can show its message.
                try { return resolver.openInputStream(uri); }
                catch (SecurityException e) { throw new IOException("File access was lost. Select the files again.", e); }
            }
        });
        return result;
    }

    /** Persisted read grants taken for an import; close() releases the ones taken here. */
    static final class Grants implements AutoCloseable {
        private final ContentResolver resolver; private final List<Uri> acquired; private boolean closed;
        Grants(ContentResolver resolver, List<Uri> acquired) { this.resolver = resolver; this.acquired = acquired; }
        @Override public synchronized void close() {
            // The closed flag and synchronized keep repeated or concurrent closes from releasing a
            // grant twice.
            if (closed) return; closed = true;
            for (Uri uri : acquired) try {
                resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException ignored) { }
        }
    }

    static Grants acquire(ContentResolver resolver, List<Uri> uris) {
        Set<Uri> existing = new HashSet<>();
        try { for (UriPermission permission : resolver.getPersistedUriPermissions())
            if (permission.isReadPermission()) existing.add(permission.getUri()); }
        catch (RuntimeException ignored) { return new Grants(resolver, new ArrayList<Uri>()); }
        List<Uri> acquired = new ArrayList<>();
        for (Uri uri : new LinkedHashSet<>(uris)) {
            if (existing.contains(uri)) continue;
            try {
                // If taking a grant fails, the URI is not recorded, so close never releases a
                // grant that was not taken here.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                acquired.add(uri); existing.add(uri);
            } catch (RuntimeException ignored) { }
        }
        return new Grants(resolver, acquired);
    }
    private ImportDocuments() { }
}
