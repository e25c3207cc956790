/*
 * Checks LocalPrefs on Robolectric's application context: reminder times written out of range are
 * clamped into clock ranges, and the map of known injured ids and names comes back as it was
 * stored.
 */
package app.baseline.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPrefsTest {
    private val prefs = LocalPrefs(ApplicationProvider.getApplicationContext())

    @Test
    fun reminderTimesAreCoercedToAClockTime() {
        assertEquals(17, prefs.reminderHour)
        prefs.reminderHour = 25; prefs.reminderMinute = -3
        prefs.resultsReminderHour = -1; prefs.resultsReminderMinute = 75
        // 25 becomes 23, -3 becomes 0, -1 becomes 0 and 75 becomes 59, each one clamped to the
        // nearer end of its hour or minute range.
        assertEquals(listOf(23, 0, 0, 59),
            listOf(prefs.reminderHour, prefs.reminderMinute, prefs.resultsReminderHour, prefs.resultsReminderMinute))
    }

    @Test
    fun knownInjuredRoundTripsIdsAndNames() {
        // The name containing '|' and the empty name check that the stored form keeps both through
        // a round trip.
        prefs.knownInjured = mapOf(3 to "Hoshiryu", 12 to "Name|with bar", 7 to "")
        assertEquals(mapOf(3 to "Hoshiryu", 12 to "Name|with bar", 7 to ""), prefs.knownInjured)
    }
}
