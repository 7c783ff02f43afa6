/*
 * Checks time formatting. Bare seconds get a leading space, minutes and hours add colon groups,
 * and a sign can be requested. Zero and laptimeMax give empty text. toTimeAuto drops the fraction
 * once the time is above its last argument: 725.2 with 600 gives 12:05.
 */
package net.sellatro.f1_2017.lib

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FuncsTest {
    @Test
    fun timesAreFormattedBySizeAndSign() {
        assertEquals(" 5.250", Funcs.toTime(5.25f, 0, 0))
        assertEquals("+ 5.250", Funcs.toTime(5.25f, 0, 1))
        assertEquals("1:23.456", Funcs.toTime(83.4565f, 0, 0))
        assertEquals("1:01:05.500", Funcs.toTime(3665.5f, 0, 0))
        assertEquals("", Funcs.toTime(0f, 0, 0))
        assertEquals("", Funcs.toTime(CommonConfig.laptimeMax, 0, 0))
        assertEquals("12:05", Funcs.toTimeAuto(725.2f, 0, 0, 600))
        assertEquals("12:05.200", Funcs.toTimeAuto(725.2f, 0, 0, 900))
        assertEquals("-1.500", Funcs.toTimeGap(-1.5f, 0, 1).replace(" ", ""))
        assertEquals("+1:05", Funcs.toTimeGap(65f, 0, 1))
    }
}
