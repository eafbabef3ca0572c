package com.fenrivo.mmo.rtl;

/**
 * Knows which characters are written right to left, so that fonts for such languages can be
 * generated with their glyphs.
 */
public class RtlController {
    private static final RtlController instance = new RtlController();

    private final String allRtlChars;

    private RtlController() {
        // Every letter of the basic plane whose Unicode direction is right to left: Hebrew,
        // Arabic (with its presentation forms), Syriac, Thaana and the rest.
        StringBuilder chars = new StringBuilder();
        for (char c = 0; c < Character.MAX_VALUE; c++) {
            byte direction = Character.getDirectionality(c);
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                chars.append(c);
            }
        }
        allRtlChars = chars.toString();
    }

    public static RtlController getInstance() {
        return instance;
    }

    public String getAllRtlChars() {
        return allRtlChars;
    }
}
