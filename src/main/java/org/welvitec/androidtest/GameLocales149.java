/*
 * Works out which of thirteen fixed languages to use for game text and for media (campaign maps,
 * voices, story scripts, movies, captions), based on what a game directory and an optional
 * imported generation directory hold. The inspect methods build an immutable Selection from
 * LocaleAvailability150 capability data and cache it in memory under a directory-listing identity
 * string. Without a generation directory, they also cache it in a gzip index on disk, keyed by a
 * file-stat stamp. configure must run before the lookups (mediaFiles, campaignSource,
 * installedText, captionLocales), because they read the volatile statics it sets; clear resets
 * them.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameLocales149 {
    private GameLocales149() {}
    static final String MEDIA_PREFERENCE="media-language149";
    /**
     * CODES and TAGS are parallel arrays, so index i of one matches index i of the other, for
     * example "pt-BR" and "ptbr" at index 8. CODES order is also the canonical order used by
     * ordered, choose and the on-disk Classic index, so reordering it invalidates existing index
     * files.
     */
    private static final String[] CODES={"en","ru","de","es","es-MX","fr","it","pl","pt-BR","zh","zh-TW","ko","ja"};
    private static final String[] TAGS={"enus","ruru","dede","eses","esmx","frfr","itit","plpl","ptbr","zhcn","zhtw","kokr","jajp"};
    /**
     * textCodes always offers these codes for text, whatever the capabilities say. readClassic
     * marks them as appText. textLocales returns no overlay tags for a builtin code that has no
     * imported text.
     */
    private static final String[] BUILTIN={"en","ru","de","es","fr","zh","zh-TW","ko","ja"};
    /**
     * Set only by configure and cleared only by clear. The static accessors fall back to
     * GameLanguage or PortText while it is null. These statics are written without a lock, and
     * each read sees the latest volatile write.
     */
    private static volatile Selection active;
    private static volatile String textChoice="auto";
    private static volatile String mediaChoice="auto";
    private static volatile String campaignLanguage="en";
    /**
     * Indices into {stardat, broodat, patch_rt} whose core language equals the resolved text
     * language, highest index first; computed by configure.
     */
    private static volatile int[] captionSlots=new int[0];
    /**
     * Maps a lowercased, control-stripped English menu label to its localized caption. configure
     * replaces the whole map rather than mutating it.
     */
    private static volatile Map<String,String> importedText=Collections.emptyMap();
    /**
     * Caches digests under the key "path:length:mtime". removeEldestEntry caps the map at 100
     * entries and evicts by insertion order, because the map is not in access order. Every access
     * synchronizes on the map itself.
     */
    private static final Map<String,String> hashes=new LinkedHashMap<String,String>(){
        @Override protected boolean removeEldestEntry(Map.Entry<String,String>e){return size()>100;}
    };
    /**
     * The last Selection built and the identity string it was built for. Both are read and written
     * only under the class lock, so they always change as a pair.
     */
    private static Selection inspected;
    private static String inspectedIdentity;

    /**
     * Trims the input, turns underscores into hyphens and lowercases it, then matches it exactly
     * against CODES or TAGS. Anything else is parsed as a language tag and mapped by language,
     * script and region. Null or unknown input gives "", and "auto" passes through. Traces:
     * "zh_HK" gives zh with country HK, so "zh-TW"; "es-AR" gives "es-MX"; "es-ES" gives "es";
     * "pt-PT" gives "pt-BR"; "fr-CA" gives "fr".
     */
    static String code(String v){
        if(v==null)return "";
        String input=v.trim().replace('_','-').toLowerCase(Locale.ROOT);
        if(input.equals("auto"))return "auto";
        for(int i=0;i<CODES.length;i++)if(input.equals(CODES[i].toLowerCase(Locale.ROOT))||input.equals(TAGS[i]))return CODES[i];
        Locale locale=Locale.forLanguageTag(input);
        String lang=locale.getLanguage(),country=locale.getCountry(),script=locale.getScript();
        // Script wins over region, so "zh-Hant-CN" gives "zh-TW" and "zh-Hans-TW" gives "zh".
        // Chinese with no script and no TW, HK or MO region falls back to simplified.
        if(lang.equals("zh"))return script.equalsIgnoreCase("Hant")?"zh-TW":script.equalsIgnoreCase("Hans")?"zh":Arrays.asList("TW","HK","MO").contains(country)?"zh-TW":"zh";
        if(lang.equals("es"))return Arrays.asList("419","MX","US","AR","BO","CL","CO","CR","CU","DO","EC","SV","GT","HN","NI","PA","PY","PE","PR","UY","VE","BZ").contains(country)?"es-MX":"es";
        if(lang.equals("pt"))return "pt-BR";
        for(String code:CODES)if(code.equals(lang))return code;
        return "";
    }
    /**
     * Normalizes first, so "zh_TW", "zh-tw" and "zhtw" all give "zhtw". "auto" and unknown input
     * give "".
     */
    static String tag(String code){code=code(code);for(int i=0;i<CODES.length;i++)if(CODES[i].equals(code))return TAGS[i];return "";}
    /**
     * Anything not listed, including "en", "auto" and "", falls through to "English".
     */
    static String languageName(String code){
        switch(code(code)){case "ru":return "Русский";case "de":return "Deutsch";case "fr":return "Français";case "es":return "Español";case "es-MX":return "Español (Latinoamérica)";case "it":return "Italiano";case "pl":return "Polski";case "pt-BR":return "Português (Brasil)";case "ja":return "日本語";case "ko":return "한국어";case "zh":return "简体中文";case "zh-TW":return "繁體中文";default:return "English";}
    }
    /**
     * Returns a clone, so callers cannot reorder the canonical CODES array.
     */
    static String[] allCodes150(){return CODES.clone();}
    /**
     * Compares exactly, with no normalization: "es" is builtin but "ES" or "eses" is not.
     */
    static boolean builtin150(String code){return Arrays.asList(BUILTIN).contains(code);}
    /**
     * Keeps CODES order and silently drops any value that is not a known code.
     */
    private static String[] ordered(Set<String>values){ArrayList<String>out=new ArrayList<>();for(String code:CODES)if(values.contains(code))out.add(code);return out.toArray(new String[0]);}
    /**
     * Fallback order: the wanted code, then its Spanish counterpart, then "en", then the first
     * available code in CODES order, and finally "en" even when it is absent. Example: wanted "es"
     * with {"es-MX","fr"} gives "es-MX"; wanted "it" with {"fr","ja"} gives "fr".
     */
    private static String choose(String wanted,Set<String>available){if(available.contains(wanted))return wanted;String cousin=spanishAlternative(wanted);if(available.contains(cousin))return cousin;if(available.contains("en"))return "en";for(String code:CODES)if(available.contains(code))return code;return "en";}
    /**
     * Returns "" for every non-Spanish code. Callers rely on "" never being a member of the
     * available sets.
     */
    private static String spanishAlternative(String code){return "es".equals(code)?"es-MX":"es-MX".equals(code)?"es":"";}
    /**
     * Returns tags, not codes, in the order wanted, cousin, English. The LinkedHashSet removes
     * duplicates, so wanted "en" yields just ["enus"], and an unavailable wanted code is skipped.
     */
    private static String[] chain(String code,Set<String>available){LinkedHashSet<String>out=new LinkedHashSet<>();if(available.contains(code))out.add(tag(code));String cousin=spanishAlternative(code);if(available.contains(cousin))out.add(tag(cousin));if(available.contains("en"))out.add("enus");return out.toArray(new String[0]);}
    /**
     * Callers treat a null result as an absent file and skip it.
     */
    private static File regular(File root,String path){return LocaleAvailability150.file(root,path);}

    /**
     * Probes the unscaled, sd/ and hd2/ variants in that order. For example, tag "enus" with
     * "rez/rc3.json" tries locales/enus/assets/rez/rc3.json, then .../assets/sd/rez/rc3.json, then
     * .../assets/hd2/rez/rc3.json, and returns only those that resolve.
     */
    static List<File> localizedAssets(File generation,String tag,String path){
        ArrayList<File> out=new ArrayList<>(3);
        for(String source:new String[]{"", "sd/", "hd2/"}){
            File candidate=regular(generation,"locales/"+tag+"/assets/"+source+path);
            if(candidate!=null)out.add(candidate);
        }
        return out;
    }

    private static boolean corePresent(File game){
        if(game==null)return false;
        File[] files=new File(game,"mpq").listFiles();
        if(files==null)return false;
        for(File file:files)if(file.isFile()&&file.length()>=32&&file.getName().equalsIgnoreCase("stardat.mpq"))return true;
        return false;
    }

    /**
     * Builds a change-detection string from the two paths, plus the mtime of game, game/mpq and
     * generation/locales, plus name:length:mtime of each of their children. It also adds the
     * manifest's length and mtime, which are both 0 when the file is absent. Adding, removing or
     * touching any listed file changes the string, which makes inspect rebuild.
     */
    private static String identity(File game,File generation){
        long t0=LaunchTiming205.begin("Language cache","List installation identity");
        StringBuilder out=new StringBuilder().append(game).append('|').append(generation);
        for(File root:new File[]{game,game==null?null:new File(game,"mpq"),generation==null?null:new File(generation,"locales")})if(root!=null){
            out.append('|').append(root.lastModified());
            File[] files=root.listFiles();
            if(files==null)continue;
            // listFiles order is unspecified, so sorting by name keeps the string stable for an
            // unchanged directory.
            Arrays.sort(files,Comparator.comparing(File::getName));
            for(File file:files)out.append('|').append(file.getName()).append(':').append(file.length()).append(':').append(file.lastModified());
        }
        if(generation!=null){
            File manifest=new File(generation,"locale-info149.json");
            out.append('|').append(manifest.length()).append(':').append(manifest.lastModified());
        }
        LaunchTiming205.end("Language cache","List installation identity",t0);
        return out.toString();
    }

    /**
     * The fast path compares identities under the lock. On a miss it builds the Selection outside
     * the lock, so two threads may both inspect. It then checks again under the lock and returns
     * any Selection another thread stored for the same identity meanwhile, so both callers share
     * one instance.
     */
    static Selection inspect(File game,File generation){
        String identity=identity(game,generation);
        Selection cached;
        synchronized(GameLocales149.class){
            cached=identity.equals(inspectedIdentity)?inspected:null;
        }
        if(cached!=null){
            LaunchTiming205.count("Language cache","In-memory selection hits",1);
            return cached;
        }
        Selection inspection=inspect150(game,generation,false);
        synchronized(GameLocales149.class){
            if(identity.equals(inspectedIdentity)&&inspected!=null)return inspected;
            inspected=inspection;
            inspectedIdentity=identity;
            return inspection;
        }
    }
    /**
     * Overloads that default to no cache directory, no cache validation and a non-menu inspection.
     */
    private static Selection inspect150(File game,File generation,boolean fresh){return inspect150(game,generation,fresh,null,false);}    
    private static Selection inspect150(File game,File generation,boolean fresh,File cache,boolean validateCache){return inspect150(game,generation,fresh,cache,validateCache,false);}
/**
 * Without a generation directory this takes the cached Classic path. Otherwise it always runs a
 * fresh inspection in menu mode and overwrites the in-memory cache without comparing identities.
 */
static Selection inspectForMenu210(File game,File generation,File cache){
        if(generation==null)return inspectFresh150(game,null,cache);
        String identity=identity(game,generation);
        Selection selection=inspect150(game,generation,true,cache,false,true);
        synchronized(GameLocales149.class){
            inspected=selection;
            inspectedIdentity=identity;
        }
        return selection;
    }
    /**
     * Reads the base text and campaign languages from the game directory, then the imported
     * preferences, then the per-language capabilities. LocaleAvailability150.inspect fills the
     * loose map, which becomes the Selection's core voice map.
     */
    private static Selection inspect150(File game,File generation,boolean fresh,File cache,boolean validateCache,boolean menu){
        long t0=LaunchTiming205.begin("Language inventory","Identify base text and campaign languages");
        String base=LocaleAvailability150.baseLanguage(game);
        String campaignBase=LocaleAvailability150.baseContentLanguage(game);
        LaunchTiming205.end("Language inventory","Identify base text and campaign languages",t0);

        long t1=LaunchTiming205.begin("Language inventory","Read imported locale preferences");
        File manifest=regular(generation,"locale-info149.json");
        String preferredText="",preferredAudio="";
        // The manifest is read only when it is at most 1 MiB and declares schema 149. Any read or
        // parse failure leaves both preferences at "", and resolution then falls back to the base
        // languages.
        if(manifest!=null&&manifest.length()<=1048576)try{
            JSONObject json=new JSONObject(new String(java.nio.file.Files.readAllBytes(manifest.toPath()),StandardCharsets.UTF_8));
            if(json.optInt("schema")==149){
                preferredText=code(json.optString("preferredText"));
                preferredAudio=code(json.optString("preferredAudio"));
            }
        }catch(Exception ignored){}
        LaunchTiming205.end("Language inventory","Read imported locale preferences",t1);
        LinkedHashMap<String,String>loose=new LinkedHashMap<>();
        Map<String,Capability> capabilities=LocaleAvailability150.inspect(game,generation,campaignBase,fresh,cache,validateCache,menu,loose);
        return selection(game,generation,base,campaignBase,preferredText,preferredAudio,capabilities,loose);
    }
    /**
     * A language is offered for text when it has game or menu text, and for media when it has
     * campaign text, story files or voices.
     */
    private static Selection selection(File game,File generation,String base,String campaignBase,String preferredText,String preferredAudio,Map<String,Capability>capabilities,Map<String,String>voices){
        LinkedHashSet<String>text=new LinkedHashSet<>(),media=new LinkedHashSet<>();
        for(Map.Entry<String,Capability>entry:capabilities.entrySet()){Capability c=entry.getValue();if(c.gameText||c.menuText)text.add(entry.getKey());if(c.hasAnyMedia())media.add(entry.getKey());}
        return new Selection(game,generation,base,campaignBase,preferredText,preferredAudio,text,media,capabilities,voices);
    }
    /**
     * Always rebuilds, then stores the result with the identity computed beforehand. If files
     * change during the scan, the next inspect sees a different identity and rebuilds.
     */
    static Selection inspectFresh150(File game,File generation){
        String identity=identity(game,generation);
        Selection selection=inspect150(game,generation,true);
        synchronized(GameLocales149.class){
            inspected=selection;
            inspectedIdentity=identity;
        }
        return selection;
    }

    /**
     * Best-effort pre-scan. It returns quietly unless the generation has a locales directory, and
     * it swallows runtime failures and OutOfMemoryError so warming can never break the caller.
     */
    static void warmCampaignVoices207(File game,File generation,File cache){
        try{
            if(game==null||generation==null||cache==null||!new File(generation,"locales").isDirectory())return;
            inspectLoose207(game,generation,cache,false);
        }catch(RuntimeException|OutOfMemoryError ignored){}
    }

    /**
     * With validation on, inspectLoose207 clears LocaleAvailability150's cached evidence first, so
     * campaign voice counts are re-examined instead of reused.
     */
    static Selection refreshCampaignVoices207(File game,File generation,File cache){
        if(generation==null)return inspectFresh150(game,generation);
        return inspectLoose207(game,generation,cache,true);
    }

    /**
     * The identity is taken before any evidence is cleared or inspected, so the stored pair never
     * claims to be newer than the files that were actually scanned.
     */
    private static Selection inspectLoose207(File game,File generation,File cache,boolean validateMedia){
        String identity=identity(game,generation);
        if(validateMedia)LocaleAvailability150.clearCachedEvidence();
        Selection selection=inspect150(game,generation,true,cache,validateMedia);
        synchronized(GameLocales149.class){
            inspected=selection;
            inspectedIdentity=identity;
        }
        return selection;
    }

    /**
     * Decision order: with both directories it uses the loose-file path; with no game or no cache
     * directory it rebuilds without the index. Otherwise it stamps the Classic files, then tries
     * the index. On a miss it rebuilds, and it writes the index only when a base language was
     * found and the stamp is identical before and after. This keeps a result from files that
     * changed mid-scan out of the index.
     */
    static Selection inspectFresh150(File game,File generation,File cache){
        if(game!=null&&generation!=null){
            LaunchTiming205.note("Language cache","Loose language files use fresh checks (campaign voice counts may be reused)");
            return inspectLoose207(game,generation,cache,false);
        }
        if(game==null||cache==null){
            LaunchTiming205.note("Language cache","Classic language index unavailable (missing data or cache directory)");
            return inspectFresh150(game,generation);
        }
        byte[]stamp=classicStamp(game);
        if(stamp==null){
            LaunchTiming205.note("Language cache","Classic language index bypassed (file identity unavailable)");
            return inspectFresh150(game,generation);
        }
        File index=new File(cache,"classic-language-index-v1");
        // Uses a null generation so that a later inspect(game, null) finds this Selection in
        // memory.
        String identity=identity(game,null);
        long t0=LaunchTiming205.begin("Language cache","Read Classic language index");
        Selection selection=readClassic(index,game,stamp);
        LaunchTiming205.end("Language cache","Read Classic language index",t0);
        if(selection!=null){
            LaunchTiming205.note("Language cache","Classic language index hit; file inventory skipped");
            synchronized(GameLocales149.class){
                inspected=selection;
                inspectedIdentity=identity;
            }
            return selection;
        }
        LaunchTiming205.note("Language cache","Classic language index miss; rebuilding inventory");
        // Dropped so the rebuild rereads the files instead of reusing evidence that the index miss
        // has shown to be out of date.
        LocaleAvailability150.clearCachedEvidence();
        selection=inspectFresh150(game,null);
        if(!selection.baseLanguage.isEmpty()){
            byte[]after=classicStamp(game);
            if(java.util.Arrays.equals(stamp,after)){
                long tw=LaunchTiming205.begin("Language cache","Write Classic language index");
                writeClassic(index,stamp,selection);
                LaunchTiming205.end("Language cache","Write Classic language index",tw);
            }
        }
        return selection;
    }
    private static byte[]classicStamp(File game){
        long t0=LaunchTiming205.begin("Language cache","Check Classic archive identity");
        try{
            return readClassicStamp(game);
        }finally{
            LaunchTiming205.end("Language cache","Check Classic archive identity",t0);
        }
    }
    // Device, inode, size and times of the relevant Classic files; null when they cannot be identified safely.
    private static byte[]readClassicStamp(File game){
        // Layout: the canonical game path, then for each root every wanted file's name, device,
        // inode, size, mtime and ctime in nanoseconds, followed by an empty-string terminator.
        // Wanted files are StarDroid-*.zip in the game directory (case-sensitive match) and four
        // names in mpq (case-insensitive match). A platform without the "unix" attribute view
        // throws, which gives null.
        try{
            java.io.ByteArrayOutputStream bytes=new java.io.ByteArrayOutputStream();
            try(java.io.DataOutputStream out=new java.io.DataOutputStream(bytes)){
                out.writeUTF(game.getCanonicalPath());
                for(File root:new File[]{game,new File(game,"mpq")}){
                    File[]files=root.listFiles();
                    // A root that cannot be listed or that is itself a symbolic link gives null.
                    if(files==null||java.nio.file.Files.isSymbolicLink(root.toPath()))return null;
                    Arrays.sort(files,Comparator.comparing(File::getName));
                    Set<String>seen=new HashSet<>();
                    for(File file:files){
                        String name=file.getName();
                        String lower=name.toLowerCase(Locale.ROOT);
                        boolean wanted=root.equals(game)?(name.startsWith("StarDroid-")&&name.endsWith(".zip")):
                                ("stardat.mpq".equals(lower)||"broodat.mpq".equals(lower)||"patch_rt.mpq".equals(lower)||"stardroid-unit-voices.tsv".equals(lower));
                        if(!wanted)continue;
                        // Two entries whose names differ only in case, such as StarDat.mpq and
                        // stardat.mpq, make the stamp ambiguous, so null is returned.
                        if(!seen.add(lower))return null;
                        Map<String,Object>stat=java.nio.file.Files.readAttributes(file.toPath(),"unix:dev,ino,size,lastModifiedTime,ctime,isRegularFile",java.nio.file.LinkOption.NOFOLLOW_LINKS);
                        if(!Boolean.TRUE.equals(stat.get("isRegularFile"))||!file.canRead())return null;
                        // Checked before each entry is written, which bounds the stamp to roughly
                        // 32 KiB plus one entry. The stamp is then copied into the index, which
                        // readClassic caps at 64 KiB.
                        if(bytes.size()>32768)return null;
                        out.writeUTF(name);
                        out.writeLong(((Number)stat.get("dev")).longValue());
                        out.writeLong(((Number)stat.get("ino")).longValue());
                        out.writeLong(((Number)stat.get("size")).longValue());
                        out.writeLong(((java.nio.file.attribute.FileTime)stat.get("lastModifiedTime")).to(java.util.concurrent.TimeUnit.NANOSECONDS));
                        out.writeLong(((java.nio.file.attribute.FileTime)stat.get("ctime")).to(java.util.concurrent.TimeUnit.NANOSECONDS));
                    }
                    // Terminates each root's list, so the same name appearing under the other root
                    // produces different bytes.
                    out.writeUTF("");
                }
            }
            return bytes.toByteArray();
        }catch(IOException|RuntimeException error){
            return null;
        }
    }

    /**
     * Index format: an int stamp length, the stamp bytes, base and campaign base as UTF strings,
     * then per code in CODES order one boolean and eight ints. It must match writeClassic exactly.
     * Null means a miss: a file that is too large, a different stamp, trailing bytes or any read
     * error.
     */
    private static Selection readClassic(File index,File game,byte[]expected){
        if(!index.isFile()||index.length()>65536)return null;
        try(java.io.DataInputStream in=new java.io.DataInputStream(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(index)))){
            if(in.readInt()!=expected.length)return null;
            byte[]actual=new byte[expected.length];
            in.readFully(actual);
            if(!Arrays.equals(expected,actual))return null;
            String base=in.readUTF(),campaignBase=in.readUTF();
            LinkedHashMap<String,Capability>capabilities=new LinkedHashMap<>();
            for(String code:CODES){
                boolean base150=builtin150(code);
                boolean campaign=code.equals(campaignBase);
                // Java evaluates arguments left to right, so the reads run in the write order:
                // gameText, campaign text, campaign voice, unit voice, story, movies, expected
                // campaign, expected voice, complete voice. appText comes from BUILTIN, and
                // menuText and baseLanguage are true only for the campaign base language.
                capabilities.put(code,new Capability(base150,in.readBoolean(),campaign,campaign,in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt()));
            }
            // The data must end exactly here. The rebuilt Selection has no generation, no
            // preferences and no core voices.
            return in.read()==-1?selection(game,null,base,campaignBase,"","",Collections.unmodifiableMap(capabilities),Collections.emptyMap()):null;
        }catch(IOException|RuntimeException error){return null;}
    }
    /**
     * Writes a temp file in the index's own directory and replaces the index atomically, so
     * readers see either the old or the complete new file. finally removes the temp file only when
     * the move did not happen. A code missing from capabilities throws a NullPointerException,
     * which is caught and noted.
     */
    private static void writeClassic(File index,byte[]stamp,Selection selection){
        Path temporary=null;
        try{
            temporary=java.nio.file.Files.createTempFile(index.getParentFile().toPath(),"classic-language-",".tmp");
            try(java.io.DataOutputStream out=new java.io.DataOutputStream(new java.util.zip.GZIPOutputStream(java.nio.file.Files.newOutputStream(temporary)))){
                out.writeInt(stamp.length);out.write(stamp);out.writeUTF(selection.baseLanguage);out.writeUTF(selection.campaignBaseLanguage);
                for(String code:CODES){Capability c=selection.capabilities.get(code);out.writeBoolean(c.gameText);out.writeInt(c.campaignTextMissions);out.writeInt(c.campaignVoiceMissions);out.writeInt(c.unitVoiceFiles);out.writeInt(c.storyFiles);out.writeInt(c.movieFiles);out.writeInt(c.expectedCampaignMissions);out.writeInt(c.expectedVoiceMissions);out.writeInt(c.completeVoiceMissions);}            }
            java.nio.file.Files.move(temporary,index.toPath(),java.nio.file.StandardCopyOption.ATOMIC_MOVE,java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }catch(IOException|RuntimeException ignored){LaunchTiming205.note("Language cache","Classic index could not be saved");}
        finally{if(temporary!=null)try{java.nio.file.Files.deleteIfExists(temporary);}catch(IOException ignored){}}
    }

    private static void add(JSONArray values,Set<String>out){if(values==null)return;for(int i=0;i<values.length();i++){String code=code(values.optString(i));if(!code.isEmpty()&&!code.equals("auto"))out.add(code);}}

    /**
     * Order matters: it inspects, records the choices (null means "auto"), publishes active, and
     * only then derives caption slots, the starting campaign language, the stock strings and the
     * imported menu captions. campaignLanguage starts at the campaign base, or "en" when that is
     * empty; campaignSource may overwrite it later.
     */
    static Selection configure(File game,File generation,String text,String media){
        Selection selection=inspect(game,generation);
        textChoice=text==null?"auto":text;
        mediaChoice=media==null?"auto":media;
        active=selection;
        captionSlots=captionCoreSlots(selection,selection.resolveText(textChoice));
        campaignLanguage=selection.campaignBaseLanguage.isEmpty()?"en":selection.campaignBaseLanguage;
        // Empty when the resolved text language is builtin and has no imported text; the stock
        // strings then cover it on their own.
        String[] captions=selection.textLocales(textChoice);
        if(LaunchTiming205.current()!=null)LaunchTiming205.note("Language text","Effective languages (text / media)  "+selection.resolveText(textChoice)+" / "+selection.resolveMedia(mediaChoice));
        if(selection.generation==null||captions.length==0)LaunchTiming205.note("Language text","No imported overlay selected for UI captions");
        long t0=LaunchTiming205.begin("Language text","Apply installed stock strings");
        StockText143.selectInstalled149(selection.generation,captions);
        LaunchTiming205.end("Language text","Apply installed stock strings",t0);
        long t1=LaunchTiming205.begin("Language text","Apply imported menu captions");
        importedText=readMenuText(selection.generation,captions);
        LaunchTiming205.end("Language text","Apply imported menu captions",t1);
        return selection;
    }
    static String mediaCode(){Selection s=active;return s==null?GameLanguage.dataCode():s.resolveMedia(mediaChoice);}    
    /**
     * Returns the language of the last campaign file that campaignSource, boundCampaignSource or
     * loadCampaign settled on, not necessarily the media language.
     */
    static String campaignCode(){return active==null?GameLanguage.dataCode():campaignLanguage;}    
    static String campaignBaseCode192(){Selection s=active;return s==null?GameLanguage.dataCode():(s.campaignBaseLanguage.isEmpty()?"en":s.campaignBaseLanguage);}    
    static String textCode(){Selection s=active;return s==null?PortText.language:s.resolveText(textChoice);}
    static String[] mediaLocales(){Selection s=active;return s==null?new String[0]:s.mediaLocales(mediaChoice);}    
    static File generation(){Selection s=active;return s==null?null:s.generation;}
    /**
     * Leaves textChoice and mediaChoice untouched, so a later configure with null choices still
     * resets them to "auto".
     */
    static void clear(){active=null;captionSlots=new int[0];campaignLanguage="en";importedText=Collections.emptyMap();StockText143.selectInstalled149(null,new String[0]);}
    /**
     * Looks up the control-stripped, lowercased input. For the seven game-speed labels it
     * uppercases the first printable non-whitespace code point using the current text locale:
     * "rapide" becomes "Rapide". It returns null when nothing is imported or the label is unknown.
     */
    static String installedText(String input){
        Map<String,String> values=importedText;if(input==null||values.isEmpty())return null;
        String key=plainLabel(input),value=values.get(key);
        if(value==null)return null;
        switch(key){case "fastest":case "faster":case "fast":case "normal":case "slow":case "slower":case "slowest":
            for(int i=0;i<value.length();){int c=value.codePointAt(i),n=i+Character.charCount(c);if(c>=32&&!Character.isWhitespace(c)){value=value.substring(0,i)+value.substring(i,n).toUpperCase(Locale.forLanguageTag(textCode()))+value.substring(n);break;}i=n;}
        }
        return value;
    }
    /**
     * Removes C0 control characters except newline (0x0a), then trims and lowercases using the
     * root locale.
     */
    private static String plainLabel(String input){return input.replaceAll("[\\x00-\\x09\\x0b-\\x1f]","").trim().toLowerCase(Locale.ROOT);}
    /**
     * Drops the first character when the key is a hotkey entry, or when a printable first
     * character is followed by 0x04. For example, "X\004Exit" becomes "\004Exit", and the control
     * strip then leaves "Exit".
     */
    private static String menuValue(String value,boolean hotkey){if((hotkey&&!value.isEmpty())||(value.length()>1&&value.charAt(0)>=32&&value.charAt(1)=='\004'))value=value.substring(1);return value.replaceAll("[\\x00-\\x09\\x0b-\\x1f]","").trim();}
    /**
     * Turns each key into a layout name by cutting at its last hyphen, keeping only names matching
     * [a-z0-9_]{1,80}, and at most 128 of them. It probes four roots per name. Each file may be at
     * most 2 MiB and all files together at most 8 MiB. Unreadable or unparsable layouts are
     * skipped.
     */
    private static Set<String> menuHotkeys192(File generation,String tag,Set<String>keys){
        long t0=LaunchTiming205.begin("Language text","Locate and parse menu hotkey layouts");
        Set<String> result=new HashSet<>();
        Set<String> variants=new LinkedHashSet<>();
        for(String key:keys){int split=key.lastIndexOf('-');String label=split<0?key:key.substring(0,split);if(label.matches("[a-z0-9_]{1,80}"))variants.add(label);if(variants.size()>=128)break;}
        long total=0,limit=8*1024*1024L;
        for(String label:variants)for(String root:new String[]{"locales/"+tag+"/assets/rez/","locales/"+tag+"/assets/sd/rez/","rez/","sd/rez/"}){
            File candidate=regular(generation,root+label+".ui.json");
            if(candidate==null||candidate.length()>2*1024*1024||candidate.length()>limit-total)continue;total+=candidate.length();
            try{result.addAll(ClassicLayouts140.hotkeyLabels192(java.nio.file.Files.readAllBytes(candidate.toPath())));}catch(Exception ignored){}
        }
        LaunchTiming205.end("Language text","Locate and parse menu hotkey layouts",t0);
        return result;
    }
    /**
     * Builds a map from English label to localized caption. English rc3 labels come from the first
     * enus variant that parses to a non-empty map, merged under the MENU defaults, which win
     * through putIfAbsent. Hotkey keys come from the layouts and from a prefix heuristic. Then
     * each tag's rc3 files supply translations, with earlier tags and variants winning.
     */
    private static Map<String,String>readMenuText(File generation,String[]tags){
        if(generation==null||tags.length==0)return Collections.emptyMap();
        Map<String,String> values=new LinkedHashMap<>();
        List<File> english=localizedAssets(generation,"enus","rez/rc3.json");
        Map<String,String> key=new LinkedHashMap<>(InstalledLanguageKeys149.MENU);
        Map<String,String> englishCodes=Collections.emptyMap();File englishFile=null;
        for(File file:english){try{if(file.length()>2*1024*1024)continue;englishCodes=ClassicLayouts140.labels(java.nio.file.Files.readAllBytes(file.toPath()));if(!englishCodes.isEmpty()){englishFile=file;break;}}catch(Exception ignored){}}
        Set<String> keysForHotkeys=new LinkedHashSet<>(key.keySet());keysForHotkeys.addAll(englishCodes.keySet());
        Set<String> hotkeys=menuHotkeys192(generation,"enus",keysForHotkeys);
        // Heuristic: if MENU says "Exit" and rc3 holds "xExit", the full value differs but the
        // value without its first character matches, so the key is treated as carrying a hotkey
        // prefix.
        for(Map.Entry<String,String>entry:englishCodes.entrySet()){String englishLabel=key.get(entry.getKey()),value=entry.getValue();if(englishLabel!=null&&value.length()>1&&!plainLabel(value).equals(plainLabel(englishLabel))&&plainLabel(value.substring(1)).equals(plainLabel(englishLabel)))hotkeys.add(entry.getKey());}
        for(Map.Entry<String,String>entry:englishCodes.entrySet())key.putIfAbsent(entry.getKey(),menuValue(entry.getValue(),hotkeys.contains(entry.getKey())));
        String base=tags.length==0?"":code(tags[0]);
        // When the first tag is a builtin language other than English, later tags such as the
        // Spanish cousin or English are skipped, so missing labels stay untranslated. English
        // labels longer than 160 characters or containing '%' are never keyed.
        for(String tag:tags){if(!tag.equals(tags[0])&&!base.equals("en")&&Arrays.asList(BUILTIN).contains(base))continue;for(File file:localizedAssets(generation,tag,"rez/rc3.json")){try{if(file.length()>2*1024*1024)continue;Map<String,String>localized=file.equals(englishFile)?englishCodes:ClassicLayouts140.labels(java.nio.file.Files.readAllBytes(file.toPath()));Set<String> fileHotkeys=tag.equals("enus")?hotkeys:new HashSet<>(hotkeys);if(!tag.equals("enus"))fileHotkeys.addAll(menuHotkeys192(generation,tag,keysForHotkeys));for(Map.Entry<String,String>entry:key.entrySet()){String value=localized.get(entry.getKey()),englishLabel=plainLabel(entry.getValue());if(value==null)continue;value=menuValue(value,fileHotkeys.contains(entry.getKey()));if(value.isEmpty()||englishLabel.isEmpty())continue;if(englishLabel.length()>160||englishLabel.contains("%"))continue;values.putIfAbsent(englishLabel,value);}}catch(Exception ignored){}}}        return Collections.unmodifiableMap(values);
    }
    /**
     * The first candidate in mediaFiles order, or null when none exists.
     */
    static File mediaFile(String path){List<File>files=mediaFiles(path);return files.isEmpty()?null:files.get(0);}
    /**
     * Decodes the first candidate that fits within limit bytes. A read failure moves on to the
     * next candidate.
     */
    static String mediaText(String path,int limit){for(File file:mediaFiles(path))try{if(file.length()<=limit)return decodeMediaText151(file,java.nio.file.Files.readAllBytes(file.toPath()));}catch(IOException ignored){}return null;}
    /**
     * The charset language comes from the locales/<tag>/ segment of the file's path relative to
     * the generation. For example, locales/kokr/assets/... gives "ko". Other paths use the active
     * media code. A UTF-16 byte-order mark overrides the charset, and its two bytes are dropped.
     */
    static String decodeMediaText151(File file,byte[]raw){
        Selection selection=active;String tag=mediaCode();
        if(selection!=null&&selection.generation!=null){
            String[]parts=selection.generation.toPath().relativize(file.toPath()).toString().replace('\\','/').split("/");
            if(parts.length>2&&parts[0].equals("locales"))tag=code(parts[1]);
        }
        if(raw.length>=2&&(raw[0]&255)==0xff&&(raw[1]&255)==0xfe)return new String(raw,2,raw.length-2,StandardCharsets.UTF_16LE);
        if(raw.length>=2&&(raw[0]&255)==0xfe&&(raw[1]&255)==0xff)return new String(raw,2,raw.length-2,StandardCharsets.UTF_16BE);
        return NativeScenarioText.decode(raw,0,raw.length,GameLanguage.charsetFor116(tag));
    }
    /**
     * An explicit choice is used as given even when it is not available, while "auto" is resolved.
     * The result is its tag plus the Spanish cousin's tag, for example "es-MX" gives
     * ["esmx","eses"]. English is not added here; mediaFiles adds it for .srt files.
     */
    static String[]captionLocales(){Selection s=active;if(s==null)return new String[0];String code=code(textChoice);if(code.isEmpty()||code.equals("auto"))code=s.resolveText(textChoice);LinkedHashSet<String>out=new LinkedHashSet<>();out.add(tag(code));String cousin=spanishAlternative(code);if(!cousin.isEmpty())out.add(tag(cousin));return out.toArray(new String[0]);}
    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    static int[]captionCoreSlots(){return captionSlots;}
    /**
     * Walks from patch_rt down to stardat, so later archives come first. If stardat and patch_rt
     * both match, the result is {2,0}.
     */
    private static int[] captionCoreSlots(Selection selection,String wanted){
        if(selection.gameDirectory==null)return new int[0];
        String[]files={"stardat.mpq","broodat.mpq","patch_rt.mpq"};
        int[]slots=new int[3];int length=0;
        for(int i=files.length-1;i>=0;i--)if(wanted.equals(LocaleAvailability150.coreLanguage(selection.gameDirectory,files[i])))slots[length++]=i;
        return java.util.Arrays.copyOf(slots,length);
    }
    static List<File>campaignTitleFiles(String campaignTag){LinkedHashSet<File>out=new LinkedHashSet<>();String story=StoryScript151.asset(campaignTag);if(generation()==null)return new ArrayList<>();for(String code:captionLocales()){out.addAll(localizedAssets(generation(),code,"rez/gluhist.json"));out.addAll(localizedAssets(generation(),code,"rez/gluhist.tbl"));if(story.startsWith("rez/")&&story.endsWith(".txt")){out.addAll(localizedAssets(generation(),code,story));out.addAll(localizedAssets(generation(),code,story.substring(0,story.length()-4)+"_hd.txt"));}}return new ArrayList<>(out);}
    /**
     * For each caption locale it tries the plain and _hd script in the requested order across the
     * three variants, skipping overlays that are byte copies of English. It stops after the locale
     * equal to the campaign base (default "en"), so later fallbacks are never consulted.
     */
    static List<File>storyFiles151(String logical,boolean hdFirst){
        ArrayList<File>out=new ArrayList<>();Selection selection=active;if(selection==null||selection.generation==null||logical==null)return out;String path=StoryScript151.asset(logical);if(!path.startsWith("rez/")||!path.endsWith(".txt"))return out;String hdPath=path.replaceFirst("\\.txt$","_hd.txt");
        for(String tag:captionLocales()){String[]relative=hdFirst?new String[]{hdPath,path}:new String[]{path,hdPath};for(String file:relative)for(String variant:new String[]{"","sd/","hd2/"}){File asset=regular(selection.generation,"locales/"+tag+"/assets/"+variant+file);if(asset!=null&&!englishStoryCopy(selection.generation,tag,variant+file,asset))out.add(asset);}if(code(tag).equals(selection.campaignBaseLanguage.isEmpty()?"en":selection.campaignBaseLanguage))break;}
        return out;
    }
    /**
     * True only for a non-English candidate of at most 256 KiB whose length and bytes equal the
     * enus asset at the same relative path. Such a copy is not allowed to override the campaign's
     * own story.
     */
    private static boolean englishStoryCopy(File generation,String tag,String relative,File candidate){
        if("enus".equals(tag)||candidate.length()>256*1024)return false;
        File source=regular(generation,"locales/enus/assets/"+relative);
        if(source==null||source.length()!=candidate.length())return false;
        try{return Arrays.equals(java.nio.file.Files.readAllBytes(candidate.toPath()),java.nio.file.Files.readAllBytes(source.toPath()));}catch(IOException error){return false;}
    }
    /**
     * Takes the first file of at most 256 KiB that reads and parses. An IllegalArgumentException
     * from parsing moves on to the next file, and the fallback is returned when none works.
     */
    static String classicStory151(String logical,String fallback){
        for(File file:storyFiles151(logical,false))try{if(file.length()>256*1024)continue;return StoryScript151.classic(decodeMediaText151(file,java.nio.file.Files.readAllBytes(file.toPath())),fallback);}catch(IOException|IllegalArgumentException ignored){}
        return fallback;
    }
    /**
     * Only this message prefix starts loadCampaign's fallbacks; any other IllegalStateException
     * propagates.
     */
    private static boolean missingCampaignChunk(IllegalStateException error){return error.getMessage()!=null&&error.getMessage().startsWith("map is missing required chunk");}
    /**
     * Skips paths already under locales/ or classic-webm/. .srt files search the caption locales
     * plus enus; everything else uses mediaLocales. Movies try the logical, bare, sd/ and hd2/
     * forms with duplicates removed. For example, "SD\smk\intro.webm" tries sd/smk/intro.webm,
     * then smk/intro.webm, then hd2/smk/intro.webm. Other assets try the exact path, then sd/ and
     * hd2/ unless the path is already prefixed.
     */
    static List<File>mediaFiles(String path){ArrayList<File>out=new ArrayList<>();Selection s=active;if(s==null||s.generation==null||path==null)return out;String logical=path.replace('\\','/').toLowerCase(Locale.ROOT);if(logical.startsWith("locales/")||logical.startsWith("classic-webm/"))return out;String bare=logical.replaceFirst("^(sd/|hd2/)","");boolean movie=bare.startsWith("smk/")&&(bare.endsWith(".webm")||bare.endsWith(".srt"));LinkedHashSet<String>codes=new LinkedHashSet<>();if(bare.endsWith(".srt")){Collections.addAll(codes,captionLocales());codes.add("enus");}else Collections.addAll(codes,s.mediaLocales(mediaChoice));for(String code:codes){String root="locales/"+code+"/assets/";if(movie){for(String rel:new LinkedHashSet<>(Arrays.asList(logical,bare,"sd/"+bare,"hd2/"+bare))){File f=regular(s.generation,root+rel);if(f!=null)out.add(f);}continue;}File exact=regular(s.generation,root+logical);if(exact!=null)out.add(exact);if(!logical.startsWith("sd/")&&!logical.startsWith("hd2/"))for(String variant:new String[]{"sd/","hd2/"}){File alt=regular(s.generation,root+variant+logical);if(alt!=null)out.add(alt);}}return out;}
    /**
     * Walks the media locales, returning the first overlay bound to the stock file. When the stock
     * file exists, it stops at a locale that is not the chosen audio whenever that locale or the
     * audio is the campaign base. Example: audio "de", base "en", locales [dede, enus]: dede is
     * tried, then enus stops the walk and stock is returned.
     */
    static File campaignSource(File game,String filename){
        Selection s=active;File stock=ProjectFiles.existing(game,filename);
        if(s!=null&&s.generation!=null)for(String code:s.mediaLocales(mediaChoice)){
            String audio=s.resolveMedia(mediaChoice),wanted=code(code),base=s.campaignBaseLanguage.isEmpty()?"en":s.campaignBaseLanguage;
            if(stock.isFile()&&!wanted.equals(audio)&&(audio.equals(base)||wanted.equals(base)))break;
            File source=boundCampaignSource(s,stock,filename,code);
            if(source!=null)return source;
        }
        // Falling back to stock resets the campaign language to the base, so campaignCode does not
        // keep a language from an earlier overlay.
        if(s!=null&&isCampaign(filename))campaignLanguage=campaignBaseCode192();
        return stock;
    }
    /**
     * An overlay is accepted only when stock exists and a sibling .base-sha256 file of at most 80
     * bytes holds 64 lowercase hex digits equal to the stock file's digest. This ties each overlay
     * to the exact stock file it was built from. For a campaign file it also sets campaignLanguage
     * from an optional .text-language149 file of at most 32 bytes, else from the base.
     */
    private static File boundCampaignSource(Selection s,File stock,String filename,String code){
        String prefix="locales/"+code+"/game/";File source=regular(s.generation,prefix+filename),hash=regular(s.generation,prefix+filename+".base-sha256");
        if(source==null||hash==null||hash.length()>80||!stock.isFile())return null;
        try{String expected=new String(java.nio.file.Files.readAllBytes(hash.toPath()),StandardCharsets.US_ASCII).trim();if(!expected.matches("[0-9a-f]{64}")||!expected.equals(hash(stock)))return null;if(isCampaign(filename)){campaignLanguage=campaignBaseCode192();File metadata=regular(s.generation,prefix+filename+".text-language149");if(metadata!=null&&metadata.length()<=32){String localeValue=code(new String(java.nio.file.Files.readAllBytes(metadata.toPath()),StandardCharsets.US_ASCII).trim());if(!localeValue.isEmpty()&&!localeValue.equals("auto"))campaignLanguage=localeValue;}}return source;}catch(IOException error){return null;}
    }
    /**
     * Throwing IllegalStateException with the missing-chunk message makes loadCampaign try its
     * next candidate; the symbols flag is passed through unchanged.
     */
    interface CampaignLoader{void load(File source,boolean symbols)throws Exception;}
    /**
     * Attempt order: the bound file without symbols, the bound file with symbols, the stock file,
     * then every other language's overlay bound to stock, all but the second without symbols.
     * Missing-chunk failures after the second are suppressed onto it, and the final exception is
     * prefixed with the campaign title. Any other exception propagates at once.
     */
    static void loadCampaign(File game,int index,CampaignLoader loader)throws Exception{
        String name=CampaignData.filename(CampaignCatalog.id(index));
        File stock=ProjectFiles.existing(game,name),bound=campaignSource(game,name);
        try{loader.load(bound,false);return;}
        catch(IllegalStateException first){if(!missingCampaignChunk(first))throw first;}
        try{loader.load(bound,true);return;}
        catch(IllegalStateException second){
            if(!missingCampaignChunk(second))throw second;
            // campaignLanguage is reset before the stock attempt, so text decoding matches the
            // file actually loaded.
            if(!bound.equals(stock)&&stock.isFile()){campaignLanguage=campaignBaseCode192();try{loader.load(stock,false);return;}catch(IllegalStateException error){if(!missingCampaignChunk(error))throw error;second.addSuppressed(error);}}
            Selection s=active;
            // Iterates every TAG, not only the media locales, so any language whose overlay is
            // bound to this stock file gets a chance.
            if(s!=null&&s.generation!=null)for(String code:TAGS){File source=boundCampaignSource(s,stock,name,code);if(source==null||source.equals(bound))continue;try{loader.load(source,false);return;}catch(IllegalStateException error){if(!missingCampaignChunk(error))throw error;second.addSuppressed(error);}}
            throw new IllegalStateException(CampaignCatalog.title(index)+"\n"+second.getMessage(),second);
        }
    }
    // 1: a bound or matching source, -1: overlays exist but none matches the stock file, 0: nothing to compare.
    static int stockAudioBinding(File resolved,File stock){
        // A resolved file that differs from stock counts as bound at once. Otherwise each tag's
        // .base-sha256 for the current name is checked: a valid hash equal to the file's digest
        // returns 1. If valid hashes exist but none match, or hashing fails, the result is -1.
        if(!stock.equals(resolved))return 1;Selection s=active;if(s==null||s.generation==null||!resolved.isFile())return 0;
        String filename=ProjectFiles.currentName(resolved.getName());boolean stale=false;
        for(String code:TAGS){File hashFile=regular(s.generation,"locales/"+code+"/game/"+filename+".base-sha256");if(hashFile==null||hashFile.length()>80)continue;String expected;try{expected=new String(java.nio.file.Files.readAllBytes(hashFile.toPath()),StandardCharsets.US_ASCII).trim();if(!expected.matches("[0-9a-f]{64}"))continue;}catch(IOException ignored){continue;}try{if(expected.equals(hash(resolved)))return 1;}catch(IOException ignored){}stale=true;}
        return stale?-1:0;
    }
    /**
     * Linear scan of CampaignCatalog.ALL, using the Integer at mission[0] as the catalog index.
     */
    private static boolean isCampaign(String name){for(Object[]mission:CampaignCatalog.ALL)if(name.equals(CampaignData.filename(CampaignCatalog.id((Integer)mission[0]))))return true;return false;}
    /**
     * Only reads the cache and never hashes. It returns null until hash has run for this path with
     * the current length and mtime.
     */
    static String cachedHash150(File file){synchronized(hashes){return file==null?null:hashes.get(file.getAbsolutePath()+":"+file.length()+":"+file.lastModified());}}
    /**
     * The lock is held only for the lookup and the store, so two threads may hash the same file at
     * once; both store the same value. The result is 64 lowercase hex characters, the form the
     * .base-sha256 checks require. SHA-256 is required on every Java platform, hence the
     * AssertionError.
     */
    static String hash(File file)throws IOException{
        String key=file.getAbsolutePath()+":"+file.length()+":"+file.lastModified();synchronized(hashes){String cached=hashes.get(key);if(cached!=null){LaunchTiming205.count("Language inventory","Campaign digest cache hits",1);return cached;}}
        long t0=LaunchTiming205.begin("Language inventory","Read and hash campaign bundles");
        long hashedBytes=0;
        try{
            MessageDigest out=MessageDigest.getInstance("SHA-256");byte[]buffer=new byte[65536];
            try(InputStream in=new java.io.FileInputStream(file)){for(int count;(count=in.read(buffer))!=-1;){hashedBytes+=count;out.update(buffer,0,count);}}
            StringBuilder r=new StringBuilder();for(byte b:out.digest())r.append(String.format(Locale.ROOT,"%02x",b&255));
            synchronized(hashes){hashes.put(key,r.toString());}
            return r.toString();
        }catch(NoSuchAlgorithmException e){throw new AssertionError(e);}
        finally{LaunchTiming205.count("Language inventory","Campaign bytes hashed",hashedBytes);LaunchTiming205.end("Language inventory","Read and hash campaign bundles",t0);}
    }

    /**
     * Immutable per-language capability record. The predicates treat any campaign text mission or
     * story file as campaign content, and any campaign voice mission or unit voice file as voices.
     */
    static final class Capability{
        final boolean appText,gameText,menuText,baseLanguage;
        final int campaignTextMissions,campaignVoiceMissions,unitVoiceFiles,storyFiles,movieFiles;
        final int expectedCampaignMissions,expectedVoiceMissions,completeVoiceMissions;
        Capability(boolean appText,boolean gameText,boolean menuText,boolean baseLanguage,int campaignText,int campaignVoice,int unitVoice,int story,int movies,int expectedCampaign,int expectedVoice,int completeVoice){this.appText=appText;this.gameText=gameText;this.menuText=menuText;this.baseLanguage=baseLanguage;campaignTextMissions=campaignText;campaignVoiceMissions=campaignVoice;unitVoiceFiles=unitVoice;storyFiles=story;movieFiles=movies;expectedCampaignMissions=expectedCampaign;expectedVoiceMissions=expectedVoice;completeVoiceMissions=completeVoice;}        boolean hasGameText(){return gameText;}
        boolean hasCampaign(){return campaignTextMissions>0||storyFiles>0;}        boolean hasVoices(){return campaignVoiceMissions>0||unitVoiceFiles>0;}        boolean hasAnyMedia(){return hasCampaign()||hasVoices();}
        /**
         * Text mode only reports missing game text. Media mode reports each shortfall against the
         * expected counts, and unit voices below three files. Example: text 10 of 10, complete
         * voices 7 of 10, unit voices 5 gives ["Campaign voices"].
         */
        String[]missing150(boolean text){ArrayList<String>out=new ArrayList<>();if(text){if(!gameText)out.add("Game text");}else{if(campaignTextMissions<expectedCampaignMissions)out.add("Campaign text");if(completeVoiceMissions<expectedVoiceMissions)out.add("Campaign voices");if(unitVoiceFiles<3)out.add("Unit voices");}return out.toArray(new String[0]);}
    }
    /**
     * Immutable snapshot of one inspection. The text and media sets are copied into unmodifiable
     * ordered sets, while the capabilities map is kept as passed in.
     */
    static final class Selection{
        final File gameDirectory,generation;final String baseLanguage,campaignBaseLanguage,preferredText,preferredAudio;private final Set<String>text,media;private final Map<String,Capability>capabilities;private final Map<String,String>coreVoices;
        Selection(File gameDirectory,File generation,String base,String campaignBase,String preferredText,String preferredAudio,Set<String>text,Set<String>media,Map<String,Capability>capabilities,Map<String,String>coreVoices){
            this.gameDirectory=gameDirectory;this.generation=generation;baseLanguage=base;campaignBaseLanguage=campaignBase;this.preferredText=preferredText;this.preferredAudio=preferredAudio;this.text=Collections.unmodifiableSet(new LinkedHashSet<>(text));this.media=Collections.unmodifiableSet(new LinkedHashSet<>(media));this.capabilities=capabilities;this.coreVoices=Collections.unmodifiableMap(coreVoices);        }
        /**
         * "auto" or an unknown preference resolves through media. A code with no record gets an
         * all-false, all-zero Capability instead of null.
         */
        Capability capabilities150(String preference){
            String code=GameLocales149.code(preference);
            if(code.isEmpty()||code.equals("auto"))code=resolveMedia(preference);
            Capability capability=capabilities.get(code);
            return capability==null?new Capability(false,false,false,false,0,0,0,0,0,0,0,0):capability;
        }
        /**
         * After normalization an "auto" or "" code is passed straight to the resolvers, which
         * treat it as "auto".
         */
        String[]missing150(String code,boolean text){
            code=GameLocales149.code(code);
            if(code.isEmpty()||code.equals("auto"))code=text?resolveText(code):resolveMedia(code);
            return capabilities150(code).missing150(text);
        }
        /**
         * BUILTIN is always included, and the whole list is reordered by CODES.
         */
        String[]textCodes(){LinkedHashSet<String>out=new LinkedHashSet<>(Arrays.asList(BUILTIN));out.addAll(text);return ordered(out);}
        String[]mediaCodes(){return ordered(media);}
        String[]mediaLabels(){String[]codes=mediaCodes();String[]out=new String[codes.length];for(int i=0;i<codes.length;i++)out[i]=languageName(codes[i]);return out;}
        /**
         * "auto" uses the manifest's preferred text, else the base language, then choose among
         * textCodes. With no base and no preference, choose("") falls to "en", which is always
         * builtin.
         */
        String resolveText(String requested){String code=code(requested);if(code.isEmpty()||code.equals("auto"))code=preferredText.isEmpty()?baseLanguage:preferredText;return choose(code,new LinkedHashSet<>(Arrays.asList(textCodes())));}
        /**
         * "auto" tries the preferred audio, the campaign base, the preferred text, then the base
         * language, in that order. If neither the code, its cousin nor English has media but the
         * campaign base does, the campaign base is chosen instead of CODES order. With media {de,
         * fr} and base "fr", a request for "it" gives "fr" rather than "de".
         */
        String resolveMedia(String requested){String code=code(requested);if(code.isEmpty()||code.equals("auto"))code=preferredAudio.isEmpty()?(campaignBaseLanguage.isEmpty()?(preferredText.isEmpty()?baseLanguage:preferredText):campaignBaseLanguage):preferredAudio;if(!media.contains(code)&&!media.contains(spanishAlternative(code))&&!media.contains("en")&&media.contains(campaignBaseLanguage))code=campaignBaseLanguage;return choose(code,media);
        }
        /**
         * Returns no tags for a builtin language without imported text; otherwise it returns the
         * chain of available tags. preferredCoreUnitFiles lists the core voice files whose
         * recorded language equals the resolved media language.
         */
        String[]textLocales(String requested){String code=resolveText(requested);return !text.contains(code)&&Arrays.asList(BUILTIN).contains(code)?new String[0]:chain(code,text);}        String[]preferredCoreUnitFiles(String requested){String code=resolveMedia(requested);ArrayList<String>out=new ArrayList<>();for(Map.Entry<String,String>entry:coreVoices.entrySet())if(code.equals(entry.getValue()))out.add(entry.getKey());return out.toArray(new String[0]);}
        /**
         * Candidates are tried in the order chosen, cousin, English, campaign base, keeping those
         * with media and stopping at the campaign base. Example: chosen "es", base "en", media
         * {es-MX, en} gives ["esmx","enus"].
         */
        String[]mediaLocales(String requested){String chosen=resolveMedia(requested);LinkedHashSet<String>out=new LinkedHashSet<>();for(String code:new String[]{chosen,spanishAlternative(chosen),"en",campaignBaseLanguage}){if(code.isEmpty())continue;if(media.contains(code))out.add(tag(code));if(code.equals(campaignBaseLanguage))break;}return out.toArray(new String[0]);}    }
}
