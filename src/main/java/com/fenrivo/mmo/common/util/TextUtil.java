package com.fenrivo.mmo.common.util;

import java.util.ArrayList;

public final class TextUtil {
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґў";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya", "i", "yi",
            "ye", "g", "u"};

    /**
     * Spells Cyrillic letters in Latin ones, keeping upper case on the first letter, so "Жук"
     * becomes "Zhuk". Other characters are kept.
     */
    public static String convertCyrillic(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && !LATIN[index].isEmpty()) {
                result.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }

    /**
     * One '@' with a name before it and a dotted domain after it, and no spaces.
     */
    public static boolean isValidEmailAddress(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * Comma-separated, the form parseMatrix reads back, e.g. "1.0,0.0,0.5".
     */
    public static String joinFloat(float[] values) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(values[i]);
        }
        return result.toString();
    }

    /**
     * Space-separated, so words split at spaces join back to the same text.
     */
    public static String joinString(String[] parts) {
        return String.join(" ", parts);
    }

    public static String joinString(ArrayList<Integer> values) {
        StringBuilder result = new StringBuilder();
        for (Integer value : values) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Reads a colour matrix written by joinFloat, e.g. the 20 values of a 4x5 matrix. A value that
     * is not a number throws NumberFormatException.
     */
    public static float[] parseMatrix(String matrix) {
        String[] parts = matrix.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i].trim());
        }
        return values;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String secondsToText(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * Removes the libGDX colour markup that coloured names carry, "[#RRGGBB]", "[#RRGGBBAA]" and
     * "[]".
     */
    public static String stripColors(String text) {
        return text.replaceAll("\\[(#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?)?\\]", "");
    }

    /**
     * Each character of the text once, in the order of first appearance (a font's glyph set).
     */
    public static String uniqueString(String text) {
        StringBuilder result = new StringBuilder();
        text.codePoints().distinct().forEach(result::appendCodePoint);
        return result.toString();
    }

    /**
     * Breaks one line at spaces into lines of at most width characters, joined with "\n". A word
     * longer than width stays whole on a line of its own.
     */
    public static String wrapLine(String line, int width) {
        return wrap(line, width, false);
    }

    /**
     * Wraps every line of the text as wrapLine does; line breaks already in the text are kept.
     */
    public static String wrapText(String text, int width) {
        return wrapLines(text, width, false);
    }

    /**
     * As wrapText, but a word longer than width is also cut, so text written without spaces (wide
     * characters, links) is wrapped too.
     */
    public static String wrapTextCuttingWords(String text, int width) {
        return wrapLines(text, width, true);
    }

    private static String wrapLines(String text, int width, boolean cutWords) {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = wrap(lines[i], width, cutWords);
        }
        return String.join("\n", lines);
    }

    private static String wrap(String line, int width, boolean cutWords) {
        StringBuilder result = new StringBuilder();
        int lineLength = 0;
        for (String word : line.split(" ")) {
            while (!word.isEmpty()) {
                String piece = cutWords && word.length() > width ? word.substring(0, width) : word;
                word = word.substring(piece.length());
                if (lineLength > 0 && lineLength + 1 + piece.length() > width) {
                    result.append("\n");
                    lineLength = 0;
                } else if (lineLength > 0) {
                    result.append(" ");
                    lineLength++;
                }
                result.append(piece);
                lineLength += piece.length();
            }
        }
        return result.toString();
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
