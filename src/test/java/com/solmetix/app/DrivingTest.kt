package com.solmetix.app

import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Driving a planned trip with NavService, started the way the host starts it. */
@RunWith(RobolectricTestRunner::class)
class DrivingTest {
    @After
    fun endSession() { NavSession.mutableState.value = null; NavSession.route = null; NavSession.stops = emptyList() }

    private fun serviceFor(started: ServiceController<NavService>? = null): ServiceController<NavService> {
        val intent = shadowOf(TripUi.app()).nextStartedService
        return (started?.withIntent(intent) ?: Robolectric.buildService(NavService::class.java, intent).create()).startCommand(0, 1)
            .also { Stubs.idleMainLooper() }
    }

    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun visible(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun dialogItems() = Stubs.latestDialog().listView.adapter.let { ad -> List(ad.count) { ad.getItem(it).toString() } }

    @Test
    fun startGuidesAlongTheRouteAndArrives() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        TripUi.fix(LatLng(32.78, -96.80), 0f)
        TripUi.planTo(a, TripUi.place(a, "Eastfield Truck Stop"))
        Stubs.tap(a, "Start", waitWhileBusy = true)
        val service = serviceFor()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Drive east for 4.4 miles.", tts().lastSpokenText)
        val r = NavSession.route!!
        TripUi.fix(r.points[40])
        assertEquals(listOf("↑", "0.7 mi", "Continue east.", "5.2 mi  •  6 min"),
            listOf(R.id.navArrow, R.id.navDistance, R.id.navInstruction, R.id.navRemaining).map { TripUi.text(a, it) })
        assertEquals("In half a mile, continue east for 4.4 miles.", tts().lastSpokenText)
        // The I-30 weigh station two miles ahead: alert card, spoken once, offered first in the report menu.
        Stubs.waitFor { TripUi.fix(r.points[60]); visible(a, R.id.alertCard) }
        assertEquals("⚖ I-30 Eastbound Inspection Station", TripUi.text(a, R.id.alertTitle))
        a.findViewById<View>(R.id.btnNavReport).performClick()
        assertEquals(listOf("⚖ I-30 Eastbound Inspection Station status…", "🚓 Police"), dialogItems().take(2))
        Stubs.latestDialog().dismiss()
        for (i in 61 until r.points.size) TripUi.fix(r.points[i])
        val spoken = tts().spokenTextList
        assertEquals(listOf("Weigh station in 2 miles. No recent reports."), spoken.filter { it.startsWith("Weigh") })
        assertEquals(listOf("You have arrived at your destination.", "You have arrived at Eastfield Truck Stop."), spoken.takeLast(2))
        // Back to the home layout; the service steps down after the last line.
        assertTrue(!visible(a, R.id.navTop) && visible(a, R.id.topBar))
        assertEquals(MainActivity.Page.HOME, a.page)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun speedHosAndHazardWarnOnceAndOffRouteReroutesKeepingTheStop() {
        HosClock(driveLeftSec = 3500.0).save(TripUi.app())
        val a = Stubs.startMainActivity(hereKey = "test-key", grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        TripUi.fix(LatLng(32.78, -96.80), 0f)
        TripUi.planTo(a, TripUi.place(a, "Eastfield Truck Stop"))
        a.showPlace(TripUi.pin("Drop", 32.79, -96.70)) {}
        Stubs.tap(a, "Add stop", waitWhileBusy = true)
        Stubs.tap(a, "Start", waitWhileBusy = true)
        val r = NavSession.route!!
        runBlocking { Repos.community(TripUi.app()).addHazard("debris", r.points[20]) }
        val service = serviceFor()
        // 30 m/s under HERE's 45 mph limit near the start, then 65 mph; the hazard shows once loaded.
        Stubs.waitFor { TripUi.fix(r.points[0], 30f); visible(a, R.id.alertCard) }
        for (i in 1..12) {
            TripUi.fix(r.points[i], 30f)
            if (i == 3) {
                assertEquals("45", TripUi.text(a, R.id.limitValue))
                assertEquals(a.ui.color(R.color.danger), a.findViewById<TextView>(R.id.navSpeed).currentTextColor)
            }
        }
        assertEquals(a.ui.color(R.color.text_main), a.findViewById<TextView>(R.id.navSpeed).currentTextColor)
        assertTrue(TripUi.text(a, R.id.navHos).startsWith("HOS  Drive 0:58"))
        assertEquals(listOf("Check your speed. Truck limit is 45.", "Debris on road reported ahead in 2 miles.",
            "One hour of drive time left."), tts().spokenTextList.sorted())
        // Four fixes a kilometre off the road: rerouted through the stop still ahead.
        repeat(4) { TripUi.fix(LatLng(r.points[12].latitude + 0.01, r.points[12].longitude), 30f) }
        Stubs.waitFor { NavSession.route !== r }
        assertEquals("Route recalculated.", tts().lastSpokenText)
        assertEquals(listOf("Drop"), NavSession.stops.map { it.name })
        assertEquals(1, NavSession.route!!.stopIndices.size)
        // "End route" in the notification stops the service and leaves navigation.
        val n = shadowOf(TripUi.app().getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("End route", n.actions[0].title)
        service.withIntent(shadowOf(n.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        Stubs.idleMainLooper()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(!visible(a, R.id.navTop) && NavSession.state.value == null)
    }

    @Test
    fun lanesWhatsAheadAddStopAndGoAndEndButton() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        // On I-35E southbound, whose turn lanes the Overpass stand-in holds, with a stop at its end.
        TripUi.fix(LatLng(32.79, -96.817), 0f)
        TripUi.planTo(a, TripUi.pin("South", 32.748, -96.802))
        a.showPlace(TripUi.pin("Stop", 32.776, -96.812)) {}
        Stubs.tap(a, "Add stop", waitWhileBusy = true)
        Stubs.tap(a, "Start", waitWhileBusy = true)
        val service = serviceFor()
        val r = NavSession.route!!
        TripUi.fix(r.points[0])
        val lanes = a.findViewById<ViewGroup>(R.id.laneRow)
        Stubs.waitFor { TripUi.fix(r.points[1]); lanes.childCount > 0 }
        assertEquals(listOf("↑", "↑", "↑↗", "↗"), List(lanes.childCount) { (lanes.getChildAt(it) as TextView).text.toString() })
        // What's ahead? → diesel ahead on the route.
        a.findViewById<View>(R.id.btnAhead).performClick()
        assertEquals("Diesel", dialogItems()[2])
        Stubs.latestDialog().listView.performItemClick(null, 2, 2)
        Stubs.waitFor { !a.busy }
        assertTrue(TripUi.sheet(a), TripUi.sheet(a).startsWith("←\nDiesel\nAhead on your route • "))
        // Add stop & go: routed through the new stop first and the service started again.
        a.showPlace(TripUi.pin("Extra", 32.77, -96.81)) {}
        Stubs.tap(a, "Add stop & go", waitWhileBusy = true)
        serviceFor(service)
        assertEquals("Stop added: Extra", Stubs.latestToast())
        assertEquals(listOf("Extra", "Stop"), NavSession.stops.map { it.name })
        assertEquals(2, NavSession.route!!.stopIndices.size)
        a.findViewById<View>(R.id.btnEndNav).performClick()
        serviceFor(service)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(MainActivity.Page.HOME, a.page)
    }
}
