/*
 * Builds binary string tables from the JSON text files in a "rez" folder. convert reads
 * network.json through ClassicLayouts140.labels, takes one text for each key of the fixed NETWORK
 * list in that order, and writes network.tbl. It then does the same for the optional
 * tips_txt.json, taking keys in the file's own array order, and writes tips.tbl. table packs an
 * ordered list into a count, one offset per string and NUL-terminated UTF-8 bytes, and put writes
 * each 16-bit value.
 */
package org.welvitec.androidtest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClassicStrings140 {
    /**
     * A key's position in this array is its string's index in network.tbl, so inserting, removing
     * or reordering a key shifts every later entry. Keys are lowercased before lookup, and
     * suffixes such as "-1" stay part of the key.
     */
    private static final String[] NETWORK = ("strDELETE_ERR_s strREPLACE_ERR_s strCONFIRM_REPLACE_s"
            + " strCONFIRM_DELETE_s strSAVE_TOO_MANY_ERR strRESERVED_FILENAME strZERG strTERRAN"
            + " strPROTOSS strRANDOM strCOMPUTER strHOURS strHOUR strMINUTES strMINUTE"
            + " strCONTINUEWARNING strBADFILECHARS errCANTPLACE_sdd strTEAM1 strTEAM2 strTEAM3"
            + " strTEAM4 strFORCE1 strFORCE2 strFORCE3 strFORCE4 strOBSERVER strOBSERVERS"
            + " strNATION_TERRAN_0 strNATION_TERRAN_1 strNATION_TERRAN_2 strNATION_TERRAN_3"
            + " strNATION_TERRAN_4 strNATION_TERRAN_5 strNATION_TERRAN_6 strNATION_TERRAN_7"
            + " strNATION_ZERG_0 strNATION_ZERG_1 strNATION_ZERG_2 strNATION_ZERG_3"
            + " strNATION_ZERG_4 strNATION_ZERG_5 strNATION_ZERG_6 strNATION_ZERG_7"
            + " strNATION_PROTOSS_0 strNATION_PROTOSS_1 strNATION_PROTOSS_2 strNATION_PROTOSS_3"
            + " strNATION_PROTOSS_4 strNATION_PROTOSS_5 strNATION_PROTOSS_6 strNATION_PROTOSS_7"
            + " strELIMINATED_s strELIMINATED_d strLEFTGAME strDROPPED strPAUSED_sd strRESUMED_s"
            + " strMSGSENT strEXITBLOCKED strMAXUNITS strCANTCREATE strTARGET strLOCATION"
            + " strCHEATON strCHEATOFF strNEW_OBSERVER_REMOTE strNEW_OBSERVER_LOCAL"
            + " strFIRSTLATENCY_s strFIRSTLATENCY_s-1 strFIRSTLATENCY_s-2 strDEFAULTNAME"
            + " strILLEGAL_TEAMS strPLAYER_JOINED strPLAYER_LEFT strPLAYER_WAS_DROPPED"
            + " strIGNORING_PLAYER strUNIGNORING_PLAYER strWHISPER_TO strWHISPER_FROM"
            + " strERROR_GENERAL_NETWORK strERROR_STANDARD_SNP strERROR_INITIALIZE_PROVIDER"
            + " strERROR_INVALID_DEVICE strERROR_INVALID_PROVIDER strERROR_REGISTER_EVENTS"
            + " strERROR_INVALID_PLAYER strERROR_INVALID_CHARACTER strERROR_JOINING_GAME"
            + " strERROR_JOINING_BAD_VERSION strERROR_SEND_MESSAGE strERROR_CREATE_SINGLE"
            + " strERROR_INVALID_OPTIONS strERROR_CREATE_MULTI strERROR_NO_SAVE_FILE"
            + " strERROR_START_GAME_FAILED strERROR_LOAD_MAP strERROR_LOADING_SAVE_FILE"
            + " strERROR_NO_SAVE_SCM strERROR_FD_STARTUP strERROR_SAVE strERROR_CAMPAIGN_OPTIONS"
            + " strERROR_SPAWN_CREATE_SINGLE strERROR_SPAWN_CREATE_MULTI strERROR_SPAWN_JOIN_MULTI"
            + " strERROR_CAMPAIGN_LINK strNET_UPGRADE_FAIL strSYNC_ERROR"
            + " strSAVING strSCREEN_CAPTURE_s strBNET_REPORT_PLAYER strBNET_REPORT_GAME"
            + " strBNET_REPORT_OVERVIEW strBNET_REPORT_UNITS strBNET_REPORT_INFRASTRUCTURE"
            + " strBNET_REPORT_RESOURCES strOBJ_MELEE strOBJ_GREED_2500 strOBJ_GREED_5000"
            + " strOBJ_GREED_7500 strOBJ_GREED_10000 strOBJ_SLAUGHTER strOBJ_CTF"
            + " strOBJ_SUDDENDEATH strCTF_TAKEN_s strCTF_TAKEN_s-1 strCTF_RETURNED_s"
            + " strCTF_RETURNED_s-1 strCTF_CAPTURED_s strCTF_CAPTURED_s-1 strVOICE_NOT_SETUP"
            + " strVOICE_MULTI_ONLY strVOICE_NODIRECTSOUND strVOICE_VOXERRORFNF"
            + " strVOICE_SNDALLOCATED strVOICE_VOXINTERNAL strVOICE_CAPTUREINIT"
            + " strVOICE_SNDGENERIC strVOICE_VOICEINIT strMUSIC_ON_NETDRIVE strRACE_ERR_ZERG"
            + " strRACE_ERR_PROTOSS strRACE_ERR_TERRAN_EXP strRACE_ERR_ZERG_EXP"
            + " strNATION_EXP_TERRAN_0 strNATION_EXP_TERRAN_1 strNATION_EXP_TERRAN_2"
            + " strNATION_EXP_TERRAN_3 strNATION_EXP_TERRAN_4 strNATION_EXP_TERRAN_5"
            + " strNATION_EXP_TERRAN_6 strNATION_EXP_TERRAN_7 strNATION_EXP_ZERG_0"
            + " strNATION_EXP_ZERG_1 strNATION_EXP_ZERG_2 strNATION_EXP_ZERG_3"
            + " strNATION_EXP_ZERG_4 strNATION_EXP_ZERG_5 strNATION_EXP_ZERG_6"
            + " strNATION_EXP_ZERG_7 strNATION_EXP_PROTOSS_0 strNATION_EXP_PROTOSS_1"
            + " strNATION_EXP_PROTOSS_2 strNATION_EXP_PROTOSS_3 strNATION_EXP_PROTOSS_4"
            + " strNATION_EXP_PROTOSS_5 strNATION_EXP_PROTOSS_6 strNATION_EXP_PROTOSS_7")
            .split(" ");

    /**
     * rezRoot is the parent of the "rez" folder, and all reads and writes happen inside it.
     * network.tbl is written before the tips are read, so a tips failure leaves it in place.
     */
    static void convert(File rezRoot) throws IOException {
        File rez = new File(rezRoot, "rez");
        Map<String, String> labels = ClassicLayouts140.labels(Files.readAllBytes(
                new File(rez, "network.json").toPath()));
        List<String> texts = new ArrayList<>();
        for (String key : NETWORK) {
            String value = labels.get(key.toLowerCase(Locale.ROOT));
            // Every network key is required, and one missing label aborts before network.tbl is
            // written.
            if (value == null) throw new IOException("Classic network text is missing: " + key);
            texts.add(value);
        }
        Files.write(new File(rez, "network.tbl").toPath(), table(texts));

        File tipsFile = new File(rez, "tips_txt.json");
        // Without a tips file only network.tbl is produced.
        if (!tipsFile.isFile()) return;
        byte[] tipData = Files.readAllBytes(tipsFile.toPath());
        Map<String, String> tipLabels = ClassicLayouts140.labels(tipData);
        try {
            String raw = new String(tipData, StandardCharsets.UTF_8);
            // A leading byte-order mark is dropped so that parsing starts at the array itself.
            JSONArray tips = new JSONArray(raw.startsWith("\uFEFF") ? raw.substring(1) : raw);
            texts.clear();
            for (int i = 0; i < tips.length(); ++i) {
                JSONObject tip = tips.getJSONObject(i);
                // Each tip uses "Key" and falls back to "id". An unmatched key gives an empty
                // string, so tips.tbl keeps one entry per array element. An empty array still
                // fails the count check in table.
                texts.add(tipLabels.getOrDefault(tip.optString("Key", tip.optString("id"))
                        .toLowerCase(Locale.ROOT), ""));
            }
            Files.write(new File(rez, "tips.tbl").toPath(), table(texts));
        } catch (JSONException error) {
            throw new IOException("Invalid classic tip text.", error);
        }
    }

    /**
     * The layout is the count at byte 0, offset i at byte 2+2i, then the strings, each followed by
     * a zero byte. For example, ["a","bc",""] gives an 8-byte header, offsets 8, 10 and 13, and a
     * 14-byte table.
     */
    static byte[] table(List<String> texts) throws IOException {
        if (texts.isEmpty() || texts.size() > 10_000) throw new IOException("Invalid classic text count.");
        // end starts as the header size and grows to the total table length as each string is
        // measured.
        int end = texts.size() * 2 + 2;
        List<byte[]> encoded = new ArrayList<>();
        for (String value : texts) {
            // An embedded NUL would end the string early when it is read back, because NUL is the
            // terminator.
            if (value.indexOf('\0') >= 0) throw new IOException("Invalid classic text value.");
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // Checking before adding keeps end at 65535 or less, so every offset written by put
            // fits in 16 bits.
            if (bytes.length > 65_534 - end) throw new IOException("Classic text table is too large.");
            encoded.add(bytes);
            end += bytes.length + 1;
        }
        // A new array is zero-filled, so each string's terminating NUL is already there without
        // being written.
        byte[] table = new byte[end];
        put(table, 0, texts.size());
        int at = texts.size() * 2 + 2;
        for (int i = 0; i < encoded.size(); ++i) {
            byte[] bytes = encoded.get(i);
            put(table, i * 2 + 2, at);
            System.arraycopy(bytes, 0, table, at, bytes.length);
            at += bytes.length + 1;
        }
        return table;
    }

    /**
     * Stores value little-endian in two bytes. Bits above 16 would be dropped, and the size checks
     * in table keep values below that limit.
     */
    private static void put(byte[] table, int at, int value) {
        table[at] = (byte) value;
        table[at + 1] = (byte) (value >>> 8);
    }

    private ClassicStrings140() {}
}
