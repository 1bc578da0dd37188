package com.solmetix.app

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommunityStoreTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    @After
    fun localAgain() = listOf("SERVER_URL", "SUPABASE_URL", "SUPABASE_KEY").forEach { Stubs.set(it, null) }

    private fun communityCard(a: MainActivity) = Stubs.sheetTexts(a).first { it.contains("fuel prices and reviews") }

    private fun seed(dir: File, table: String, vararg rows: Map<String, Any>) {
        dir.mkdirs()
        File(dir, "$table.json").writeText(JSONArray(rows.map { JSONObject(it) }).toString())
    }

    @Test
    fun homeCardSaysWhetherReportsAreSharedOrOnThisPhone() {
        assertTrue(communityCard(Stubs.startMainActivity()).contains("saved on this phone"))
        val a = Stubs.startMainActivity { Stubs.set("SERVER_URL", Stubs.server.url()) }
        assertTrue(communityCard(a).contains("shared with other SolmeTix drivers"))
    }

    @Test
    fun storeIsTheWorkerThenSupabaseThenLocal() = runBlocking {
        fun sentTo(): String {
            runBlocking { Community(ctx).addHazard("ice", LatLng(32.7, -96.8)) }
            return Stubs.server.requests().last()
        }
        Stubs.set("SUPABASE_URL", Stubs.server.url())
        assertFalse(Community(ctx).shared)   // a URL without a key stays on the phone
        Stubs.set("SUPABASE_KEY", "anon")
        assertEquals("POST /rest/v1/hazards", sentTo())
        Stubs.set("SERVER_URL", Stubs.server.url())
        assertEquals("POST /api/add/hazards", sentTo())
    }

    @Test
    fun localStoreRollsOffRowsOlderThan30DaysExceptReviewsAndPlaces() {
        val dir = File(ctx.filesDir, "rows")
        val store = LocalStore(dir)
        for (table in listOf("reports", "reviews", "places")) {
            seed(dir, table, mapOf("place_id" to "old", "at_ms" to now - 31 * 24 * hour),
                mapOf("place_id" to "month", "at_ms" to now - 29 * 24 * hour), mapOf("place_id" to "undated"))
            store.insert(table, JSONObject().put("place_id", "new").put("at_ms", 1))
        }
        fun ids(table: String, since: Long = 0L) =
            store.byPlaces(table, listOf("old", "month", "undated", "new"), since).map { it.optString("place_id") }
        assertEquals(listOf("month", "new"), ids("reports"))
        assertEquals(listOf("old", "month", "undated", "new"), ids("reviews"))
        assertEquals(ids("reviews"), ids("places"))
        assertEquals(listOf("new"), ids("reports", now - hour))   // stamped now, not with the caller's at_ms
    }

    @Test
    fun communityReadsOnlyFreshRowsAndTheLatestPerKind() = runBlocking {
        val dir = File(ctx.filesDir, "community")
        fun report(place: String, kind: String, value: String, hoursAgo: Int) =
            mapOf("place_id" to place, "kind" to kind, "value" to value, "at_ms" to now - hoursAgo * hour)
        seed(dir, "reports", report("a", "weigh", "Open", 4), report("b", "weigh", "Closed", 2),
            report("a", "parking", "Some parking", 5), report("a", "parking", "Parking full", 1),
            report("a", "fuel", "Diesel out", 7))
        fun price(place: String, diesel: Any, hoursAgo: Int) =
            mapOf("place_id" to place, "diesel" to diesel, "at_ms" to now - hoursAgo * hour)
        seed(dir, "fuel_prices", price("a", 3.0, 8 * 24), price("b", 3.5, 1), price("b", 3.6, 2), price("b", "none", 0))
        seed(dir, "hazards", mapOf("type" to "police", "lat" to 32.7, "lon" to -96.8, "at_ms" to now - 2 * hour),
            mapOf("type" to "crash", "lat" to 32.7, "lon" to -96.8, "at_ms" to now - 4 * hour))
        val c = Community(ctx)
        // weigh reports last 3 h, others 6 h; one (the newest) per kind
        assertEquals(mapOf("a" to listOf("Parking full"), "b" to listOf("Closed")),
            c.statuses(listOf("a", "b")).mapValues { (_, rs) -> rs.map { it.value } })
        assertEquals(mapOf("b" to 3.5), c.prices(listOf("a", "b")).mapValues { it.value.diesel })   // a week at most
        assertEquals(listOf("police"), c.hazards(Box(32.0, -97.0, 33.0, -96.0)).map { it.type })   // 3 h
    }

    @Test
    fun parseIsoReadsTheTimestampForms() {
        val noon = 1714564800000L   // 2024-05-01 12:00 UTC
        assertEquals(noon, Community.parseIso("2024-05-01T12:00:00Z"))
        assertEquals(noon + 500, Community.parseIso("2024-05-01 12:00:00.5"))
        assertEquals(noon + 123, Community.parseIso("2024-05-01T12:00:00.123456+00:00"))
        assertEquals(noon - 5 * hour - hour / 2, Community.parseIso("2024-05-01T12:00:00+0530"))
        assertEquals(noon + 2 * hour, Community.parseIso("2024-05-01T12:00:00-02"))
        assertEquals(0L, Community.parseIso("yesterday"))
        assertEquals(noon, Community.parseIso(Community.iso(noon)))
    }
}
