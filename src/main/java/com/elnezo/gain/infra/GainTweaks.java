/*
 * Process-wide registry of named Properties groups used as tweak settings. The common group
 * supplies a debug flag and the target frame time. A group is created empty the first time it is
 * asked for, so the accessors never return null.
 */
package com.elnezo.gain.infra;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GainTweaks {
	public static final String common = "common";

	public static Map<String,Properties> tweaks = new HashMap<String, Properties>();

	public synchronized static Properties getCommon() {
		return getSafe(common);
	}

	public synchronized static Properties getSafe(String key) {
		if (!tweaks.containsKey(key)) {
			tweaks.put(key, new Properties());
		}

		return tweaks.get(key);
	}

	public static boolean getDebugRt(){
		 String debugRtStr = getCommon().getProperty("gainDebugRt");
		 boolean debugRtRet = false;
		 if (debugRtStr != null) {
			 // Boolean.valueOf gives true only for "true", ignoring case; any other text gives
			 // false.
			 debugRtRet =  Boolean.valueOf(debugRtStr);
		 }



		 return debugRtRet;
	}

	public static float getTargetSecPerFrame() {
		String fpsStr = getCommon().getProperty("targetFps");
		// When targetFps is unset this defaults to 40, giving 1/40 = 0.025 seconds per frame,
		// while "50" gives 0.02.
		float fps = 40f;
		if (fpsStr != null) {
			 fps =  Float.valueOf(fpsStr);
		 }

		float ret = 1f / fps;
		return ret;
	}
}
