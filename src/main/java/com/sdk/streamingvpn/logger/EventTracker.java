/*
 * Filters host names against a configured list of domains and reports per-service usage events,
 * plus errors and identity changes, to an EventTrackerApi. getInstance caches one shared instance
 * per tracker object and hands it to NetworkDiagnostic. configure must run before trackUsage
 * counts anything, because until then both domain maps are the EMPTY sentinel. trackUsage,
 * configure and resetCounters share the same EventMarker objects, so counters and notification
 * times survive reconfiguration as long as the service name stays the same.
 */
package com.sdk.streamingvpn.logger;

import com.sdk.streamingvpn.Configurator;
import com.sdk.streamingvpn.NetworkDiagnostic;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Custom tracking information for streaming statistics and errors
 */
public class EventTracker {
	private static final Logger log = LoggerHelper.getLogger(EventTracker.class);

	/**
	 * Shared instance returned by getInstance while it is called with an equal tracker object.
	 */
	private static EventTracker instance;

	// Tracker object the cached instance was created for
	private static Object originalTracker;

	/**
	 * Sentinel for "nothing configured": it is compared by identity throughout, get always misses,
	 * and put throws, so configure creates a fresh map before the first insert.
	 */
	private static final HashMap<String, EventMarker> EMPTY = new HashMap<String, EventMarker>() {
		private static final long serialVersionUID = 1L;

		@Override
		public EventMarker put(String key, EventMarker value) {
			throw new RuntimeException("Internal error! Can't modify empty map");
		}

		@Override
		public EventMarker get(Object key) {
			return null;
		}

	};

	private final EventTrackerApi api;

	private int total;

	/**
	 * Exact host names map to markers; wildcard entries are stored without their "*." prefix in
	 * both maps, so "*.example.com" also matches "example.com" exactly.
	 */
	private HashMap<String, EventMarker> fixedDomains = EMPTY, wildcardDomains = EMPTY;

	/**
	 * Per-service state; several domains share one marker when they carry the same name.
	 */
	private static class EventMarker {
		final String name;

		int counter;

		/**
		 * Time in milliseconds at or after which the next "use" event is sent; 0 makes the next
		 * hit report at once.
		 */
		long nextNotification;

		EventMarker(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "EventMarker(" + name + ", " + counter + ", " + nextNotification + ")";
		}
	}

	/**
	 * 24 hours in milliseconds: 86,400,000.
	 */
	private static final long DEFAULT_TRACK_USAGE_INTERVAL = 1000 * 60 * 60 * 24;

	private long trackUsageInterval = DEFAULT_TRACK_USAGE_INTERVAL;

	/**
	 * A null argument clears the cache and returns null. Otherwise a new instance is built,
	 * registered with NetworkDiagnostic and started after the class check, whatever its outcome; a
	 * failed lookup is only logged. An object that is not an EventTrackerApi fails with
	 * ClassCastException in the constructor.
	 */
	public static EventTracker getInstance(Object eventTracker) {
		if (eventTracker == null) {
			originalTracker = null;
			instance = null;
			return null;
		}
		if (instance != null && originalTracker != null && originalTracker.equals(eventTracker)) {
			return instance;
		}

		try {
			if (Class.forName("com.mixpanel.android.mpmetrics.MixpanelAPI").isAssignableFrom(eventTracker.getClass())) {
				originalTracker = eventTracker;
				NetworkDiagnostic.setEventTracker(instance = new EventTracker(eventTracker));
				NetworkDiagnostic.start();
			}
		} catch (Throwable t) {
			log.warning(LoggerFormatter.format("MixpanelAPI is not available ", t).toString());
			Timber.e(t);
		}

		originalTracker = eventTracker;

		NetworkDiagnostic.setEventTracker(instance = new EventTracker(eventTracker));
		NetworkDiagnostic.start();

		return instance;
	}

	private EventTracker(Object eventTracker) {
		api = (EventTrackerApi) eventTracker;
	}

	public void trackError(String message, String url) {
		api.trackMap("error", singleObjectMap(message, url));
	}

	/**
	 * Track domains for recording traffic statistics. Host names match either exactly or, if configured with a "*." prefix, for all subdomains.
	 */
	public void trackUsage(String domainName) {
		// Early filter
		if (fixedDomains != EMPTY) {
			// Exact match is tried first; the loop below runs only on a miss.
			EventMarker eventMarker = fixedDomains.get(domainName);
			if (eventMarker == null) {
				// Fast route for empty wildcard list
				if (wildcardDomains == EMPTY)
					return;

				// Strip leading labels one by one until a wildcard entry matches
				int dot;
				// Example: "a.b.example.com" is looked up as "b.example.com", then "example.com",
				// then "com", stopping at the first hit; a name without a dot, or starting with
				// one, skips the loop.
				while ((dot = domainName.indexOf('.')) > 0) {
					domainName = domainName.substring(dot + 1);
					eventMarker = wildcardDomains.get(domainName);
					if (eventMarker != null)
						break;
				}
				if (eventMarker == null)
					return;
			}
			++total;
			++eventMarker.counter;
			log.finest(eventMarker.toString());

			long now = System.currentTimeMillis();
			// The counter restarts at 1 whenever a report is sent, so it counts hits within the
			// current interval.
			if (eventMarker.nextNotification <= now) {
				eventMarker.counter = 1;
				eventMarker.nextNotification = now + trackUsageInterval;
				api.trackMap("use", singleObjectMap("service", eventMarker.name));
			}
		}
	}

	/**
	 * Acts only when the new id differs from the tracker's current distinct id. The alias and
	 * super properties are set only when the old id is longer than 20 characters, and
	 * "fire-register" is sent only for a newly registered device.
	 */
	public void identify(String dexId, boolean dexRegistered) {
		log.finest(dexId);
		if (dexId != null) {
			String oldDexId = api.getDistinctId();
			if (!dexId.equals(oldDexId)) {
				if (oldDexId != null && oldDexId.length() > 20) {
					log.info(oldDexId + " <- " + dexId + " < newDevice=" + dexRegistered);

					// Link the previous distinct id to the new one
					api.alias(dexId, oldDexId);

					try {
						// Failures building or registering the properties are logged and do not
						// stop the identify call below.
						api.registerSuperProperties(new JSONObject().put("tracking_id", dexId).put("serial", Configurator.getInstance().getSerialNumber()));
					} catch (Exception e) {
						Timber.e(e);
					}
				}
				api.identify(dexId);
				if (dexRegistered)
					api.track("fire-register");
			}
		}
	}

	/**
	 * Configures tracked domains from a list separated by whitespace or commas. Entries have the form
	 * "domain[/domain...]/name"; "interval/seconds" sets the usage notification interval.
	 */
	public void configure(String domains) {
		log.finest(domains);

		if (domains != null) {
			domains = domains.trim();
			if (!"".equals(domains)) {
				domains = domains.toLowerCase();
				// Seeded from the current markers, so a service that keeps its name keeps its
				// counter and next notification time.
				HashMap<String, EventMarker> markersByName = new HashMap<String, EventMarker>();
				if (fixedDomains != EMPTY) {
					for (Map.Entry<String, EventMarker> entry : fixedDomains.entrySet()) {
						EventMarker x = entry.getValue();
						markersByName.put(x.name, x);
					}
				}
				HashMap<String, EventMarker> trackedDomains = EMPTY;
				HashMap<String, EventMarker> wildcardDomains = EMPTY;
				for (String domain : domains.split("[\\s,]+")) {
					int slash = domain.lastIndexOf('/');
					String name;
					if (slash > 0) {
						name = domain.substring(slash + 1);
						domain = domain.substring(0, slash);
					} else {
						name = domain.replaceAll("[^a-z0-9]", "");
					}
					if ("interval".equals(domain)) {
						// "interval/60" sets 60,000 ms; a non-numeric value throws and leaves the
						// existing domain maps in place, since the fields are only assigned at the
						// end.
						trackUsageInterval = Long.parseLong(name) * 1000;
					} else {
						EventMarker x = markersByName.get(name);
						if (x == null) {
							x = new EventMarker(name);
							markersByName.put(name, x);
						}
						for (String d : domain.split("/+")) {
							if (d.startsWith("*.")) {
								if (wildcardDomains == EMPTY) {
									wildcardDomains = new HashMap<String, EventMarker>();
								}
								wildcardDomains.put(d = d.substring(2), x);
							}
							if (trackedDomains == EMPTY) {
								trackedDomains = new HashMap<String, EventMarker>();
							}
							trackedDomains.put(d, x);
						}
					}
				}
				fixedDomains = trackedDomains;
				// The local wildcardDomains shadows the field, hence the explicit this.
				this.wildcardDomains = wildcardDomains;
				return;
			}
		}
		// Null or blank input disables tracking.
		fixedDomains = wildcardDomains = EMPTY;
	}

	/**
	 * Wildcard markers are also stored in fixedDomains, so this reaches every marker; the zeroed
	 * nextNotification makes each service report on its next hit.
	 */
	public void resetCounters() {
		if (fixedDomains != EMPTY) {
			for (Map.Entry<String, EventMarker> entry : fixedDomains.entrySet()) {
				EventMarker x = entry.getValue();
				x.counter = 0;
				x.nextNotification = 0;
			}
		}
	}

	public int getTotalReportedEventsForTesting() {
		return total;
	}

	/**
	 * One-entry map from key to value, sized for a single entry.
	 */
	private static Map<String, Object> singleObjectMap(String message, Object url) {
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		map.put(message, url);
		return map;
	}

}
