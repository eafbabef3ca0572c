package com.fenrivo.mmo.rtl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RtlFreeTypeFontGeneratorTest {

    @Test
    void rightToLeftTextIsDrawnInVisualOrder() {
        // Left-to-right text with a Hebrew word: only the word turns round.
        assertEquals("play \u05d2\u05d1\u05d0 now", RtlFreeTypeFontGenerator.visualOrder("play \u05d0\u05d1\u05d2 now").toString());
        // Arabic text: the words come right to left, a number in it keeps its digits' order and
        // brackets are mirrored.
        assertEquals("(12) \u0628\u0627 \u062f\u062c", RtlFreeTypeFontGenerator.visualOrder("\u062c\u062f \u0627\u0628 (12)").toString());
        // Plain text stays as it is.
        assertEquals("hello", RtlFreeTypeFontGenerator.visualOrder("hello").toString());
    }
}
