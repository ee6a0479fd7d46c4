/*
 * Reads ums/manifest.json from the assets and rejects it if it is over 64 KiB, is not version 1,
 * or lists more than 32 maps. Each listed asset then goes to NativeMaps.installBundled together
 * with its expected sha256 and byte count. A filename must match a character whitelist and be
 * unique before its asset is opened. Any JSON error in the loop, including a missing key, is
 * rethrown as IOException, so callers handle one failure type.
 */
package org.welvitec.androidtest;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Installs the maps listed in the bundled ums asset manifest. */
final class BundledUmsMaps {
    static void install(AssetManager assets, File mapsDirectory, File visibleApkDirectory) throws IOException {
        byte[] manifestBytes;
        try (InputStream manifest = assets.open("ums/manifest.json")) {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = manifest.read(buffer)) != -1) {
                // The size is checked before writing, so the buffer never exceeds 64 KiB, and a
                // manifest of exactly 65536 bytes passes.
                if (collected.size() + count > 64 * 1024) {
                    throw new IOException("Bundled map manifest is too large.");
                }
                collected.write(buffer, 0, count);
            }
            manifestBytes = collected.toByteArray();
        }
        try {
            JSONObject descriptor = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
            if (descriptor.getInt("version") != 1) {
                throw new IOException("Unsupported bundled map manifest.");
            }
            JSONArray maps = descriptor.getJSONArray("maps");
            if (maps.length() > 32) {
                throw new IOException("Too many bundled maps.");
            }
            HashSet<String> names = new HashSet<>();
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                String filename = map.getString("filename");
                // The whitelist admits no slash or backslash. names.add returns false for a
                // repeated name, which is rejected in the same way.
                if (!filename.matches("[A-Za-z0-9_. -]+") || !names.add(filename)) {
                    throw new IOException("Invalid bundled map filename.");
                }
                // Each asset stream is closed after its install call, even when that call throws.
                try (InputStream input = assets.open("ums/" + filename)) {
                    NativeMaps.installBundled(input, filename, map.getString("sha256"), map.getLong("bytes"),
                            mapsDirectory, visibleApkDirectory);
                }
            }
        } catch (JSONException error) {
            throw new IOException("Invalid bundled map manifest.", error);
        }
    }
}
