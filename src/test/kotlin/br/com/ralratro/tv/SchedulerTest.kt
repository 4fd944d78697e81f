/*
 * Pins down the rules Scheduler uses to pick the next item by calling next at one fixed instant,
 * 10:30 local time in the manifest's zone, and checking the media id it returns or null.
 */
package br.com.ralratro.tv

import java.time.Instant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules by which Scheduler picks the next item. */
class SchedulerTest {
    // Wednesday 2026-12-16, 10:30 in São Paulo (UTC-3).
    private val wednesday1030 = Instant.parse("2026-12-16T13:30:00Z").toEpochMilli()

    /**
     * Leaves every schedule field unset unless one is passed, so an item with only an id has no
     * date, day or time limit.
     */
    private fun item(
        id: String, startDate: String? = null, endDate: String? = null, days: List<Int> = emptyList(),
        startTime: String? = null, endTime: String? = null,
    ) = Item(id, null, startDate, endDate, days, startTime, endTime)

    private fun manifest(vararg items: Item) = Manifest(
        version = "1", serverTime = "", deviceId = "d", deviceName = "TV", orientation = "landscape", companyName = "",
        timeZone = "America/Sao_Paulo", exitPassword = null, suspended = false, supportContact = "",
        playlist = Playlist("p", "Lista", items.toList()), ticker = null,
        media = listOf("a", "b", "c").associateWith { MediaInfo(it, "image", "image/png", it, 1, "/$it") },
    )

    /**
     * Uses a fresh Scheduler that treats every item as available, so a null here comes from the
     * schedule rules.
     */
    private fun pick(item: Item) = Scheduler().next(manifest(item), wednesday1030) { true }?.item?.mediaId

    @Test fun cyclesFromTheLastItemGivenAndSkipsWhatIsNotAvailableOrNotInTheManifest() {
        val s = Scheduler()
        val m = manifest(item("a"), item("b"), item("x"), item("c"))
        // b fails the availability check and x has no media entry, so four calls on one Scheduler
        // alternate between a and c, each call carrying on from the last item returned.
        assertEquals(listOf("a", "c", "a", "c"), (1..4).map { s.next(m, wednesday1030) { it.id != "b" }!!.media.id })
        assertNull(s.next(m, wednesday1030) { false })
    }

    @Test fun dateRangeIsInclusive() {
        assertEquals("a", pick(item("a", startDate = "2026-12-16", endDate = "2026-12-16")))
        assertNull(pick(item("a", endDate = "2026-12-15")))
        assertNull(pick(item("a", startDate = "2026-12-17")))
    }

    @Test fun daysOfWeekCountFromSunday() {
        assertEquals("a", pick(item("a", days = listOf(3))))
        assertNull(pick(item("a", days = listOf(0, 1, 2, 4, 5, 6))))
    }

    @Test fun timeWindowIsLocalAndMayCrossMidnight() {
        // 10:30 falls inside 10:00–11:00 but not inside 09:00–10:30, so the end time is exclusive;
        // 22:00–11:00 wraps past midnight and still covers 10:30.
        assertEquals("a", pick(item("a", startTime = "10:00", endTime = "11:00")))
        assertNull(pick(item("a", startTime = "11:00", endTime = "12:00")))
        assertNull(pick(item("a", startTime = "09:00", endTime = "10:30")))
        assertEquals("a", pick(item("a", startTime = "22:00", endTime = "11:00")))
        assertNull(pick(item("a", startTime = "22:00", endTime = "06:00")))
        // When only one bound is given, only that bound counts: a start of 10:31 excludes 10:30,
        // while an end of 10:31 lets it through.
        assertNull(pick(item("a", startTime = "10:31")))
        assertEquals("a", pick(item("a", endTime = "10:31")))
    }
}
