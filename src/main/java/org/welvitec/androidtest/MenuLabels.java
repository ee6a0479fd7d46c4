/*
 * Builds the text shown on menu widgets and reads their keyboard shortcuts. forWidget starts from
 * the widget's own text and drops its first character when flag bit 0x200 is set. With a
 * presentation string it merges that string in; without one it looks up a label for the section
 * and id through forDialog. Every chosen label ends in applyMnemonic, and forButton supplies the
 * main-menu defaults that forDialog reuses. mnemonic reads the hotkey marker back out of a raw
 * label as a key code.
 */
package org.welvitec.androidtest;

final class MenuLabels {
    static String forWidget(String section, int id, NativeArt.Widget widget, String staticPresentation) {
        // A null widget or null text becomes the empty string, so later steps never see null.
        String label = widget != null && widget.text != null ? widget.text : "";
        // The empty check keeps substring(1) from throwing on an empty label when flag 0x200 is
        // set.
        if (widget != null && (widget.flags & 0x200) != 0 && !label.isEmpty()) label = label.substring(1);
        // Without a presentation the section table decides the label; with one, the presentation
        // and the stripped raw label are merged by applyMnemonic.
        return staticPresentation == null ? forDialog(section, id, label)
            : applyMnemonic(label, staticPresentation);
    }

    /**
     * Both strings are normalised by PortText.text and then handed to PortText.preserveHotkey, raw
     * label first; forWidget and forDialog both end here.
     */
    static String applyMnemonic(String rawLabel, String rawPresentation) {
        return PortText.preserveHotkey(PortText.text(rawLabel), PortText.text(rawPresentation));
    }

    // Control character 4 marks the hotkey; the text up to the next control character names the key.
    static int mnemonic(String raw) {
        String label = PortText.text(raw);
        if (label == null) return 0;
        int marker = label.indexOf((char) 0x04);
        // A missing marker, or a marker in the last position, means there is no hotkey and gives
        // 0.
        if (marker < 0 || marker + 1 >= label.length()) return 0;
        // The key name runs from just after the marker to the next character below 0x20, or to the
        // end of the text.
        int end = marker + 1;
        while (end < label.length() && label.charAt(end) >= 0x20) end++;
        String accelerator = label.substring(marker + 1, end);
        if (accelerator.equalsIgnoreCase("Esc")) return 27;
        // A name longer than one character, other than Esc, gives 0.
        if (accelerator.length() != 1) return 0;
        char key = Character.toLowerCase(accelerator.charAt(0));
        // The key is lower-cased and then kept only if it is a letter a–z or a digit 0–9, returned
        // as its char code; for example 'S' gives 115, and anything else gives 0.
        return (key >= 0x61 && key <= 0x7A) || (key >= 0x30 && key <= 0x39) ? key : 0;
    }

    /**
     * Maps a dialog section and widget id to fixed English text. Pairs it does not know keep the
     * caller's fallback label.
     */
    static String forDialog(String section, int id, String fallback) {
        String label = switch (section) {
            case "glumain" -> switch (id) {
                case 8 -> "View Intro";
                // Other main-menu ids reuse forButton's "main" table, which answers "Back" for any
                // id it does not list.
                default -> forButton("main", id);
            };
            case "glucmpgn", "gluexpcmpgn" -> {
                // The two campaign sections share their ids and differ only in the episode
                // numerals; for example, id 6 gives Episode III or Episode IV.
                boolean expansion = section.equals("gluexpcmpgn");
                yield switch (id) {
                    case 5 -> "Load Saved";
                    case 6 -> "Protoss\nEpisode " + (expansion ? "IV" : "III");
                    case 7 -> "Terran\nEpisode " + (expansion ? "V" : "I");
                    case 8 -> "Zerg\nEpisode " + (expansion ? "VI" : "II");
                    case 9 -> "Cancel";
                    case 10 -> "Play Custom";
                    case 11 -> "Load Replay";
                    default -> fallback;
                };
            }
            case "glulogin" -> switch (id) {
                case 4 -> "OK";
                case 5 -> "Cancel";
                case 6 -> "New ID";
                case 7 -> "Delete ID";
                case 9 -> "Registry";
                default -> fallback;
            };
            case "glurdyt", "glurdyz", "glurdyp" -> switch (id) {
                case 13 -> "Start"; case 14 -> "Cancel"; case 20 -> "Replay"; case 0xFFFF -> "Objectives";
                default -> fallback; };
            case "glucustm" -> switch (id) { case 12 -> "OK"; case 13 -> "Cancel"; default -> fallback; };
            case "gluload" -> switch (id) { case 4 -> "OK"; case 5 -> "Cancel"; default -> fallback; };
            case "gluconn" -> id == 10 ? "Cancel" : fallback;
            case "glujoin" -> id == 14 ? "Cancel" : fallback;
            case "gluchat" -> id == 8 ? "Cancel" : fallback;
            case "gamemenu" -> switch (id) {
                case 0xFFFD -> "Resume Game"; case 0xFFFF -> "Game Menu"; case 1 -> "Save Game";
                case 2 -> "Load Game"; case 3 -> "Game Options"; case 4 -> "StarCraft Tips";
                case 5 -> "Mission Objectives"; case 6 -> "End Mission"; default -> fallback;
            };
            case "options" -> switch (id) {
                case 1 -> "Game Speed"; case 2 -> "Sound & Music"; case 3 -> "Video Options";
                case 4 -> "Controls"; case 0xFFFD -> "Previous"; case 0xFFFF -> "Game Options";
                default -> fallback;
            };
            case "abrtmenu" -> switch (id) {
                case 1 -> "Restart Mission"; case 2 -> "Return to menu"; case 3 -> "Exit";
                case 0xFFFD -> "Previous"; case 0xFFFF -> "End Mission"; default -> fallback;
            };
            default -> fallback;
        };
        // fallback, not label, goes first, so the hotkey merge always starts from the raw text;
        // when no case matched, both arguments are the same string.
        return applyMnemonic(fallback, label);
    }

    /**
     * Unlike forDialog, it never uses caller text: unknown sections and ids both give "Back".
     */
    static String forButton(String section, int id) {
        return switch (section) {
            case "main" -> switch (id) {
                case 2 -> "Exit";
                case 3 -> "Single Player";
                case 4 -> "Multiplayer";
                case 5 -> "App Options";
                case 8 -> "Play Introduction";
                case 9 -> "Credits";
                default -> "Back";
            };
            case "campaign" -> switch (id) {
                case 5 -> "Load Game"; case 6 -> "Protoss Campaign";
                case 7 -> "Terran Campaign"; case 8 -> "Zerg Campaign";
                case 10 -> "Custom Game"; case 11 -> "Play Replay"; default -> "Back";
            };
            default -> "Back";
        };
    }

}
