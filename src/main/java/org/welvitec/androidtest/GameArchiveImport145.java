/*
 * Decides how an imported archive is handled. It chooses size limits from the file name, filters
 * candidate files, and detects whether an unpacked image is a remastered data layout. For a
 * remastered image, source wraps its entries for RemasteredPack.stageArchive.
 */
package org.welvitec.androidtest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GameArchiveImport145 {
    /**
     * The values are 32 GiB, 32 GiB, 4 GiB and 100,000, in the order ArchiveImports.Limits takes
     * them.
     */
    static final ArchiveImports.Limits
        LIMITS=new ArchiveImports.Limits(32L<<30,32L<<30,4L<<30,100_000);

    private GameArchiveImport145() {}

    static ArchiveImports.Limits limits(String name) {
        String lower=name.toLowerCase(Locale.ROOT);
        // MPQ files and names such as "install.exe" or "install (2).exe" get the GameContentImport
        // limits. Every other name gets LIMITS.
        return lower.endsWith(".mpq")||lower.matches("install(?:\\s*\\([0-9]+\\))?\\.exe")?
            GameContentImport.LIMITS:LIMITS;
    }
    static boolean accept(String name,long size) throws IOException {
        // The GameContentImport check is made first with size 0 and then with the real size, and
        // both must pass.
        return RemasteredPack.archiveCandidate(name,size)||
            (GameContentImport.accept(name,0)&&GameContentImport.accept(name,size)); }
    static boolean remastered(ArchiveImports.Prepared image) throws IOException {
        // check runs before anything else and may throw IOException. A non-archive image is never
        // treated as remastered.
        GameImportSource1910.check(image,null);
        if (!image.archive) return false;
        boolean root=false,content=false;
        for (ArchiveImports.Entry entry:image.files) {
            String path=RemasteredPack.safePath(entry.name);
            // Any single marker path returns true at once, whatever the rest of the archive holds.
            if (path.equals(".build.info") || path.endsWith("/.build.info") ||
                path.matches("(?:.*/)?(?:hd2/anim/(?:(?:carbot|presale)/)?)?main_[0-9]{3}\\.anim") ||
                path.matches("(?:.*/)?data/(?:config|indices)/.+") ||
                path.matches("(?:.*/)?data/data/(?:data\\.[0-9]+|[^/]+\\.idx)")) return true;
            if (path.startsWith("data/")||path.contains("/data/")) root=true;
            content|=GameContentImport.accept(path,0);
        }
        // Without a marker, the image counts as remastered only if some entry lies under a data/
        // directory and no entry is accepted as game content. An empty archive gives false.
        return root&&!content;
    }
    static RemasteredPack.Source source(ArchiveImports.Prepared image) {
        // The entry list is captured now, and the returned source stages those files only when it
        // is invoked.
        List<RemasteredPack.ArchiveFile> files=new ArrayList<>();
        for (ArchiveImports.Entry entry:image.files)
            files.add(new RemasteredPack.ArchiveFile(entry.name,entry.file,entry.size));
        return (output,pipe)->RemasteredPack.stageArchive(files,null,output,pipe);
    }
}
