/*
 * Walks a folder granted through the Storage Access Framework and decides what to import from it.
 * The result is either exactly one installation folder, recognized by a .build.info file next to a
 * Data directory, or else the loose files that GameContentImport accepts. select creates a
 * single-use walker, runs collect from the tree root, and turns the state it fills (installations,
 * files, missingBuildInfo) into a Selection or a descriptive IOException. children lists one
 * directory level, while the shared entries count and visited set bound the whole walk.
 */
package org.welvitec.androidtest;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GameFolderDocuments199 {
    /**
     * Holds either an installation with an empty file list, or a null installation with the
     * collected files.
     */
    static final class Selection {
        final RemasteredPack.Source installation;
        final List<ArchiveImports.FolderSource> files;
        Selection(RemasteredPack.Source installation,List<ArchiveImports.FolderSource> files) {
            this.installation=installation; this.files=files;
        }
    }

    private static final String[] COLUMNS=new String[]{
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE
    };

    private final ContentResolver resolver;
    private final Uri tree;
    private final ArchiveImports.Progress progress;
    /**
     * Number of documents listed so far across all directories; children caps it at 100000.
     */
    private int entries;
    /**
     * Set when a Data folder looks like an installation but its .build.info document could not be
     * located.
     */
    private boolean missingBuildInfo;
    /**
     * Handed unchanged to RemasteredDocuments.source for each installation found.
     */
    private File privateView;
    /**
     * Document ids already walked; a repeated id means a cycle and is rejected.
     */
    private final Set<String> visited=new HashSet<>();
    private final List<RemasteredPack.Source> installations=new ArrayList<>();
    private final List<ArchiveImports.FolderSource> files=new ArrayList<>();

    private GameFolderDocuments199(ContentResolver resolver,Uri tree,
        ArchiveImports.Progress progress) {
        this.resolver=resolver; this.tree=tree; this.progress=progress;
    }

    static Selection select(ContentResolver resolver,Uri tree,
        ArchiveImports.Progress progress) throws IOException {
        return select(resolver,tree,progress,null);
    }

    static Selection select(ContentResolver resolver,Uri tree,
        ArchiveImports.Progress progress,File privateView) throws IOException {
        GameFolderDocuments199 importer=new GameFolderDocuments199(resolver,tree,progress);
        importer.privateView=privateView;
        importer.collect(DocumentsContract.getTreeDocumentId(tree),"",0,null);
        // Loose files are checked even when an installation was found.
        GameImportSource1910.checkSources(importer.files,progress);
        // An installation wins over loose files, and more than one is an error; the installation's
        // Selection carries an empty file list.
        if (importer.installations.size()>1) {
            throw new IOException("More than one StarCraft installation was found. "
                +"Select one installation folder.");
        }
        if (!importer.installations.isEmpty()) {
            return new Selection(importer.installations.get(0),new ArrayList<>());
        }
        // Reached only when no installation was found, so a hidden .build.info is reported before
        // the generic "no files" message.
        if (importer.missingBuildInfo) {
            throw new IOException("Found StarCraft Data, but the file provider did not expose .build.info. "
                +"Select the installation folder containing both, or import a ZIP containing Data and .build.info.");
        }
        if (importer.files.isEmpty()) {
            throw new IOException("No supported game files were found. Select the StarCraft folder containing "
                +"Data and .build.info, or the folder containing your MPQ files. If you selected Data, go back one folder.");
        }
        return new Selection(null,importer.files);
    }

    private void collect(String documentId,String prefix,int depth,
        List<Entry> knownChildren) throws IOException {
        // A depth beyond 16 or an id seen before aborts the whole walk, which stops provider
        // cycles and runaway nesting.
        if (depth>16||!visited.add(documentId))
            throw new IOException("Invalid installation folder structure.");
        ArchiveImports.check(progress,"Checking StarCraft folder…",entries,0);
        // knownChildren lets the Data listing already read by the parent call be reused instead of
        // querying it a second time.
        List<Entry> foundChildren=knownChildren!=null?knownChildren:children(documentId);
        Entry buildInfo=null; Entry data=null;
        for (Entry child:foundChildren) {
            // Names are matched without regard to case; if several children match, the last one
            // wins.
            if (!child.directory&&child.name.equalsIgnoreCase(".build.info")) buildInfo=child;
            if (child.directory&&child.name.equalsIgnoreCase("Data")) data=child;
        }
        List<Entry> dataChildren=null;
        // Without .build.info, Data counts as an installation if it has a data or darch
        // subdirectory as well as a config subdirectory.
        if (buildInfo==null&&data!=null) {
            dataChildren=children(data.id); boolean files=false, config=false;
            for (Entry child:dataChildren) {
                if (!child.directory) continue;
                files|=child.name.equalsIgnoreCase("data") || child.name.equalsIgnoreCase("darch");
                config|=child.name.equalsIgnoreCase("config");
            }
            // Data looks like an installation, but the provider hid .build.info
            if (files&&config) {
                String buildInfoId=externalBuildInfoId(documentId);
                if (buildInfoId!=null) {
                    installations.add(RemasteredDocuments.source(resolver,tree,
                        documentId,buildInfoId,privateView));
                } else missingBuildInfo=true;
                // Returns in both cases, so a folder that looks like an installation is never
                // scanned for loose files.
                return;
            }
        }
        if (buildInfo!=null&&data!=null) {
            installations.add(RemasteredDocuments.source(resolver,tree,
                documentId,buildInfo.id,privateView));
            return;
        }
        // Neither shape matched, so every subdirectory is walked with the prefix extended, and
        // files are kept if GameContentImport.accept allows their slash-separated relative path.
        for (Entry child:foundChildren) {
            String path=prefix+child.name;
            if (child.directory) {
                collect(child.id,path+"/",depth+1,child==data?dataChildren:null);
            } else if (GameContentImport.accept(path,0)) {
                // Each source captures its path and document id and opens a stream only when open
                // is called; if the grant was revoked by then, the SecurityException surfaces as
                // IOException.
                files.add(new ArchiveImports.FolderSource() {
                    public String name() { return path; }
                    public long size() { return child.size; }
                    public InputStream open() throws IOException {
                        try {
                            return resolver.openInputStream(DocumentsContract
                                .buildDocumentUriUsingTree(tree,child.id));
                        } catch (SecurityException e) {
                            throw new IOException("Folder access was lost. Select the StarCraft folder again.",e);
                        }
                    }
                });
                // Checked right after each addition, so the walk stops as soon as the count
                // exceeds maxEntries.
                if (files.size()>GameContentImport.LIMITS.maxEntries)
                    throw new IOException("The selected folder contains too many game files. Select a smaller folder.");
            }
        }
    }

    // Guesses the .build.info document id from the external storage path-style id.
    private String externalBuildInfoId(String selectedId) {
        // Handles only the external-storage provider, whose ids are treated here as "volume:path";
        // an id with no ':' after at least one character gives null.
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())
            ||selectedId.indexOf(':')<1) return null;
        // Appends "/" unless the id already ends in ':' or '/', e.g. "primary:Games/X" becomes
        // "primary:Games/X/.build.info" and "primary:" becomes "primary:.build.info".
        String id=selectedId+(selectedId.endsWith(":")?"":selectedId.endsWith("/")?"":"/")
            +".build.info";
        Uri document=DocumentsContract.buildDocumentUriUsingTree(tree,id);
        try (Cursor found=resolver.query(document,COLUMNS,null,null,null)) {
            // The guess is kept only if the provider returns a row whose id equals it exactly,
            // whose name is .build.info in any case, and which is not a directory; otherwise, or
            // if the query is rejected, the result is null.
            return found!=null&&found.moveToNext()&&id.equals(found.getString(0))
                &&".build.info".equalsIgnoreCase(found.getString(1))
                &&!DocumentsContract.Document.MIME_TYPE_DIR.equals(found.getString(2))
                ?id:null;
        } catch (IllegalArgumentException | SecurityException ignored) { return null; }
    }

    private List<Entry> children(String parentId) throws IOException {
        ArrayList<Entry> output=new ArrayList<>();
        Set<String> names=new HashSet<>();
        Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,parentId);
        try (Cursor cursor=resolver.query(children,COLUMNS,null,null,null)) {
            if (cursor==null) throw new IOException("Cannot read selected folder.");
            while (cursor.moveToNext()) {
                ArchiveImports.check(progress,"Checking StarCraft folder…",entries,0);
                Entry entry=new Entry();
                entry.id=cursor.getString(0); entry.name=cursor.getString(1);
                // A null id or name, or a name containing either slash, is rejected, so a name can
                // never add path levels when it is joined into a relative path.
                if (entry.id==null||entry.name==null||entry.name.indexOf('/')>=0
                    ||entry.name.indexOf('\\')>=0)
                    throw new IOException("Invalid file name in selected folder.");
                // Duplicates are detected after RemasteredPack.safePath, so distinct names that
                // map to the same safe path are rejected as well as exact repeats.
                if (!names.add(RemasteredPack.safePath(entry.name)))
                    throw new IOException("Duplicate installation files.");
                entry.directory=DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2));
                // A missing, zero or negative size is stored as -1.
                entry.size=cursor.isNull(3)?-1:cursor.getLong(3);
                if (entry.size<=0) entry.size=-1;
                // The counter spans the whole walk, not one directory.
                if (++entries>100000)
                    throw new IOException("The selected folder contains too many files.");
                output.add(entry);
            }
        } catch (SecurityException e) {
            throw new IOException("Folder access was lost. Select the StarCraft folder again.",e);
        }
        return output;
    }

    /**
     * Plain holder for one listed document; size is -1 when unknown.
     */
    private static final class Entry {
        String id,name; boolean directory; long size;
    }
}
