/*
 * Tests the text helpers: word and character wrapping, a matrix that survives its text form,
 * colour markup removal, joining, removing repeated characters, Cyrillic transliteration, email
 * checks and the password generator.
 */
package com.fenrivo.mmo.common.util;

import com.fenrivo.mmo.common.items.ItemValue;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextUtilTest {

    @Test
    void wrapTextBreaksAtSpacesKeepsLongWordsAndLineBreaks() {
        // Width 8: "one two" (7 characters) fits, adding " three" would not, and the existing
        // newline starts "four" on its own line.
        assertEquals("one two\nthree\nfour", TextUtil.wrapText("one two three\nfour", 8));
        // Width 5: the 11-character "unbreakable" stays whole on its own line and is not split.
        assertEquals("a\nunbreakable\nb", TextUtil.wrapText("a unbreakable b", 5));
    }

    @Test
    void wrapTextCuttingWordsAlsoCutsTextWithoutSpaces() {
        // With no spaces, the text is cut every 3 characters, so 8 characters give lines of 3, 3
        // and 2.
        assertEquals("日本語\nのテキ\nスト", TextUtil.wrapTextCuttingWords("日本語のテキスト", 3));
        // The URL is cut at 10 characters. The 11-character rest "mple.org ok" then breaks at its
        // space.
        assertEquals("http://exa\nmple.org\nok", TextUtil.wrapTextCuttingWords("http://example.org ok", 10));
    }

    @Test
    void itemMatrixTextReadsBackToTheSameMatrix() {
        float[] matrix = {0.213f, 0.708f, 0.071f, 0, 0, 0.213f, 0.708f, 0.071f, 0, 0,
                0.213f, 0.708f, 0.071f, 0, 0, 0, 0, 0, 1, -0.5f};
        // ItemValue's text form is the one that parseMatrix must read back into the same 20
        // floats.
        String text = new ItemValue(matrix).toString();
        assertArrayEquals(matrix, TextUtil.parseMatrix(text));
        // it is sent and stored as one token of "MATRIX:<m>" / "matrix:<m>" params
        assertFalse(text.contains(" ") || text.contains(":") || text.contains("&") || text.contains("$"));
    }

    @Test
    void stripColorsRemovesNameColourMarkup() {
        // The 6-digit and 8-digit "[#...]" colour tags and the closing "[]" are all removed,
        // leaving only the letters.
        assertEquals("Bob", TextUtil.stripColors("[#FF8000]B[#00ff0080]o[]b"));
    }

    @Test
    void notificationWordsAndTradeOffersJoinWithSpaces() {
        assertEquals("got Iron Sword", TextUtil.joinString("got Iron Sword".split(" ")));
        // A list of integers joins in the same way, and repeated values are kept.
        assertEquals("12 7 12", TextUtil.joinString(new ArrayList<>(Arrays.asList(12, 7, 12))));
    }

    @Test
    void uniqueStringKeepsFirstOfEachCharacter() {
        // Each character after its first appearance is dropped, spaces included: the repeats of 日
        // and 本 and the trailing space go, leaving "日本 語".
        assertEquals("日本 語", TextUtil.uniqueString("日本 日本語 "));
    }

    @Test
    void convertCyrillicSpellsLettersInLatin() {
        // Some letters take two or more Latin letters ("Ж" gives "Zh", "й" gives "y"), while
        // capitals and punctuation carry over.
        assertEquals("Russkiy, Zhuk", TextUtil.convertCyrillic("Русский, Жук"));
    }

    @Test
    void emailNeedsNameAtAndDottedDomain() {
        assertTrue(TextUtil.isValidEmailAddress("a.b@mail.example.org"));
        // Rejected: a domain with no dot, a space in the name, and an empty name.
        assertFalse(TextUtil.isValidEmailAddress("a@localhost"));
        assertFalse(TextUtil.isValidEmailAddress("a b@mail.org"));
        assertFalse(TextUtil.isValidEmailAddress("@mail.org"));
    }

    @Test
    void generatedPasswordUsesOnlyChosenGroups() {
        String password = new PasswordGenerator.PasswordGeneratorBuilder().useDigits(true).useLower(true)
                .useUpper(true).build().generate(8);
        // All 8 characters must come from the three chosen groups. The password itself is the
        // failure message.
        assertTrue(password.matches("[0-9a-zA-Z]{8}"), password);
        // With only digits chosen, all 20 characters must be digits.
        assertTrue(new PasswordGenerator.PasswordGeneratorBuilder().useDigits(true).build().generate(20)
                .matches("[0-9]{20}"));
    }
}
