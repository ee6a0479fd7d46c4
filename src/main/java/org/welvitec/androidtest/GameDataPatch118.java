/*
 * Classifies the game-data patch archive in a base directory into a State and, when it is
 * recognized, a version label. inspectArchive checks the file's attributes and size, hashes it,
 * and looks the hash up in PatchCatalog119. If the hash is unmatched, a Probe decodes the archive,
 * the file is re-hashed and its attributes re-read to prove it did not change, and the decoded
 * record layout is validated with coreLength before hashes of the decoded data are looked up.
 * Result.value and label turn the outcome into localized text, and every failure ends in a Result
 * rather than an exception.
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

final class GameDataPatch118 {
    static final String KNOWN_1161 = "0cdf6b90bb4aecdbada88fed031933c7650ef54493d0a4b9fa25bf0ccdde5dcc";
    static final String REFERENCE_1161 = "7cd5f830ee0d97d2039885b71ad6bf84b10faba0a53cb8c6b7d565591f4615dc";
    /**
     * 512 MiB ceiling, enforced both on the size from the attributes and on the bytes actually
     * streamed in fileHash.
     */
    static final long MAX_BYTES = 512L * 1024L * 1024L;

    /**
     * The default probe passes the absolute path to the native reader; a LinkageError, such as a
     * missing native library, is rethrown as IOException so inspectArchive reports UNAVAILABLE
     * instead of crashing.
     */
    private static final Probe NATIVE_PROBE = file -> {
        try {
            return NativeBridge.patchData119(file.getAbsolutePath());
        } catch (LinkageError e) {
            throw new IOException("Patch reader unavailable", e);
        }
    };

    enum State { KNOWN,UNKNOWN,MISSING,UNAVAILABLE,CHANGED,INVALID,TEST_DATA }

    interface Probe {
        byte[] read(File file) throws IOException;
    }

    /**
     * sha256 is empty when no hash was computed or when it was dropped; version and contentMatch
     * are set only for KNOWN results.
     */
    static final class Result {
        final State state;
        final String sha256;
        final String version;
        final boolean contentMatch;

        Result(State state,String sha256) { this(state,sha256,"",false); }
        Result(State state,String sha256,String version,boolean contentMatch) {
            this.state=state; this.sha256=sha256; this.version=version; this.contentMatch=contentMatch;
        }
        /**
         * UNKNOWN has no case of its own and falls to the default text. KNOWN with contentMatch
         * appends the " (data match)" suffix that label later splits off again.
         */
        String value() {
            switch (state) {
                case KNOWN:return version+(contentMatch?" (data match)":"");
                case MISSING:return "No patch file";
                case UNAVAILABLE:return "Unavailable";
                case CHANGED:return "Files changed; reopen options";
                case INVALID:return "Invalid or unsupported patch";
                case TEST_DATA:return "Developer test data — import StarCraft game files";
                default:return "Unrecognized or modified patch";
            }
        }
    }

    /**
     * A value ending in " (data match)" is localized in two pieces, e.g. "V (data match)" becomes
     * text("V") + " " + text("(data match)"), so the suffix has its own translation; any other
     * value is localized whole.
     */
    static String label(String value) {
        String localized=value.endsWith(" (data match)")
            ?PortText.text(value.substring(0,value.length()-" (data match)".length()))
                +" "+PortText.text("(data match)")
            :PortText.text(value);
        return PortText.text("Game-data patch")+": "+localized;
    }

    static String label(Result result) { return label(result.value()); }

    /**
     * A null base directory gives UNAVAILABLE; otherwise patch_rt.mpq inside it is inspected.
     */
    static Result inspect(File baseDirectory) {
        if (baseDirectory==null) return new Result(State.UNAVAILABLE,"");
        return inspectArchive(new File(baseDirectory,"patch_rt.mpq"));
    }

    /**
     * The file counts as untouched only if it is still a regular file with the same size,
     * modification time and file key as at the first read; Objects.equals lets both keys be null
     * on file systems that provide none.
     */
    private static boolean unchanged(BasicFileAttributes first,BasicFileAttributes second) {
        return second.isRegularFile()
            && second.size()==first.size()
            && second.lastModifiedTime().equals(first.lastModifiedTime())
            && Objects.equals(second.fileKey(),first.fileKey());
    }

    /**
     * Masking with 0xff keeps negative bytes positive before the shift: byte 0xAB becomes 171,
     * whose high nibble 10 maps to 'a' and low nibble 11 to 'b', giving lowercase hex.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result=new StringBuilder(bytes.length*2);
        for (byte value:bytes) {
            result.append("0123456789abcdef".charAt((value & 0xff)>>>4));
            result.append("0123456789abcdef".charAt(value & 15));
        }
        return result.toString();
    }

    // Length of the magic header plus the fixed list of (name, payload) records, or -1 if malformed.
    private static int coreLength(byte[] data) {
        // The decoded data must start with these eight bytes, followed by exactly one record per
        // name, in this order.
        final byte[] magic=new byte[]{'S','D','P','1','1','9',0,1};
        final String[] names=new String[]{"arr/units.dat","arr/weapons.dat","arr/flingy.dat",
            "arr/sprites.dat","arr/images.dat","arr/orders.dat","arr/techdata.dat",
            "arr/upgrades.dat","arr/sfxdata.dat","arr/portdata.dat","arr/mapdata.dat",
            "scripts/iscript.bin","scripts/aiscript.bin","scripts/bwscript.bin"};
        // Null, shorter than the header, or over 16 MiB is rejected before any parsing.
        if (data==null||data.length<8||data.length>16*1024*1024) return -1;
        for (int index=0;index<8;index++) if (data[index]!=magic[index]) return -1;
        int offset=8;
        // Each record is a 4-byte little-endian name length, the name bytes, a 4-byte payload
        // length and the payload. For example, the first record starts at offset 8; its length 13
        // moves offset to 12, the name to 25 and the payload length to 29, and a 100-byte payload
        // ends the record at 129.
        for (String expected:names) {
            // Comparing against data.length-4 instead of offset+4 keeps the bound check from
            // overflowing.
            if (offset>data.length-4||u32(data,offset)!=expected.length()) return -1;
            offset+=4;
            // Ensures the name and the following payload-length field both fit before either is
            // read.
            if (offset>data.length-expected.length()-4) return -1;
            for (int index=0;index<expected.length();index++) {
                if (data[offset+index]!=(byte)expected.charAt(index)) return -1;
            }
            offset+=expected.length();
            long payload=u32(data,offset);
            offset+=4;
            // 0xffffffff marks a record without payload
            if (payload==0xffffffffL) continue;
            // Each payload is capped at 2 MiB and must fit in the remaining bytes, so the int cast
            // below cannot overflow.
            if (payload>2_097_152||payload>data.length-offset) return -1;
            offset+=(int)payload;
        }
        // Bytes after the last record are allowed; the returned offset marks the prefix that
        // inspectArchive hashes as the core.
        return offset;
    }

    /**
     * Unsigned little-endian read widened to long, so four 0xff bytes give 0xffffffffL rather than
     * -1; the caller must ensure four bytes remain.
     */
    private static long u32(byte[] data,int offset) {
        return ((long)data[offset]&255)
            |(((long)data[offset+1]&255)<<8)
            |(((long)data[offset+2]&255)<<16)
            |(((long)data[offset+3]&255)<<24);
    }

    /**
     * Streams the file in 64 KiB chunks. Passing MAX_BYTES or an interrupt aborts with
     * IOException, and a total different from expectedSize (the file grew or shrank since its
     * attributes were read) returns null.
     */
    private static String fileHash(File file,long expectedSize)
        throws IOException, NoSuchAlgorithmException {
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        byte[] buffer=new byte[65536];
        long total=0;
        try (FileInputStream input=new FileInputStream(file)) {
            int count;
            while ((count=input.read(buffer))!=-1) {
                total+=count;
                if (total>MAX_BYTES||Thread.currentThread().isInterrupted()) {
                    throw new IOException("Patch inspection cancelled or exceeds limit");
                }
                digest.update(buffer,0,count);
            }
        }
        if (total!=expectedSize) return null;
        return hex(digest.digest());
    }

    static Result inspectArchive(File file) {
        return inspectArchive(file,NATIVE_PROBE);
    }

    /**
     * Taking the Probe as a parameter lets a reader other than the native one decode the archive.
     */
    static Result inspectArchive(File file,Probe probe) {
        if (file==null||Thread.currentThread().isInterrupted()) return new Result(State.UNAVAILABLE,"");
        try {
            if (!file.exists()) return new Result(State.MISSING,"");
            BasicFileAttributes attributesBefore=Files.readAttributes(file.toPath(),
                BasicFileAttributes.class);
            if (!attributesBefore.isRegularFile()) return new Result(State.UNAVAILABLE,"");
            // Files under 32 bytes or over MAX_BYTES are INVALID without being read.
            if (attributesBefore.size()<32||attributesBefore.size()>MAX_BYTES) {
                return new Result(State.INVALID,"");
            }
            // Attributes are compared only after hashing, so a write during hashing is reported as
            // CHANGED instead of yielding a wrong hash.
            String sha256=fileHash(file,attributesBefore.size());
            if (sha256==null||!unchanged(attributesBefore,
                Files.readAttributes(file.toPath(),BasicFileAttributes.class))) {
                return new Result(State.CHANGED,"");
            }
            // Test-fixture hashes are checked before the catalog so they always report TEST_DATA.
            if (GameImportSource1910.isTestFixtureHash(sha256)) {
                return new Result(State.TEST_DATA,sha256);
            }
            // An exact archive match ends here without decoding, with contentMatch false.
            String archiveVersion=PatchCatalog119.archiveVersion(sha256);
            if (archiveVersion!=null) {
                return new Result(State.KNOWN,sha256,archiveVersion,false);
            }
            // Decoding is reached only for hashes missing from the catalog; a null return later
            // makes coreLength fail, which gives INVALID.
            byte[] decoded=probe.read(file);
            if (Thread.currentThread().isInterrupted()) return new Result(State.UNAVAILABLE,"");
            // The probe reads the file on its own, so the file is hashed and its attributes
            // compared again; any difference means the decoded bytes may not come from the file
            // that was hashed.
            if (!sha256.equals(fileHash(file,attributesBefore.size()))
                || !unchanged(attributesBefore,
                    Files.readAttributes(file.toPath(),BasicFileAttributes.class))) {
                return new Result(State.CHANGED,"");
            }
            int coreLength=coreLength(decoded);
            if (coreLength<0) return new Result(State.INVALID,sha256);
            // The full decoded data is looked up first; only on a miss is the core prefix up to
            // coreLength hashed and looked up, so trailing bytes may differ and still give a
            // data-level match.
            String coreHash=hex(MessageDigest.getInstance("SHA-256").digest(decoded));
            String version=PatchCatalog119.detailVersion(coreHash);
            if (version==null) {
                MessageDigest core=MessageDigest.getInstance("SHA-256");
                core.update(decoded,0,coreLength);
                version=PatchCatalog119.dataVersion(hex(core.digest()));
            }
            return version==null?new Result(State.UNKNOWN,sha256):
                new Result(State.KNOWN,sha256,version,true);
        } catch (IOException | SecurityException | NoSuchAlgorithmException e) {
            return new Result(State.UNAVAILABLE,"");
        }
    }
}
