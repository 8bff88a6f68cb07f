/*
 * Runtime-visible annotation on a class, naming its metagame class, user request handler class and
 * protocol string; the defaults are the base types and an empty string.
 */
package com.elnezo.gain.server.game;

import com.elnezo.gain.server.assets.GainUserRequestHandler;
import com.elnezo.gain.server.metagame.GainMetagame;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GainGameDefinition {
	Class<? extends GainMetagame> metagame() default GainMetagame.class;

	Class<? extends GainUserRequestHandler> userRequestHandler() default GainUserRequestHandler.class;

	String gameProtocol() default "";
}
