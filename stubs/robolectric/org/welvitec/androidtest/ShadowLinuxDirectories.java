/*
 * Stand-in for a device's file system calls where Robolectric's own ShadowLinux falls short:
 * opening a directory and syncing it (GameDataStorage makes a moved folder's entries durable that
 * way). ShadowLinux opens through RandomAccessFile, which can't open a directory, and leaves fsync
 * out. Here a directory's descriptor stands for its path, and fsync forces that directory, or a
 * file's descriptor, to disk through Java; all else stays with ShadowLinux.
 */
package org.welvitec.androidtest;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 30)
public class ShadowLinuxDirectories extends ShadowLinux {
    private static final Map<FileDescriptor, Path> directories = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation @Override protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        FileDescriptor descriptor = new FileDescriptor();
        directories.put(descriptor, new File(path).toPath());
        return descriptor;
    }

    @Implementation protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        Path directory = directories.get(descriptor);
        try {
            if (directory == null) descriptor.sync();
            else try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
                channel.force(true);
            }
        } catch (IOException e) {
            throw new ErrnoException("fsync", OsConstants.EIO);
        }
    }
}
