/*
 * Imports the classic game content found under graphics/classic into the game directory. prepare
 * chooses one of three outcomes: report that there is nothing to import, keep the existing data,
 * or open a content transaction. In the third case it converts assets in place, sorts files into
 * core and campaign maps, writes one archive, and links it under each needed core name. It then
 * installs interface and campaign data into the transaction output. The returned Prepared owns
 * that transaction, and callers commit and then close it.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class RemasteredClassic140 {

    /**
     * The transaction is null when nothing was staged, which makes commit and close no-ops and
     * makes stageGraphicsPointer return null.
     */
    private static final class Prepared implements RemasteredPack.Prepared {
        private final ContentImportTransaction txn; private final String summary;
        Prepared(ContentImportTransaction txn, String summary){this.txn=txn;this.summary=summary;}
        @Override public String summary(){return summary;}
        @Override public File stageGraphicsPointer(File accepted) throws IOException {
            return txn == null ? null : txn.stageGraphicsPointer(accepted);
        }
        @Override public void commit() throws IOException {
            if(txn == null) return;
            File[] files = txn.output().listFiles();
            // An empty or unreadable output directory returns without committing anything.
            if(files == null || files.length == 0) return;
            // If a voice table was recorded under output/mpq, the commit runs
            // LocaleAvailability150.bindConvertedVoices as its finalizer.
            if(new File(txn.output(), "mpq/stardroid-unit-voices.tsv").isFile())
                txn.commitWithFinalizer(LocaleAvailability150::bindConvertedVoices);
            else txn.commit();
        }
        @Override public void close() throws IOException { if(txn!=null) txn.close(); }
    }

    /**
     * The order matters: the first target name receives the generated archive, and the remaining
     * names are linked to it.
     */
    private static final String[] CORE = {"STARDAT.MPQ","BROODAT.MPQ","patch_rt.mpq"};

    private RemasteredClassic140() {}

    static RemasteredPack.Prepared prepare(File graphics, File game, GameContent.Names names,
                                           RemasteredPack.Progress progress) throws IOException {
        File root = new File(graphics,"classic"); if(!root.isDirectory()) return new Prepared(null,"This graphics archive contains no classic game content.");
        // Replacing happens only when the graphics folder carries source-build.info and
        // CoreImport175 reports that the game is not current.
        boolean replaceSource = new File(graphics,"source-build.info").isFile() && !CoreImport175.current(game);
        // archives collects the core names that are absent, checked without following links. A
        // name that exists but is not a regular file, or is under 32 bytes, sets damaged instead.
        List<String> archives = new ArrayList<>(); boolean damaged=false; for(String name:CORE){File file=new File(new File(game,"mpq"),name); if(!java.nio.file.Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) archives.add(name); else if(!java.nio.file.Files.isRegularFile(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) || file.length()<32) damaged=true;}
        // Unless replacing, a partial or damaged set is never combined with this build. For
        // example, if only BROODAT.MPQ is missing, archives has size 1 and the summary reads
        // "Missing: BROODAT.MPQ." Zero or three missing archives fall through.
        if(!replaceSource && (damaged || archives.size()==1 || archives.size()==2)) {
            Hd2SpritePack.removeGeneration(root);
            return new Prepared(null,"Remastered graphics installed. Classic game data was kept and was not combined with a different build. "+(damaged?"Existing classic archives need repair. ":"Missing: "+String.join(", ",archives)+". ")+"Import a complete matching set of classic game data to finish setup.");
        }
        // When every core archive, campaign map and bundle zip is already present, only the
        // locales are prepared, with a null output.
        if(!replaceSource && complete(game)) {
            RemasteredLocales149.prepare(graphics,game,null,names,progress);
            Hd2SpritePack.removeGeneration(root);
            return new Prepared(null,"Existing classic game and campaign files kept.");
        }
        ContentImportTransaction txn=ContentImportTransaction.begin(game);
        // This flag becomes true only after the Prepared is built, so every earlier exception
        // makes the finally block close the transaction.
        boolean ownedByTransaction=false;
        try{
            File output=txn.output();File staging=txn.scratch();
            prepareFiles(root,progress);
            // TreeMap keeps the paths sorted for the archive writer. validateCore rejects
            // incomplete installs before anything is written.
            Map<String,File> files=new TreeMap<>(); Map<String,File> campaignFiles=new TreeMap<>(); collect(root,root,files,campaignFiles); validateCore(files);
            // When replacing, the targets are all three core names; otherwise they are the missing
            // names. With no targets, the archive stays in scratch as classic-core.mpq and only
            // feeds the interface and campaign steps.
            File generated=new File(staging,"classic-core.mpq"); List<String> targets=replaceSource?Arrays.asList(CORE):archives; File mpq=new File(output,"mpq");if(!targets.isEmpty()){java.nio.file.Files.createDirectories(mpq.toPath());File primary=new File(mpq,targets.get(0));generated=primary;}
            // Converted voices are recorded only when an archive was actually placed under
            // output/mpq.
            InstallationArchive140.write(generated,files,progress);if(!targets.isEmpty())LocaleAvailability150.recordConvertedVoices(graphics,output,files,UnitDialogue218.paths(files));
            // Every extra target shares the same bytes. With all three missing, STARDAT.MPQ is
            // written and BROODAT.MPQ and patch_rt.mpq become links or copies of it.
            for(int i=1;i<targets.size();i++)linkOrCopy(generated,new File(mpq,targets.get(i)));
            // The progress check throws a checked IOException, so it is wrapped to pass through
            // the lambda. The catch at the end of prepare unwraps it.
            MissionBundle.Progress installProgress=message->{try{RemasteredPack.check(progress,message,0,0);}catch(IOException exception){throw new UncheckedIOException(exception);}};
            // The interface is imported only when replacing or when no interface zip exists yet.
            if(replaceSource||!ProjectFiles.existing(game,"StarDroid-Interface.zip").isFile())
                try(FileInputStream source=new FileInputStream(generated)){InterfaceData.importArchive(source.getChannel(),output,installProgress);}
            if(!campaignFiles.isEmpty()){File campaignOnly=new File(staging,"classic-campaigns.mpq");
                // The glue and font entries are added so the campaign-only archive also carries
                // what the campaign install reads from them.
                for(Map.Entry<String,File> entry:files.entrySet())if(entry.getKey().startsWith("glue/")||entry.getKey().startsWith("font/"))campaignFiles.put(entry.getKey(),entry.getValue());
                InstallationArchive140.write(campaignOnly,campaignFiles,progress,true);
                // For each side (original, then expansion), selected becomes true if any of its
                // missions has a first path present in campaignFiles after conversion to forward
                // slashes and lower case.
                for(boolean expansion:new boolean[]{false,true}){boolean selected=false;for(Object[] mission:CampaignCatalog.ALL){int id=(Integer)mission[0];if(CampaignCatalog.expansion(id)!=expansion)continue;List<String> paths=names.forMission(CampaignCatalog.id(id));if(!paths.isEmpty()&&campaignFiles.containsKey(paths.get(0).replace('\\','/').toLowerCase(Locale.ROOT)))selected=true;}
                    if(selected)try(FileInputStream source=new FileInputStream(campaignOnly)){GameContent.install(source.getChannel(),output,expansion,names,installProgress,true);}}}
            // Each top-level output file that already exists in the game is deleted when not
            // replacing, so the existing copy is kept. Any other file whose name matches a
            // campaign map filename is counted once.
            int maps=0;File[] converted=output.listFiles();if(converted==null)throw new IOException("Cannot read converted content.");for(File file:converted){if(file.isDirectory())continue;if(!replaceSource&&ProjectFiles.existing(game,file.getName()).exists())java.nio.file.Files.delete(file.toPath());else for(Object[] mission:CampaignCatalog.ALL)if(file.getName().equals(CampaignData.filename(CampaignCatalog.id((Integer)mission[0])))){maps++;break;}}
            RemasteredLocales149.prepare(graphics,game,output,names,progress);
            RemasteredPack.check(progress,"Checking classic content\u2026",1,1);CoreImport175.stage(game,output);
            String summary = replaceSource ? "Classic game data refreshed from your Remastered installation." : archives.isEmpty() ? "Existing classic game archives kept." : "Classic game data installed from your Remastered installation.";
            if(maps>0) summary += " " + maps + " campaign maps added.";
            summary += replaceSource ? " Available campaign and interface files were refreshed." : " Existing patch and campaign files were kept.";
            // movies stays true only if every cinematic has a non-empty .webm under classic-webm,
            // found by swapping .smk for .webm.
            boolean movies=true;for(String cinematic:CinematicCatalog.names()){File encoded=new File(graphics,"classic-webm/"+cinematic.replace('\\','/').replace(".smk",".webm"));if(!encoded.isFile()||encoded.length()==0){movies=false;break;}}
            if(movies)summary+="\nClassic cinematic movies are available from this installation.";
            String source=buildVersion(graphics);if(!source.isEmpty())summary+="\nSource: StarCraft "+source+".";
            Prepared transaction=new Prepared(txn,summary);ownedByTransaction=true;Hd2SpritePack.removeGeneration(root);return transaction;
        } catch(UncheckedIOException exception) {
            // This rethrows the IOException that the progress lambda wrapped.
            throw exception.getCause();
        } finally { if(!ownedByTransaction) txn.close(); }
    }

    /**
     * Converts the content in place under root in a fixed order: images and strings, then aliases,
     * then panels, then the menu layouts.
     */
    static void prepareFiles(File root, RemasteredPack.Progress progress) throws IOException {
        ClassicImages140.convert(root,progress); ClassicStrings140.convert(root);
        // Keep aliases where the classic layouts look for them.
        alias(root,"unit/cmdicons/cmdicons.grp","unit/cmdbtns/cmdicons.grp");
        alias(root,"game/ticon.pcx","unit/cmdbtns/ticon.pcx");
        for(String race:new String[]{"zerg","terran","protoss"}){
            alias(root,"game/consoles/"+race+"/cmdbtns.grp","unit/cmdbtns/"+race.charAt(0)+"cmdbtns.grp");
            alias(root,"game/consoles/"+race+"/dlg.grp","dlgs/"+race+".grp");
        }
        ClassicImages140.panels(root);
        // Convert the classic (rc3) UI layouts into the engine's .bin widgets.
        File rez=new File(root,"rez"); File rc=new File(rez,"rc3.json");
        if(!rc.isFile()) throw new IOException("The installation is missing its classic menu text (rc3.json).");
        // The labels read from rc3.json are shared by every layout conversion below.
        java.util.Map<String,String> strings=ClassicLayouts140.labels(java.nio.file.Files.readAllBytes(rc.toPath()));
        // Only the listed layouts are converted.
        File[] layouts=rez.listFiles(); if(layouts==null) throw new IOException("Classic menu layouts are missing.");
        // Sorting fixes the processing order, which decides which output wins when two layouts
        // write the same .bin.
        java.util.Arrays.sort(layouts,java.util.Comparator.comparing(File::getName));
        java.util.Set<String> shipped=new java.util.HashSet<>(java.util.Arrays.asList("glumain","glucmpgn","gluexpcmpgn","glulogin","gluload","gluconn","gluchat","glugamelobby","glujoin","glucustm","gluhist","glugamemode","glurdyz","glurdyt","glurdyp","gamemenu","options","abrtmenu","statres","statdata","statlb","statbtnt","statbtnp","statbtnz","gluscore"));
        for(File layout:layouts)
            if(layout.getName().endsWith(".ui.json")&&shipped.contains(layout.getName().substring(0,layout.getName().length()-8))){
                RemasteredPack.check(progress,"Preparing classic menu layouts\u2026",0,0);
                String context=layout.getName().substring(0,layout.getName().length()-8);
                // Because the list is sorted, gluchat is processed before glugamelobby. A
                // non-empty glugamelobby result therefore overwrites gluchat.bin.
                if(context.equals("glugamelobby"))context="gluchat";
                byte[] bin=ClassicLayouts140.convert(context,java.nio.file.Files.readAllBytes(layout.toPath()),strings);
                // A null or empty conversion leaves any existing .bin file untouched.
                if(bin!=null&&bin.length>0)java.nio.file.Files.write(new File(rez,context+".bin").toPath(),bin);
            }
    }

    private static boolean complete(File game){for(String name:CORE)if(!new File(new File(game,"mpq"),name).isFile())return false;for(Object[] mission:CampaignCatalog.ALL) if(!ProjectFiles.existing(game,CampaignData.filename(CampaignCatalog.id((Integer)mission[0]))).isFile())return false;for(String name:new String[]{"StarDroid-Interface.zip","StarDroid-Music.zip","StarDroid-Music-BroodWar.zip","StarDroid-Story.zip","StarDroid-Story-BroodWar.zip"}) if(!ProjectFiles.existing(game,name).isFile())return false;return true;}
    /**
     * Reads a pipe-separated table whose header columns are found by the prefixes "Version!" and
     * "Active!". A missing file, a file over 1 MiB, or one with fewer than two lines yields an
     * empty string.
     */
    private static String buildVersion(File graphics)throws IOException{File file=new File(graphics,"source-build.info");if(!file.isFile()||file.length()>1_048_576L)return"";
        List<String> lines=java.nio.file.Files.readAllLines(file.toPath(),StandardCharsets.UTF_8);if(lines.size()<2)return"";
        String[] header=lines.get(0).split("\\|",-1);int version=-1,active=-1;for(int i=0;i<header.length;i++){if(header[i].startsWith("Version!"))version=i;if(header[i].startsWith("Active!"))active=i;}
        // The -1 limit keeps trailing empty fields so that column indexes line up. The first row
        // with Active equal to "1" and a version of two to six dotted number groups wins; for
        // example, "1.23.4" qualifies and "1" does not.
        for(int row=1;row<lines.size();row++){String[] values=lines.get(row).split("\\|",-1);if(version>=0&&active>=0&&version<values.length&&active<values.length&&values[active].equals("1")&&values[version].matches("[0-9]+(?:\\.[0-9]+){1,5}"))return values[version];}return "";}

    /**
     * An alias only fills a missing target from an existing source file and never overwrites.
     */
    private static void alias(File root,String source,String target)throws IOException{File from=new File(root,source);File to=new File(root,target);if(!to.exists()&&from.isFile()){java.nio.file.Files.createDirectories(to.getParentFile().toPath());linkOrCopy(from,to);}}
    /**
     * A hard link is tried first. On failure, an existing target is an error; otherwise the file
     * is copied and then synced through a read-write descriptor.
     */
    private static void linkOrCopy(File source,File target)throws IOException{try{java.nio.file.Files.createLink(target.toPath(),source.toPath());}catch(UnsupportedOperationException|IOException failure){if(java.nio.file.Files.exists(target.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))throw new IOException("Classic content staging destination already exists.",failure);java.nio.file.Files.copy(source.toPath(),target.toPath());try(RandomAccessFile output=new RandomAccessFile(target,"rw"))
        {output.getFD().sync();}}}
    /**
     * Walks the tree recursively in name order, rejecting any symbolic link. Keys are paths
     * relative to root, as returned by RemasteredPack.safePath.
     */
    private static void collect(File root,File directory,Map<String,File> files,Map<String,File> campaigns) throws IOException {
        File[] children=directory.listFiles(); if(children==null) throw new IOException("Cannot read classic installation files."); Arrays.sort(children,Comparator.comparing(File::getName));
        // DDS, JSON, XML and the voice-source table are skipped and never reach either map.
        for(File file:children){if(java.nio.file.Files.isSymbolicLink(file.toPath()))throw new IOException("Classic installation paths cannot contain links."); if(file.isDirectory()) collect(root,file,files,campaigns); else {String path=RemasteredPack.safePath(root.toPath().relativize(file.toPath()).toString()); if(path.equals("stardroid-unit-voice-sources.tsv")||path.endsWith(".dds")||path.endsWith(".json")||path.endsWith(".xml"))continue;
                // Campaign, music and rez text files are kept apart from the core archive content.
                if(path.startsWith("campaign/")||path.startsWith("music/")||(path.startsWith("rez/")&&path.endsWith(".txt"))) campaigns.put(path,file); else files.put(path,file);}}}
    /**
     * Each required file must be present and non-empty. Every tileset needs all five of its parts,
     * and each race needs its console image and its status button layout.
     */
    private static void validateCore(Map<String,File> files) throws IOException {
        String[] required={"arr/units.dat","arr/weapons.dat","arr/flingy.dat","arr/sprites.dat","arr/images.dat","arr/images.tbl","arr/sfxdata.dat","arr/sfxdata.tbl","arr/portdata.dat","arr/portdata.tbl","arr/orders.dat","arr/techdata.dat","arr/upgrades.dat","scripts/iscript.bin","scripts/aiscript.bin","scripts/bwscript.bin","rez/stat_txt.tbl","rez/network.tbl","rez/tips.tbl","game/tunit.pcx","font/font8.fnt","font/font10.fnt","font/font16.fnt","unit/cmdbtns/cmdicons.grp","rez/glumain.bin","rez/statres.bin","rez/statdata.bin"};
        for(String path:required) require(files,path);
        for(String race:new String[]{"t","p","z"}){require(files,"game/"+race+"console.pcx");require(files,"rez/statbtn"+race+".bin");}
        for(String tileset:new String[]{"badlands","platform","install","ashworld","jungle","desert","ice","twilight"})for(String suffix:new String[]{"cv5","vf4","vx4ex","vr4","wpe"})require(files,"tileset/"+tileset+"."+suffix);
        // Each pair holds an exact expected byte length and an index into required. For example,
        // {5460,1} requires arr/weapons.dat to be exactly 5460 bytes long.
        int[][]tables={{19876,0},{5460,1},{3135,2},{3229,3},{37962,4}};
        for(int[]table:tables)if(files.get(required[table[1]]).length()!=table[0])throw new IOException("This installation uses an unsupported classic data-table format: "+required[table[1]]+".");
    }
    /**
     * A missing entry and a zero-length file are both reported as missing content.
     */
    private static void require(Map<String,File> files,String name) throws IOException {File file=files.get(name);if(file==null||file.length()==0)throw new IOException("The installation is missing classic content: "+name+".");}
}
