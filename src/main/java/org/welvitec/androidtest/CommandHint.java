package org.welvitec.androidtest;

final class CommandHint {
    static String describe(String[] fields, String requirement) {
        return describe(fields, requirement, originalHotkey(fields));
    }

    static String originalHotkey(String[] fields) {
        String key = fields == null || fields.length == 0
                || fields[0] == null || fields[0].length() != 1 ? ""
                : fields[0].charAt(0) == 27 ? "Esc"
                : fields[0].charAt(0) >= 33 && fields[0].charAt(0) <= 126
                ? String.valueOf(Character.toUpperCase(fields[0].charAt(0))) : "";
        return key;
    }

    static String describe(String[] fields, String requirement, String hotkey) {
        if (fields == null || fields.length < 3) return "";
        String title = fields[1];
        if (hotkey != null && !hotkey.isEmpty()) {
            title += " [\u0003" + hotkey + "\u0002]";
        }
        StringBuilder cost = new StringBuilder();
        add(cost, number(fields, 4), "minerals");
        add(cost, number(fields, 5), "Vespene Gas");
        add(cost, number(fields, 13), "energy");
        int supply = number(fields, 14);
        if (supply > 0) {
            if (cost.length() > 0) cost.append(" \u00B7 ");
            cost.append(supply / 2);
            if (supply % 2 != 0) cost.append(".5");
            cost.append(" supply");
        }
        StringBuilder result = new StringBuilder(title);
        if (cost.length() > 0) result.append('\n').append(cost);
        if (fields.length > 8 && fields[8] != null && !fields[8].isEmpty()) {
            result.append('\n').append(fields[8]);
        }
        if (requirement != null && !requirement.isEmpty()) {
            result.append("\nRequires ").append(requirement);
        }
        return result.toString();
    }

    private static int number(String[] fields, int at) {
        try {
            return at < fields.length ? Math.max(0, Integer.parseInt(fields[at])) : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static void add(StringBuilder text, int value, String unit) {
        if (value == 0) return;
        if (text.length() > 0) text.append(" \u00B7 ");
        text.append(value).append(' ').append(unit);
    }
}
