package com.solmetix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * The navigation engine, running as a foreground service. The service owns
 * GPS, guidance, voice and rerouting, and publishes its state to [NavSession].
 *
 * On top of guidance it carries the rolling intelligence: weigh stations,
 * loaded once per route and watched as you approach; community hazards,
 * polled in a box around the road; and a live speed check that nudges you when
 * the truck is running over its limit.
 */
class NavService : Service() {

	private lateinit var lm: LocationManager
	private var engine: NavEngine? = null
	private var tts: TextToSpeech? = null
	private var lastLocation: Location? = null
	private var rerouting = false
	private var lastRerouteAt = 0L
	private var lastSpeedWarnAt = 0L
	/** Set once finish() has begun, so trailing fixes and a second finish() are ignored. */
	private var finishing = false

	/**
	 * SupervisorJob keeps one failed child from cancelling the rest. Main keeps all state changes
	 * on the main thread, as the location callbacks are.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

	/** The trip's final destination, kept so a reroute can head back to it. */
	private var destination: TripStop? = null

	/** Hours-of-service as of now; running while the service does. */
	private var hos = HosClock()
	private var lastHosSaveAt = 0L
	private var lastTickAt = 0L
	private val hosWarned = HashSet<String>()

	/** Lane guidance for the maneuver currently being approached. */
	private var lanesFor = -1
	private var lanes: List<Lane>? = null
	private var laneJob: Job? = null

	/** Everything genuinely ahead, loaded per route: weigh stations and hazards.
	 *  Weigh stations are fetched once; hazards are polled from the community reports. */
	private class AheadItem(
		val key: String,            // unique, "ws:<id>" or "hz:<type>:<location>:<time>"
		val alongM: Double,         // distance from origin along the route
		val place: Poi?,            // set for weigh stations
		val hazard: Hazard?,        // set for hazards
	)
	private var ahead: List<AheadItem> = emptyList()
	private var aheadJob: Job? = null

	/** Recent driver reports per weigh station, to speak and show. */
	private var weighStatus: Map<String, List<StatusReport>> = emptyMap()

	/** Ahead-items already spoken about, so none is announced twice. */
	private val alerted = HashSet<String>()

	private val listener = object : LocationListener {
		override fun onLocationChanged(location: Location) = handleLocation(location)
		@Suppress("DEPRECATION")
		override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
		override fun onProviderEnabled(provider: String) {}
		override fun onProviderDisabled(provider: String) {}
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onCreate() {
		super.onCreate()
		lm = getSystemService(LocationManager::class.java)
		// The route may be loaded before the engine is ready, so the first instruction is spoken
		// as soon as initialization succeeds.
		tts = TextToSpeech(this) { status ->
			if (status == TextToSpeech.SUCCESS) tts?.let { Voice.configure(it, this) }
			if (status == TextToSpeech.SUCCESS) {
				engine?.route?.maneuvers?.firstOrNull()?.let { speak(it.spoken) }
			}
		}
		createChannel()
		// Apply voice-setting changes on the fly - mute cuts speech mid-sentence,
		// rate/style reconfigure the voice.
		getSharedPreferences("voice", MODE_PRIVATE)
			.registerOnSharedPreferenceChangeListener(muteListener)
	}

	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly.
	 */
	private val muteListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		when (key) {
			"muted" -> if (Voice.muted(this)) tts?.stop()
			"rate", "style" -> tts?.let { runCatching { Voice.configure(it, this) } }
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == ACTION_STOP) {
			finish(arrived = false)
			return START_NOT_STICKY
		}
		val route = NavSession.route ?: run { stopSelf(); return START_NOT_STICKY }
		destination = NavSession.destination
		engine = NavEngine(route)
		hos = HosClock.load(this)
		lastTickAt = 0L
		hosWarned.clear()
		lanes = null
		lanesFor = -1
		// Cleared so a new start works after an earlier finish.
		finishing = false

		val notification = buildNotification(route.maneuvers.firstOrNull()?.shortInstruction ?: "Starting route", "")
		ServiceCompat.startForeground(
			this, NOTIF_ID, notification,
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
		)
		startLocation()
		loadAhead(route)

		NavSession.mutableState.value = NavState(route = route, destinationName = destinationName, hos = hosIfEnabled())
		return START_NOT_STICKY
	}

	private val destinationName: String get() =
		destination?.name ?: ""

	// ---- Hours of service -------------------------------------------------

	private fun hosIfEnabled(): HosClock? = if (AppSettings.hosOn(this)) hos else null

	/** Advance the clock by the time since the last fix. */
	private fun tickHos(loc: Location) {
		val now = System.currentTimeMillis()
		// The first fix after a start only sets the baseline, so no time is counted for it.
		if (lastTickAt == 0L) { lastTickAt = now; return }
		// Caps each step at 120 s so a long gap between fixes cannot add hours; a 10-minute gap
		// counts as 120 s.
		val dt = ((now - lastTickAt) / 1000.0).coerceIn(0.0, 120.0)   // cap so a gap doesn't count hours
		lastTickAt = now
		// Counts as driving only above 2.2 m/s (about 5 mph); creeping slower adds time as not
		// driving.
		val driving = loc.speed > OVER_LIMIT_MPS
		hos = hos.tick(dt, driving)
		// Save periodically so a process death loses little.
		if (now - lastHosSaveAt > 30_000L) { hos.save(this); lastHosSaveAt = now }
		// One-shot warnings as limits approach.
		warnOnce("drive60", hos.driveLeftSec, 3600.0, "One hour of drive time left.")
		warnOnce("drive30", hos.driveLeftSec, 1800.0, "Thirty minutes of drive time left. Time to find parking.")
		warnOnce("shift30", hos.shiftLeftSec, 1800.0, "Thirty minutes left on your fourteen hour clock.")
		warnOnce("break30", hos.breakDueSec, 1800.0, "Your thirty minute break is due in thirty minutes.")
	}

	private fun warnOnce(key: String, value: Double, threshold: Double, message: String) {
		// Fires only while the value is between 0 and the threshold; once it is negative it stays
		// silent. Keys are cleared only when a route starts.
		if (value in 0.0..threshold && hosWarned.add(key)) speak(message)
	}

	// ---- Location ---------------------------------------------------------

	private fun startLocation() {
		// Removes any earlier registration so a repeated start does not attach the listener twice.
		lm.removeUpdates(listener)
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
		} catch (_: Throwable) {
			// No GPS provider or permission: guidance simply gets no fixes.
		}
	}

	private fun handleLocation(loc: Location) {
		if (finishing) return   // arrival already wrapped up - ignore trailing fixes
		val e = engine ?: return
		lastLocation = loc
		val update = e.update(LatLng(loc.latitude, loc.longitude), loc.accuracy)
		update.speak?.let { speak(it) }

		checkSpeed(loc, update)
		updateLanes(e, update)
		val hosOn = AppSettings.hosOn(this)
		if (hosOn) tickHos(loc)
		val alert = checkAhead(update)

		// Only show lanes for the maneuver currently being approached.
		val showLanes = if (lanesFor == update.nextIndex && update.distToNextM < 2500) lanes else null
		NavSession.mutableState.value = NavState(e.route, destinationName, loc, update, showLanes, rerouting, if (hosOn) hos else null, alert)
		notify(update)

		if (update.arrived) finish(arrived = true)
		else if (update.offRoute) reroute(loc)
	}

	// ---- Ahead: weigh stations + hazards -----------------------------------

	/** Find everything worth a call along the route, and keep refreshing the
	 *  community hazards as we drive. Weigh stations are loaded once per route. */
	private fun loadAhead(route: TruckRoute) {
		aheadJob?.cancel()
		ahead = emptyList()
		// Cleared for every new route, so items on a rerouted road are announced again.
		alerted.clear()
		val places = Repos.places(this)
		val remote = Repos.community(this)
		aheadJob = scope.launch {
			// Weigh stations are fetched once per route, outside the loop. A failure leaves the
			// route with no stations.
			val weigh = runCatching { places.alongRoute(route, listOf(Category.WEIGH_STATION)) }.getOrDefault(emptyList())
			// Thins the route to points about 5 km apart and pads the box by 500 m, so one query
			// covers the whole road.
			val box = Box.of(Geo.thin(route.points, 5_000.0), 500.0)
			while (isActive) {
				val hazards = withContext(Dispatchers.IO) {
					runCatching { remote.hazards(box) }.getOrDefault(emptyList())
				}.mapNotNull { hz ->
					val proj = route.geometry.project(hz.location)
					// Drops hazards more than 250 m from the route line.
					if (proj.offRouteM > 250.0) null
					else AheadItem("hz:${hz.type}:${hz.location}:${hz.atMs}", proj.alongM, null, hz)
				}
				// Refresh station reports on each pass; keep the old ones if that fails.
				weighStatus = runCatching { remote.statuses(weigh.map { it.id }) }.getOrDefault(weighStatus)
				// A station with no along-route distance is placed at the origin.
				val stations = weigh.map { AheadItem("ws:${it.id}", it.alongM ?: 0.0, it, null) }
				// Sorted by distance so checkAhead's firstOrNull returns the nearest match.
				ahead = (stations + hazards).sortedBy { it.alongM }
				delay(AHEAD_REFRESH_MS)
			}
		}
	}

	/** The next ahead-item within the alert window - surfaced on screen and spoken once. */
	private fun checkAhead(u: NavEngine.Update): AheadAlert? {
		// Picks the nearest item that is at most 150 m behind and less than 3,300 m ahead. At
		// 10,000 m along, an item at 9,900 m still qualifies and one at 13,300 m does not.
		val next = ahead.firstOrNull { it.alongM > u.alongM - 150 && it.alongM - u.alongM < ALERT_AHEAD_M }
			?: return null
		// An item just passed would give a negative distance, so it shows as 0.
		val dist = (next.alongM - u.alongM).coerceAtLeast(0.0)

		val alert = next.place?.let { ws ->
			val last = weighStatus[ws.id]?.firstOrNull { it.kind == "weigh" }
			AheadAlert(next.key, "⚖ ${ws.name}",
				last?.let { "Reported ${it.value.lowercase()} • ${Fmt.ago(it.atMs)}" } ?: "No recent report - tap to report",
				dist, ws)
		} ?: next.hazard!!.let { h ->
			AheadAlert(next.key, "${h.glyph} ${Hazards.label(h.type)} reported", Fmt.ago(h.atMs), dist)
		}

		// The key is marked only when the item is spoken, and that happens only beyond 300 m. An
		// item first seen within 300 m is shown but never announced.
		if (dist > 300 && alerted.add(next.key)) {
			val say = next.place?.let { ws ->
				val last = weighStatus[ws.id]?.firstOrNull { it.kind == "weigh" }
				// Keeps only the part of the report before " -" for speech; the full value is
				// shown on screen.
				val reported = last?.let { "Drivers reported it ${it.value.substringBefore(" -").lowercase()}, ${Fmt.ago(it.atMs)}." } ?: "No recent reports."
				"Weigh station in ${Fmt.spokenDistance(dist)}. $reported"
			} ?: "${Hazards.label(next.hazard!!.type)} reported ahead in ${Fmt.spokenDistance(dist)}."
			speak(say, interrupt = false)
		}
		return alert
	}

	// ---- Speeding ---------------------------------------------------------

	private fun checkSpeed(loc: Location, u: NavEngine.Update) {
		val limit = u.speedLimitMps
		if (limit <= 0f) return                     // no data for this road
		// Warns only above the limit plus 2.2 m/s.
		val over = loc.speed > limit + OVER_LIMIT_MPS
		if (!over) return
		val now = System.currentTimeMillis()
		// Speaks at most once every 60 s while over the limit.
		if (now - lastSpeedWarnAt < SPEED_WARN_EVERY_MS) return
		lastSpeedWarnAt = now
		speak("Check your speed. Truck limit is ${Fmt.mph(limit)}.")
	}

	// ---- Lane guidance ----------------------------------------------------

	private fun updateLanes(e: NavEngine, u: NavEngine.Update) {
		val m = u.next ?: return
		// lanesFor is set before the fetch, so later fixes for the same maneuver do not start
		// another request.
		if (u.nextIndex == lanesFor) return                // already have it (or are fetching)
		// Only worry about lanes when genuinely close - ~2 miles before the junction.
		if (u.distToNextM > 3_200 || m.action == "arrive") return
		lanesFor = u.nextIndex
		lanes = null
		laneJob?.cancel()
		val thisManeuver = u.nextIndex
		val (at, heading) = e.approach(m)
		laneJob = scope.launch {
			val result = withContext(Dispatchers.IO) {
				runCatching { LaneGuide.fetch(at, heading, m) }.getOrNull()
			}
			// Drops the result if the next maneuver changed while the fetch was running.
			if (lanesFor == thisManeuver) lanes = result
		}
	}

	// ---- Rerouting --------------------------------------------------------

	private fun reroute(loc: Location) {
		val dest = destination ?: return
		val now = System.currentTimeMillis()
		// Drops off-route fixes while a reroute is running or less than 15 s after the last one
		// began.
		if (rerouting || now - lastRerouteAt < MIN_REROUTE_GAP_MS) return
		rerouting = true
		lastRerouteAt = now

		// Bearing is used only when the fix has one and the truck moves faster than 3 m/s;
		// otherwise the router gets no heading.
		val heading = loc.takeIf { it.hasBearing() && it.speed > 3f }?.bearing
		val profile = TruckProfile.load(this)

		// Keep only the stops still ahead of us and route through what's left.
		val current = engine?.route
		val currentIndex = current?.geometry?.let {
			it.project(LatLng(loc.latitude, loc.longitude))
		}?.index ?: 0
		// Keeps a stop when its route index lies past our projected position, or when the route
		// has no index for it.
		val remaining = NavSession.stops.filterIndexed { i, _ ->
			current?.stopIndices?.getOrNull(i)?.let { it > currentIndex } != false
		}

		scope.launch {
			try {
				val fresh = withContext(Dispatchers.IO) {
					val origin = LatLng(loc.latitude, loc.longitude)
					Router.route(origin, dest.location, profile, heading, remaining.map { it.location })
				}
				NavSession.route = fresh
				NavSession.stops = remaining
				engine = NavEngine(fresh)
				lanes = null
				lanesFor = -1
				loadAhead(fresh)                    // load the stations and hazards along the new road
				speak("Route recalculated.")
				NavSession.mutableState.value = NavState(fresh, destinationName, loc, hos = hosIfEnabled())
			} catch (e: Exception) {
				// The old route stays in place.
				speak("Unable to recalculate. Check your connection.")
			} finally {
				// Runs on success and on failure, so a failed reroute does not block the next one.
				rerouting = false
			}
		}
	}

	// ---- Arrival ----------------------------------------------------------

	private fun finish(arrived: Boolean) {
		// Guards against a second call from both the stop action and arrival.
		if (finishing) return
		finishing = true
		lm.removeUpdates(listener)
		aheadJob?.cancel()
		if (AppSettings.hosOn(this)) hos.save(this)
		NavSession.mutableState.value = null
		NavSession.route = null
		NavSession.stops = emptyList()
		if (arrived) {
			speak("You have arrived at $destinationName.")
			// Stay up a few seconds to deliver the line, then step down.
			scope.launch {
				delay(5_000)
				stopForegroundAndSelf()
			}
		} else {
			stopForegroundAndSelf()
		}
	}

	private fun stopForegroundAndSelf() {
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
		stopSelf()
	}

	override fun onDestroy() {
		lm.removeUpdates(listener)
		getSharedPreferences("voice", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(muteListener)
		tts?.shutdown()
		scope.cancel()
		NavSession.mutableState.value = null
		super.onDestroy()
	}

	// ---- Voice ------------------------------------------------------------

	private fun speak(text: String, interrupt: Boolean = true) {
		if (Voice.muted(this)) return
		// Guidance flushes the queue; ahead alerts use QUEUE_ADD so they wait behind it.
		val mode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
		tts?.speak(text, mode, Voice.params(), "solmetix")
	}

	// ---- Notification -----------------------------------------------------

	private fun createChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val channel = NotificationChannel(CHANNEL, "Navigation", NotificationManager.IMPORTANCE_LOW).apply {
			description = "Turn-by-turn directions while driving"
			setShowBadge(false)
		}
		getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
	}

	private fun buildNotification(title: String, text: String): Notification {
		// Request codes 0 and 1 keep the open and stop intents from replacing each other.
		val open = PendingIntent.getActivity(
			this, 0,
			Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		val end = PendingIntent.getService(
			this, 1,
			Intent(this, NavService::class.java).setAction(ACTION_STOP),
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		return NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_menu_directions)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(open)
			.addAction(0, "End route", end)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setCategory(NotificationCompat.CATEGORY_NAVIGATION)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build()
	}

	private fun notify(u: NavEngine.Update) {
		val next = u.next ?: return
		val title = "${next.arrow}  ${Fmt.distance(u.distToNextM)} - ${next.shortInstruction}"
		val text = "Arrive ${Fmt.arrivalClock(u.remainingSec)} • ${Fmt.distance(u.remainingM)} left" +
			(if (u.speedLimitMps > 0) " • Limit ${Fmt.mph(u.speedLimitMps)}" else "")
		getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(title, text))
	}

	companion object {
		private const val CHANNEL = "navigation"
		/**
		 * The foreground notification and every update share this id, so each update replaces it.
		 */
		private const val NOTIF_ID = 42
		private const val ACTION_START = "com.solmetix.START"
		private const val ACTION_STOP = "com.solmetix.STOP"
		private const val MIN_REROUTE_GAP_MS = 15_000L

		private const val SPEED_WARN_EVERY_MS = 60_000L
		private const val OVER_LIMIT_MPS = 2.2f          // ~5 mph of grace
		private const val ALERT_AHEAD_M = 3_300.0        // ~2 miles: begin telling the driver
		private const val AHEAD_REFRESH_MS = 5L * 60_000 // re-pull community hazards

		fun start(ctx: Context) {
			ContextCompat.startForegroundService(ctx, Intent(ctx, NavService::class.java).setAction(ACTION_START))
		}

		fun stop(ctx: Context) {
			ctx.startService(Intent(ctx, NavService::class.java).setAction(ACTION_STOP))
		}
	}
}
