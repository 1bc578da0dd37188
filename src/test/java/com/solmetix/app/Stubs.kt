package com.solmetix.app

import android.os.Looper
import com.solmetix.stubs.StubServer
import org.robolectric.Shadows.shadowOf

/** Test support: the stand-in servers of stubs/server, and waiting for the app's background work. */
object Stubs {
    val server: StubServer by lazy { StubServer(0).also { it.start() } }

    /** Points the routing, Overpass and Photon settings at the stand-ins; the community store stays local. */
    fun pointAppAtStubs() {
        val url = server.url()
        set("VALHALLA_URL", "$url/route")
        set("OVERPASS_URL", "$url/api/interpreter")
        set("PHOTON_URL", "$url/api/")
        set("HERE_URL", "$url/v8/routes")
        listOf("SERVER_URL", "SUPABASE_URL", "SUPABASE_KEY", "HERE_API_KEY").forEach { set(it, null) }
    }

    /** Drops the app-wide Community and PlacesRepo, so the next activity builds them for this test's settings. */
    fun resetRepos() {
        listOf("community", "places").forEach { name ->
            Repos::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Repos, null)
        }
    }

    fun set(name: String, value: String?) {
        if (value == null) System.clearProperty("solmetix.$name") else System.setProperty("solmetix.$name", value)
    }

    /** Runs the main looper until [done] holds, letting IO threads finish meanwhile. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
