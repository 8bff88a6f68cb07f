package com.elnezo.gain.client;

import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** merges the orientation requests of the live components into one effective
 * orientation and applies it through a platform service.
 * a component that needs the screen landscape requests it, a component needing any
 * orientation releases its request. landscape wins while any component asks for it. */
public class ScreenOrientationRequests {

	private static final Logger logger = LoggerFactory.getLogger(ScreenOrientationRequests.class.getSimpleName());

	/**
	 * Identity map: two equal but distinct requestors keep separate entries, so one cannot replace
	 * or release the other's request.
	 */
	private final Map<Object, ScreenOrientation> requests = new IdentityHashMap<>();
	private ScreenOrientationService service;
	/**
	 * Orientation last handed to the service. It starts as ANY, so a result of ANY never calls
	 * apply on its own.
	 */
	private ScreenOrientation applied = ScreenOrientation.ANY;
	private boolean warnedNoService;

	public synchronized void setService(ScreenOrientationService service) {
		this.service = service;
		// The reset makes a new service receive LANDSCAPE if that is already in effect. A null
		// service just stops applying.
		this.applied = ScreenOrientation.ANY;
		update();
	}

	/**
	 * register requestorId's requirement. requestorId identifies the requesting
	 * component (one component has one requirement). requesting ANY has the same
	 * effect as releasing it
	 */
	public synchronized void request(Object requestorId, ScreenOrientation orientation) {
		if (requestorId == null || orientation == null) {
			throw new IllegalArgumentException("owner and orientation must not be null");
		}
		requests.put(requestorId, orientation);
		update();
	}

	public synchronized void release(Object requestorId) {
		// Releasing a requestor that holds no request changes nothing and skips update.
		if (requests.remove(requestorId) != null) {
			update();
		}
	}

	public synchronized ScreenOrientation getEffective() {
		// ANY entries never count. One LANDSCAPE entry is enough to make LANDSCAPE effective.
		return requests.containsValue(ScreenOrientation.LANDSCAPE) ?
				ScreenOrientation.LANDSCAPE : ScreenOrientation.ANY;
	}

	private void update() {
		ScreenOrientation effective = getEffective();
		if (service == null) {
			// Warns only once per instance, even if the service is later set and cleared again.
			if (effective != ScreenOrientation.ANY && !warnedNoService) {
				warnedNoService = true;
				logger.warn("no screen orientation service is installed: orientation " + effective +
						" is not applied, the scene shows in the current orientation");
			}
			return;
		}
		// Only changes reach the service, so repeated equal requests do not apply again.
		if (effective != applied) {
			applied = effective;
			logger.info("screen orientation: " + effective);
			service.apply(effective);
		}
	}
}
