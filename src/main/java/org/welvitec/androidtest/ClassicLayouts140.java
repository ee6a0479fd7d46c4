/*
 * Converts a JSON dialog descriptor into a packed little-endian binary layout, and reads the label
 * and hotkey tables that feed it. labels() builds a text map with lowercased keys, and convert()
 * uses it to fill in each control's text; hotkeyLabels192() collects the content keys of controls
 * flagged WS_HOTKEY. convert() filters and renumbers controls through mapId() and gathers each one
 * into an Entry with its movies. It then writes fixed-size records followed by a NUL-terminated
 * UTF-8 string pool whose offsets count from the start of the output.
 */
package org.welvitec.androidtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClassicLayouts140 {
    /**
     * Byte sizes of one dialog or control record and of one movie record; every record offset and
     * string offset in convert() is derived from them.
     */
    private static final int RECORD = 86, MOVIE = 30;
    private static final Map<String, Integer> FLAGS = new HashMap<>();
    static {
        FLAGS.put("WS_VISIBLE", 0x008); FLAGS.put("WS_TABSTOP", 0x010);
        FLAGS.put("CTRL_ESCAPE", 0x040); FLAGS.put("WS_HOTKEY", 0x200);
        FLAGS.put("RC_SMALLTEXT", 0x400); FLAGS.put("RC_BIGTEXT", 0x800);
        FLAGS.put("WS_EX_TRANSPARENT", 0x2000); FLAGS.put("RC_BIGGERTEXT", 0x4000);
        FLAGS.put("RC_NO_TEXTKERN", 0x10000); FLAGS.put("CTRL_TRANSLUCENT", 0x40000);
        FLAGS.put("CTRL_ENTER", 0x80000); FLAGS.put("FB_HTEXTLEFT", 0x100000);
        FLAGS.put("FB_HTEXTCENTER", 0x200000); FLAGS.put("FB_HTEXTRIGHT", 0x400000);
        FLAGS.put("FB_VTEXTTOP", 0x1000000); FLAGS.put("FB_VTEXTCENTER", 0x2000000);
        FLAGS.put("FB_VTEXTBOTTOM", 0x4000000);
    }

    /**
     * Rejects null input and anything over 2 MiB before decoding, and drops one leading byte-order
     * mark so the JSON parser sees the opening bracket.
     */
    private static String utf8(byte[] data) throws IOException { if (data == null || data.length > 2 * 1024 * 1024) throw new IOException("Invalid dialog metadata size."); String s = new String(data, StandardCharsets.UTF_8); return s.startsWith("\uFEFF") ? s.substring(1) : s; }
    /**
     * "Key" is used when present and "id" otherwise; a later item with the same lowercased key
     * overwrites an earlier one. Non-objects, empty or 256+ character keys and values over 4096
     * characters after unescaping are skipped, not rejected.
     */
    static Map<String,String> labels(byte[] data) throws IOException {
        try {
            JSONArray values = new JSONArray(utf8(data)); if (values.length() > 20000) throw new IOException("Too many menu labels.");
            Map<String,String> out = new HashMap<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i); if (item == null) continue;
                String key = item.optString("Key", item.optString("id")), value = escapes(item.optString("Value"));
                if (!key.isEmpty() && key.length() < 256 && value.length() <= 4096) out.put(key.toLowerCase(Locale.ROOT), value);
            }
            return out;
        } catch (JSONException error) { throw new IOException("Invalid menu labels.", error); }
    }
    /**
     * Collects the same lowercased content strings that convert() looks up in the labels map,
     * limited to children flagged WS_HOTKEY.
     */
    static Set<String> hotkeyLabels192(byte[] data) throws IOException {
        try {
            JSONObject root = new JSONObject(utf8(data)); JSONArray children = root.optJSONArray("children");
            if (!"DIALOG".equals(root.optString("type")) || children == null || children.length() > 512) throw new IOException("Invalid dialog controls.");
            Set<String> out = new HashSet<>();
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child != null && flag(child, "WS_HOTKEY")) {
                    String text = child.optString("content"); if (!text.isEmpty() && text.length() < 256) out.add(text.toLowerCase(Locale.ROOT));
                }
            }
            return out;
        } catch (JSONException error) { throw new IOException("Invalid dialog metadata.", error); }
    }
    private static String escapes(String value) {
        for (int pass = 0; pass < 2; pass++) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(i + 1);
                    if (next == '\\') { out.append('\\'); i++; }
                    else if (next == 'n' || next == 'r' || next == 't') { out.append(next == 'n' ? '\n' : (next == 'r' ? '\r' : '\t')); i++; }
                    else if (next == 'u' && i + 5 < value.length()) {
                        try { out.append((char)Integer.parseInt(value.substring(i + 2, i + 6), 16)); i += 5; } catch (NumberFormatException ignored) { out.append(c); }
                    } else out.append(c);
                } else out.append(c);
            }
            value = out.toString();
        }
        return value.replace('\0', ' ');
    }

    private static boolean flag(JSONObject control, String name) { JSONArray a = control.optJSONArray("flags"); if (a != null) for (int i = 0; i < a.length(); i++) if (name.equals(a.optString(i))) return true; return false; }
    /**
     * Unknown names add nothing; ["WS_VISIBLE","WS_TABSTOP"] gives 0x008 | 0x010 = 0x018.
     */
    private static int bits(JSONObject control) { int out = 0; JSONArray a = control.optJSONArray("flags"); if (a != null) for (int i = 0; i < a.length(); i++) out |= FLAGS.getOrDefault(a.optString(i), 0); return out; }
    private static int type(String name) { switch (name) { case "DEFPUSHBUTTON": return 1; case "PUSHBUTTON": return 2; case "CHECKBOX": return 3; case "RADIOBUTTON": return 4; case "RECT": return 5; case "EDITTEXT": return 8; case "LTEXT": return 9; case "CTEXT": return 10; case "RTEXT": return 11; case "LISTBOX": return 12; case "COMBOBOX": return 13; case "FLCBTN": return 14; case "SLIDER": return 15; default: return -1; } }
    /**
     * "Rez\Glumain.bin" becomes "rez/glumain.bin"; absolute paths, colons, NULs and "." or ".."
     * segments throw instead.
     */
    private static String path(String value) throws IOException { String out = value.replace('\\','/').toLowerCase(Locale.ROOT); if (out.startsWith("/") || out.contains(":") || out.indexOf(0) >= 0) throw new IOException("Invalid dialog asset path."); for (String item : out.split("/")) if (item.equals("..") || item.equals(".")) throw new IOException("Invalid dialog asset path."); return out; }
    /**
     * Needs exactly four whole numbers from 0 to 4096, used as x, y, width, height; a missing
     * value reads as NaN and 12.5 fails the rint check, so both throw.
     */
    private static int[] rect(JSONObject object) throws IOException { JSONArray a = object.optJSONArray("rect"); if (a == null || a.length() != 4) throw new IOException("Missing dialog rectangle."); int[] out = new int[4]; for (int i = 0; i < 4; i++) { double value = a.optDouble(i, Double.NaN); if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 4096) throw new IOException("Invalid dialog rectangle."); out[i] = (int)value; } return out; }
    /**
     * Builds an empty-text control with type 9, the code type() gives LTEXT, and only flag 0x008,
     * which FLAGS names WS_VISIBLE.
     */
    private static Entry label(int id, int x, int y, int width, int height) { Entry e = new Entry(); e.id = id; e.type = 9; e.flags = 0x008; e.rect = new int[]{x, y, width, height}; e.text = ""; return e; }
    /**
     * Returns the id written for a descriptor id, or -1 to drop the control. For example glujoin
     * 15 becomes 14, gluchat 9 becomes 7 and options 6 becomes 4; dialogs without a rule keep the
     * low 16 bits, so 70000 becomes 4464.
     */
    private static int mapId(String dialog, int source) { if ((dialog.equals("glucmpgn") || dialog.equals("gluexpcmpgn")) && (source == 12 || source == 13)) return -1; if (dialog.equals("glujoin")) { if (source == 13) return -1; if (source >= 14 && source <= 16) return source - 1; } if (dialog.equals("gamemenu")) { if (source == 8 || source == 9) return -1; if (source >= 5 && source <= 7) return source - 1; } if (dialog.equals("options")) { if (source == 4 || source == 5) return -1; if (source == 6) return 4; } if (dialog.equals("gluchat")) { switch (source) { case 6: return 1; case 7: return 2; case 8: return 3; case 9: return 7; case 10: return 8; case 11: return 5; case 12: return 4; default: return -1; } }
        // Main menu keeps only the listed controls, renumbering two of them.
        if (dialog.equals("glumain")) {
            if (source == 1 || source == 2 || source == 3 || source == 4 || source == 6 || source == 7 || source == 8) {
                return source;
            }
            if (source == 12) return 5;
            if (source == 16) return 9;
            return -1;
        }
        return source & 0xffff; }
    static byte[] convert(String asset, byte[] descriptor, Map<String,String> labels) throws IOException {
        // The bare dialog name selects the mapId() rules and the synthesized labels:
        // "rez/glumain.bin" and "glumain.ui.json" both give "glumain".
        String normalized = path(asset); String dialog = normalized.startsWith("rez/") ? normalized.substring(4) : normalized; dialog = dialog.replaceFirst("\\.(bin|ui\\.json)$", "");
        try {
            JSONObject root = new JSONObject(utf8(descriptor)); JSONArray children = root.optJSONArray("children");
            if (!"DIALOG".equals(root.optString("type")) || children == null || children.length() > 512) throw new IOException("Invalid dialog controls.");
            List<Entry> entries = new ArrayList<>(); Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < children.length(); i++) {
                JSONObject control = children.optJSONObject(i); if (control == null) continue; int type = type(control.optString("type")); if (type < 0) continue;
                // A missing id reads as 0. Mapped ids must be unique except 0xffff, and seen holds
                // mapped ids, so the gluconn and glucustm checks below test mapped ids.
                int id = mapId(dialog, control.optInt("id")); if (id < 0) continue; if (!seen.add(id) && id != 0xffff) throw new IOException("Duplicate dialog control.");
                Entry entry = new Entry(); entry.id = id; entry.type = type; entry.flags = bits(control); entry.rect = rect(control);
                // RECT controls (type 5) carry an asset path with .dds renamed to .pcx; other
                // controls get the label for their lowercased content, or empty text when none
                // matches.
                String content = control.optString("content"); entry.text = type == 5 ? path(content).replaceFirst("\\.dds$", ".pcx") : labels.getOrDefault(content.toLowerCase(Locale.ROOT), "");
                // FLCBTN controls default their text box to the whole control, so width 120 and
                // height 40 give 0, 0, 119, 39; a TEXTBOX child replaces it.
                if (type == 14) entry.textbox = new int[]{0,0,Math.max(0,entry.rect[2]-1),Math.max(0,entry.rect[3]-1)};
                // The last TEXTBOX or HOTBOX child wins. FLC children not flagged RC_FLC_HD become
                // movies renamed from .webm to .smk, with bits 1, 2, 4 and 8 for FLC_FADEIN,
                // FLC_FADED, FLC_LOOP and FLC_MOUSEOVER.
                JSONArray details = control.optJSONArray("children"); if (details != null) { if (details.length() > 128) throw new IOException("Too many dialog decorations."); for (int k = 0; k < details.length(); k++) { JSONObject detail = details.optJSONObject(k); if (detail == null) continue; String kind = detail.optString("type"); if (kind.equals("TEXTBOX")) entry.textbox = rect(detail); else if (kind.equals("HOTBOX")) entry.hotbox = rect(detail); else if (kind.equals("FLC") && !flag(detail, "RC_FLC_HD")) { Animation movie = new Animation(); movie.name = path(detail.optString("content")).replaceFirst("\\.webm$", ".smk"); int[] r = rect(detail); movie.x=r[0]; movie.y=r[1]; movie.flags=(flag(detail,"FLC_FADEIN")?1:0)|(flag(detail,"FLC_FADED")?2:0)|(flag(detail,"FLC_LOOP")?4:0)|(flag(detail,"FLC_MOUSEOVER")?8:0); entry.movies.add(movie); } } }
                entries.add(entry);
            }
            // Add an empty label when the descriptor lacks control 14.
            if (dialog.equals("gluconn") && !seen.contains(14)) entries.add(label(14, 35, 255, 220, 20));
            // Add empty labels when the descriptor lacks controls 10 and 11.
            if (dialog.equals("glucustm")) {
                if (!seen.contains(10)) entries.add(label(10, 418, 242, 172, 20));
                if (!seen.contains(11)) entries.add(label(11, 418, 262, 172, 20));
            }
            if (entries.isEmpty() || entries.size() > 512) throw new IOException("Empty dialog metadata.");
            // Layout: dialog record, one record per control, movie records, then the string pool.
            int movies = 0; for (Entry entry : entries) movies += entry.movies.size(); int ui = (entries.size()+1)*RECORD + movies*MOVIE; ByteArrayOutputStream strings = new ByteArrayOutputStream(); byte[] out = new byte[ui]; int[] rect = rect(root);
            // Offset 0x42 of the dialog record points at the first control record, which always
            // sits at 86.
            put16(out,4,rect[0]); put16(out,6,rect[1]); put16(out,8,rect[0]+Math.max(0,rect[2]-1)); put16(out,10,rect[1]+Math.max(0,rect[3]-1)); put16(out,12,rect[2]); put16(out,14,rect[3]); put32(out,24,8); put32(out,0x42,RECORD); int movie = (entries.size()+1)*RECORD;
            // Each control record starts with the absolute offset of the next, 0 ending the chain,
            // then x, y, right, bottom, width and height; x 10, y 20, width 100, height 30 gives
            // right 109 and bottom 49. Unset hot and text boxes stay zero. Movie records follow
            // all controls, chained the same way, and a control's offset 0x42 points at its first.
            for (int i = 0; i < entries.size(); i++) { Entry entry = entries.get(i); int off=(i+1)*RECORD; int next=i+1<entries.size()?off+RECORD:0; put32(out,off,next); put16(out,off+4,entry.rect[0]); put16(out,off+6,entry.rect[1]); put16(out,off+8,entry.rect[0]+entry.rect[2]-1); put16(out,off+10,entry.rect[1]+entry.rect[3]-1); put16(out,off+12,entry.rect[2]); put16(out,off+14,entry.rect[3]); put32(out,off+20,append(strings,entry.text,ui)); put32(out,off+24,entry.flags); put16(out,off+32,entry.id); put32(out,off+34,entry.type); if(entry.hotbox!=null) for(int k=0;k<4;k++) put16(out,off+54+k*2,entry.hotbox[k]); if(entry.textbox!=null) for(int k=0;k<4;k++) put16(out,off+70+k*2,entry.textbox[k]); if(!entry.movies.isEmpty()) put32(out,off+0x42,movie); for(int m=0;m<entry.movies.size();m++){ Animation a=entry.movies.get(m); put32(out,movie,m+1<entry.movies.size()?movie+MOVIE:0); put16(out,movie+4,a.flags); put32(out,movie+10,append(strings,a.name,ui)); put16(out,movie+18,a.x); put16(out,movie+20,a.y); movie+=MOVIE; } }
            ByteArrayOutputStream result = new ByteArrayOutputStream(); result.write(out); strings.writeTo(result); return result.toByteArray();
        } catch (JSONException error) { throw new IOException("Invalid dialog metadata.", error); }
    }
    /**
     * Returns where the string will start in the final output, then writes it as UTF-8 plus a NUL;
     * with base 374, "OK" lands at 374 and the next string at 377.
     */
    private static int append(ByteArrayOutputStream out, String value, int base) throws IOException { int offset=base+out.size(); out.write(value.getBytes(StandardCharsets.UTF_8)); out.write(0); return offset; }
    /**
     * Little-endian: 0x1234 writes 0x34 then 0x12, and bits above 16 are dropped.
     */
    private static void put16(byte[] out,int offset,int value) { out[offset]=(byte)value; out[offset+1]=(byte)(value>>>8); }
    private static void put32(byte[] out,int offset,int value) { put16(out,offset,value); put16(out,offset+2,value>>>16); }
    private static final class Entry { int id,type,flags; String text=""; int[] rect, textbox, hotbox; final List<Animation> movies=new ArrayList<>(); }
    private static final class Animation { String name=""; int flags,x,y; }
}
