/*
 * Checks that roundValue leaves values below a thousand unchanged. Larger ones, negatives
 * included, are shortened to one decimal with a k or M suffix, and a zero decimal is dropped, as
 * in 2k.
 */
package com.fenrivo.mmo.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientHelperTest {

    @Test
    void roundValueShortensThousandsAndMillionsToOneDecimal() {
        assertEquals("950", ClientHelper.roundValue(950));
        assertEquals("1.5k", ClientHelper.roundValue(1550));
        assertEquals("2k", ClientHelper.roundValue(2000));
        assertEquals("-1.5k", ClientHelper.roundValue(-1500));
        assertEquals("1.2M", ClientHelper.roundValue(1250000));
    }
}
