/*
 * Packages selected entries of an MPQ archive into a ZIP bundle without unpacking them.
 * exportEntries, reached through the public export methods, locates the archive header and
 * decrypts the hash and block tables with keys from hash and CRYPT. It resolves each requested
 * name through find and copies each referenced block's packed bytes verbatim. The ZIP also carries
 * the still-encrypted header and tables and a JSON manifest. expansionArchive reuses the same
 * header scan and lookup to classify an archive.
 */
package org.welvitec.androidtest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MissionBundle {
    public static final String MISSION = "campaign\\terran\\terran01\\staredit\\scenario.chk";
    /**
     * Cap on the summed packed size of one non-cinematic import; cinematic imports use 768 MiB
     * instead.
     */
    private static final long LIMIT = 128L*1024*1024;
    /**
     * Built once at class load; hash and decrypt both index into it.
     */
    private static final int[] CRYPT = makeCrypt();
    /**
     * Receives status text: exportEntries calls it once before reading the tables and once per
     * copied block.
     */
    public interface Progress { void update(String message); }
    /**
     * files counts distinct blocks copied, packedBytes sums their packed sizes once per block, and
     * missing lists requested names with no hash slot, in request order.
     */
    public static final class Result { public int files; public long packedBytes; public final List<String> missing=new ArrayList<>(); }

    /**
     * optional is true for empty interface, story or cinematic imports and for empty music
     * imports, and false when the selected mission is absent or a mission import finds nothing.
     */
    static final class MissingContent extends IOException { final boolean optional; MissingContent(String message,boolean optional){super(message);this.optional=optional;} }

    private MissionBundle() {}

    /**
     * Fills five 256-word rows, one per hash type, with indices outermost and types innermost, so
     * each pair of seed steps lands at index+type*256.
     */
    private static int[] makeCrypt(){
        final int[] table=new int[0x500]; long seed=0x00100001;
        for(int index=0;index<256;index++) for(int hashType=0;hashType<5;hashType++){
            seed=(seed*125+3)%0x2AAAAB;
            int first=(int)seed&0xFFFF;
            seed=(seed*125+3)%0x2AAAAB;
            int second=(int)seed&0xFFFF;
            table[index+hashType*256]=(first<<16)|second;
        }
        return table;
    }

    private static int hash(String value,int type){
        // Slashes become backslashes and letters are uppercased below, so "a/b" and "A\\B" hash
        // the same.
        final byte[] bytes = value.replace('/','\\').getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int seed1=0x7FED7FED, seed2=0xEEEEEEEE;
        for(byte raw:bytes){
            int ch=raw&0xFF;
            // Only ASCII lowercase is folded, so ch stays below 256 and inside one row.
            if(ch>='a'&&ch<='z') ch-=32;
            // type selects the row: 0 gives the starting slot, 1 and 2 the two check values stored
            // per slot, 3 the table keys.
            seed1=CRYPT[(type<<8)+ch]^(seed1+seed2);
            seed2=ch+seed1+seed2+(seed2<<5)+3;
        }
        return seed1;
    }

    private static byte[] decrypt(byte[] source,int key){
        final ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        final ByteBuffer output = ByteBuffer.allocate(source.length).order(ByteOrder.LITTLE_ENDIAN);
        int seed=(int)0xEEEEEEEEL;
        // Only whole 4-byte words are processed; the tables passed here are multiples of 16 bytes.
        while(input.remaining()>=4){
            // Uses the fifth row, offset 0x400, indexed by the key's low byte.
            seed+=CRYPT[0x400+(key&0xFF)];
            final int plain=input.getInt()^(key+seed);
            output.putInt(plain);
            key=((~key<<21)+0x11111111)|(key>>>11);
            // Feeds each decrypted word back into the seed, so words must be decrypted in order
            // from the start.
            seed=plain+seed+(seed<<5)+3;
        }
        return output.array();
    }

    private static byte[] read(FileChannel source,long position,int length,long size)throws IOException{
        // Comparing against size-length avoids overflowing position+length; with size 100 and
        // length 32, positions 0 to 68 pass.
        if(position<0||length<0||position>size-length) throw new IOException("Archive contains an invalid file offset.");
        final byte[] data=new byte[length]; final ByteBuffer buffer=ByteBuffer.wrap(data); source.position(position);
        while(buffer.hasRemaining()) if(source.read(buffer)<=0) throw new IOException("Cannot read the archive. Select the local file in Internal storage.");
        return data;
    }
    /**
     * Widened to long so values such as 0xFFFFFFFF compare as positive.
     */
    private static long u32(byte[] data,int offset){return ByteBuffer.wrap(data,offset,4).order(ByteOrder.LITTLE_ENDIAN).getInt()&0xFFFFFFFFL;}
    private static int u16(byte[] data,int offset){return (data[offset]&0xFF)|((data[offset+1]&0xFF)<<8);}

    /**
     * Returns a hash-table slot or -1. hashCount must be a power of two, as both callers check,
     * because hashCount-1 is used as a wrap mask; 1024 slots give mask 1023.
     */
    private static int find(byte[] hashes,int hashCount,String name){
        final long first=hash(name,1)&0xFFFFFFFFL, second=hash(name,2)&0xFFFFFFFFL; int fallback=-1,exact=-1;
        int slot=hash(name,0)&(hashCount-1);
        for(int i=0;i<hashCount;i++,slot=(slot+1)&(hashCount-1)){
            // Slots are 16 bytes: check values at 0 and 4, a 16-bit field at 8, a byte at 10, the
            // block index at 12. Block 0xFFFFFFFF ends the probe, so the name counts as absent.
            int o=slot*16; long block=u32(hashes,o+12); if(block==0xFFFFFFFFL) break;
            // Slots with block 0xFFFFFFFE, other check values or a nonzero byte at 10 are skipped
            // without ending the probe.
            if(block==0xFFFFFFFEL||u32(hashes,o)!=first||u32(hashes,o+4)!=second||(hashes[o+10]&255)!=0) continue;
            // A match with 1033 at offset 8 returns at once; otherwise the last match with 0 wins,
            // else the first match of any value.
            if(u16(hashes,o+8)==1033) return slot;
            else if(u16(hashes,o+8)==0)exact=slot; if(fallback<0)fallback=slot;
        } return exact>=0?exact:fallback;
    }

    private static void put(ZipOutputStream zip,String name,byte[] data)throws IOException{zip.putNextEntry(new ZipEntry(name));zip.write(data);zip.closeEntry();}
    private static String quote(String value){
        final StringBuilder output=new StringBuilder("\"");
        for(final char ch:value.toCharArray()){
            if(ch=='"'||ch=='\\') output.append('\\').append(ch);
            else if(ch<0x20) output.append(String.format(Locale.ROOT,"\\u%04x",(int)ch));
            else output.append(ch);
        }
        return output.append('"').toString();
    }

    /**
     * The mission must be in the hash table or MissingContent is thrown before anything is
     * written.
     */
    public static Result export(FileChannel source,List<String> names,String mission,OutputStream output,Progress progress)throws IOException{
        return exportEntries(source,names,mission,output,progress,"mission");
    }

    // Probes the hash table for the first expansion mission to tell expansion archives from original ones.
    static boolean expansionArchive(FileChannel source)throws IOException{
        final long size=source.size();
        // A file under 32 bytes makes limit negative, so the loop is skipped and the exception
        // below is thrown.
        long limit=Math.min(size-32,4L*1024*1024);
        for(long base=0;base<=limit;base+=512){
            final byte[] header=read(source,base,32,size);
            // The first word is the same signature exportEntries checks byte by byte, read
            // little-endian.
            if(u32(header,0)!=0x1A51504DL||u32(header,4)!=32||u16(header,12)!=0) continue;
            final long hashCount=u32(header,24);
            if(hashCount<1||hashCount>0x80000||(hashCount&(hashCount-1))!=0) continue;
            final int count=(int)hashCount;
            // At most 0x80000 slots, so count*16 fits in an int.
            final byte[] hashes=decrypt(read(source,base+u32(header,16),count*16,size),hash("(hash table)",3));
            // The expansion path is checked first, so an archive holding both names counts as
            // expansion; one holding neither lets the scan move to the next 512-byte offset.
            if(find(hashes,count,"campaign\\expprotoss\\protoss01\\staredit\\scenario.chk")>=0) return true;
            if(find(hashes,count,MISSION)>=0) return false;
        }
        throw new IOException("Choose StarDat.mpq, BrooDat.mpq, Patch_rt.mpq, StarCraft.mpq or BroodWar.mpq from the classic installation.");
    }

    public static Result exportMusic(FileChannel source,List<String> names,OutputStream output,Progress progress)throws IOException{
        return exportEntries(source,names,null,output,progress,"music");
    }

    // Interface entries larger than 1 MiB packed or decoded are rejected.
    public static Result exportInterface(FileChannel source,List<String> names,OutputStream output,Progress progress)throws IOException{
        return exportEntries(source,names,null,output,progress,"interface");
    }

    /**
     * cinematic raises the per-entry cap to 128 MiB and the total to 768 MiB.
     */
    public static Result exportStory(FileChannel source,List<String> names,OutputStream output,Progress progress,boolean cinematic)throws IOException{
        return exportEntries(source,names,null,output,progress,cinematic?"cinematic":"story");
    }

    private static Result exportEntries(FileChannel c,List<String> requested,String mission,OutputStream dest,Progress progress,String type)throws IOException{
        final boolean music=type.equals("music"), interfaceData=type.equals("interface"), cinematic=type.equals("cinematic");
        final boolean story=type.equals("story")||cinematic;
        // Null or non-campaign paths fall back to "terran01" for the manifest.
        final String mapPrefix=mission!=null&&mission.startsWith("campaign\\")?CampaignCatalog.missionForPath(mission):"terran01";
        long size=c.size(); if(size<32) throw new IOException("This is not a readable local MPQ file.");
        long base=-1; byte[] header=null;
        // Takes the first 512-aligned offset within 4 MiB that starts with the signature, then
        // rereads the whole 32-byte header there.
        for(long probe=0;probe<=Math.min(size-32,4*1024*1024);probe+=512){byte[] sig=read(c,probe,4,size);if(sig[0]=='M'&&sig[1]=='P'&&sig[2]=='Q'&&sig[3]==0x1A){base=probe;header=read(c,base,32,size);break;}}
        if(base<0) throw new IOException("No classic MPQ archive found. Choose StarCraft.mpq.");
        if(u16(header,12)!=0||u32(header,4)!=32) throw new IOException("Use the classic StarCraft MPQ, not Remastered data.");
        final long hashCountValue=u32(header,24), blockCountValue=u32(header,28);
        // Both counts are capped at 0x80000 so the table byte sizes below fit in an int; only the
        // hash count needs to be a power of two.
        if(hashCountValue<1||hashCountValue>0x80000||(hashCountValue&(hashCountValue-1))!=0||blockCountValue<1||blockCountValue>0x80000) throw new IOException("Invalid or unsupported MPQ file table.");
        progress.update(interfaceData?"Reading original interface…":music?"Reading the music index…":"Reading the campaign index…");
        // Table offsets are relative to base, since the archive may start after leading data.
        final long hashOffset=base+u32(header,16),blockOffset=base+u32(header,20);
        // The encrypted tables are kept for the ZIP; only the decrypted copies are used for
        // lookups.
        final int hashCount=(int)hashCountValue; byte[] hashEnc=read(c,hashOffset,hashCount*16,size),blockEnc=read(c,blockOffset,(int)blockCountValue*16,size);
        byte[] hashes=decrypt(hashEnc,hash("(hash table)",3)),blocks=decrypt(blockEnc,hash("(block table)",3));
        if(mission!=null&&find(hashes,hashCount,mission)<0) throw new MissingContent("The selected mission was not found. Choose the matching StarCraft.mpq or BroodWar.mpq campaign archive.",false);
        final Result result=new Result(); final Map<Integer,Entry> wanted=new LinkedHashMap<>();
        // Names sharing a block share one Entry: the first name is kept and later slots are
        // appended, so each block is copied and counted once. LinkedHashMap keeps first-seen order
        // for the ZIP and manifest.
        for(String name:requested){int slot=find(hashes,hashCount,name);if(slot<0){result.missing.add(name);continue;}long block=u32(hashes,slot*16+12);if(block>=blockCountValue) throw new IOException("Invalid campaign entry.");int index=(int)block,bo=index*16;Entry entry=wanted.get(index);if(entry==null){entry=new Entry();entry.name=name;entry.block=index;entry.slots.add(slot);entry.offset=u32(blocks,bo);entry.packed=u32(blocks,bo+4);entry.size=u32(blocks,bo+8);entry.flags=u32(blocks,bo+12);
            if(interfaceData&&(entry.packed>1024L*1024||entry.size>1024L*1024)) throw new IOException("Oversized interface entry: "+name+" (packed="+entry.packed+", decoded="+entry.size+"; limit="+(1024L*1024)+" bytes).");
            // The total is checked per new block: with non-cinematic blocks of 60, 60 and 10 MiB
            // the third fails, as 130 MiB exceeds 128 MiB.
            if((entry.flags&0x80000000L)==0||entry.packed>(cinematic?128L*1048576:64L*1048576)||base+entry.offset>size-entry.packed) throw new IOException("Invalid or oversized campaign entry.");result.packedBytes+=entry.packed;if(result.packedBytes>(cinematic?768L*1048576:LIMIT)) throw new IOException("Content import exceeds the size limit.");wanted.put(index,entry);}else entry.slots.add(slot);}
        // Interface and story modes are tested before the general check so they get their own
        // messages.
        result.files=wanted.size(); if(interfaceData&&result.files==0) throw new MissingContent("No original interface files found. Select the large StarCraft.mpq or the original Install.exe.",true);
        if(story&&result.files==0) throw new MissingContent("No original story/movie content found. Choose the large StarCraft.mpq.",true);
        if(result.files==0) throw new MissingContent("No music tracks found. Select the large StarCraft.mpq or BroodWar.mpq, not StarDat.mpq.",mission==null);
        // archiveSize is the header word at 8; sourceSize is the whole file length.
        final StringBuilder metadata=new StringBuilder("{\n  \"format\":\"welvitec-").append(type).append("-bundle-v1\",\n  ").append(music||interfaceData||story?"":"\"mission\":\""+mapPrefix+"\",\n  ").append("\"archiveSize\":").append(u32(header,8)).append(",\n  \"sourceSize\":").append(size).append(",\n  \"entries\":[\n");
        // Blocks are copied packed, in 64 KiB chunks, to blocks/<index>.bin; the position is reset
        // per entry because reading moves it. hashSlots relies on List.toString giving "[3, 17]",
        // also a valid JSON array.
        try(ZipOutputStream zip=new ZipOutputStream(dest)){put(zip,"header.bin",header);put(zip,"hash-table.bin",hashEnc);put(zip,"block-table.bin",blockEnc);byte[] buffer=new byte[65536];int done=0;for(Entry entry:wanted.values()){progress.update((interfaceData?"Importing original interface: ":music?"Importing music: ":"Importing campaign: ")+(++done)+" / "+result.files);zip.putNextEntry(new ZipEntry("blocks/"+entry.block+".bin"));c.position(base+entry.offset);long left=entry.packed;while(left>0){int read=c.read(ByteBuffer.wrap(buffer,0,(int)Math.min(buffer.length,left)));if(read<=0)throw new IOException("Archive read stopped unexpectedly.");zip.write(buffer,0,read);left-=read;}zip.closeEntry();if(done>1)metadata.append(",\n");metadata.append("    {\"name\":").append(quote(entry.name)).append(",\"block\":").append(entry.block).append(",\"offset\":").append(entry.offset).append(",\"packedSize\":").append(entry.packed).append(",\"size\":").append(entry.size).append(",\"flags\":").append(entry.flags).append(",\"hashSlots\":").append(entry.slots.toString()).append('}');}
            metadata.append("\n  ],\n  \"missing\":["); for(int index=0;index<result.missing.size();index++){if(index>0)metadata.append(',');metadata.append(quote(result.missing.get(index)));} metadata.append("]\n}\n");
            // Written after the copy loop, which builds the entry list; closing the ZIP stream
            // afterwards also closes dest.
            put(zip,"manifest.json",metadata.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            put(zip,"README.txt",(interfaceData?"Original interface fonts and campaign artwork for local StarDroid use. No game imagery or fonts are bundled with the application.\n":music?"Local music for StarDroid. Original compressed entries retained; only one track is decoded at a time.\n":"StarDroid local campaign bundle.\nOnly the selected mission entries and MPQ metadata are included.\nImport this ZIP using the StarDroid home screen.\nNo upload of the full StarCraft archive is needed.\nDeveloper: reconstruct with scripts/rebuild_mission_mpq.py from the app source.\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));}
        return result;
    }

    /**
     * offset, packed, size and flags are the four block-table words in order; slots lists every
     * hash slot pointing at this block.
     */
    private static final class Entry{String name;int block;long offset,packed,size,flags;final List<Integer> slots=new ArrayList<>();}
}
