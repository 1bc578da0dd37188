package com.solmetix.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solmetix.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Test support: the stand-in servers of stubs/server, and waiting for the app's background work;
 * starting MainActivity, and reading and tapping its views, dialogs and toasts.
 */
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
            idleMainLooper()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Runs what is due on the main looper. */
    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    val FINE_LOCATION = listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    val FINE_AND_COARSE_LOCATION = FINE_LOCATION + Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Starts MainActivity as the README does: the app pointed at the stand-ins (with [hereKey], then
     * [settings]), its app-wide repos dropped, [grantPermissions] granted and [lastKnownFix] as the GPS's
     * last fix. Then it accepts the disclaimer, presses "Later" on the truck-setup prompt when
     * [pressLaterOnTruckSetup], and waits for the built-in places when [waitForPlaces].
     */
    fun startMainActivity(
        hereKey: String? = null,
        grantPermissions: List<String> = emptyList(),
        lastKnownFix: LatLng? = null,
        pressLaterOnTruckSetup: Boolean = false,
        waitForPlaces: Boolean = true,
        settings: () -> Unit = {},
    ): MainActivity {
        pointAppAtStubs()
        set("HERE_API_KEY", hereKey)
        settings()
        resetRepos()
        val app = RuntimeEnvironment.getApplication()
        if (grantPermissions.isNotEmpty()) shadowOf(app).grantPermissions(*grantPermissions.toTypedArray())
        if (lastKnownFix != null) {
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lastKnownFix.latitude; longitude = lastKnownFix.longitude; time = System.currentTimeMillis()
                })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE)                               // disclaimer: "I understand"
        if (pressLaterOnTruckSetup) pressButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE)   // truck setup: "Later"
        if (waitForPlaces) waitFor { activity.places.builtInCount > 0 }
        return activity
    }

    /** [root] and every view below it, each parent before its children. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The texts of the TextViews in [root]'s tree, in order. */
    fun texts(root: View): List<String> = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    /** MainActivity's bottom sheet (R.id.sheetContent, its SheetUi's parent). */
    fun sheet(activity: MainActivity): View = activity.findViewById(R.id.sheetContent)

    fun sheetTexts(activity: MainActivity): List<String> = texts(sheet(activity))

    /**
     * Taps the view in [root]'s tree whose text starts with [text] (is [text], when [wholeText]), or the
     * nearest clickable view around it, then idles the main looper.
     */
    fun tap(root: View, text: String, wholeText: Boolean = false) {
        var view: View = views(root).firstOrNull {
            it is TextView && if (wholeText) it.text.toString() == text else it.text.startsWith(text)
        } ?: error("no \"$text\" to tap")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idleMainLooper()
    }

    /** Taps the sheet view showing [text] (see the other [tap]); then, when [waitWhileBusy], waits out busy work. */
    fun tap(activity: MainActivity, text: String, wholeText: Boolean = false, waitWhileBusy: Boolean = false) {
        tap(sheet(activity), text, wholeText)
        if (waitWhileBusy) waitFor { !activity.busy }
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses [dialog]'s [button] (AlertDialog.BUTTON_POSITIVE and the like) and idles the main looper. */
    fun pressButton(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idleMainLooper()
    }

    /** Whether [dialog] is showing with a text that contains [text]. */
    fun dialogShows(dialog: AlertDialog, text: String) = dialog.isShowing && texts(dialog.window!!.decorView).any { text in it }

    /** [dialog]'s text fields, in order. */
    fun dialogFields(dialog: AlertDialog): List<EditText> = views(dialog.window!!.decorView).filterIsInstance<EditText>()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
}
