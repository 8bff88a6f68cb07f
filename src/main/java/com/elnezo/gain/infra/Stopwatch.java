/*
 * Measures wall-clock time from construction. Each log call writes the name, the given text and
 * the milliseconds elapsed since construction at info level, so repeated calls report cumulative
 * times.
 */
package com.elnezo.gain.infra;

import org.slf4j.Logger;

public class Stopwatch {
    private final Logger logger;
    private final String name;
    private final long start;

    public Stopwatch(final String name, final Logger logger) {
        this.name = name;
        this.start = System.currentTimeMillis();
        this.logger = logger;
    }

    public void log(final String log) {
        final long endTime = System.currentTimeMillis();
        // With name "load", text "done" and 120 ms elapsed, this logs "load done 120 MS".
        logger.info(String.format("%s %s %d MS", this.name, log, (endTime-this.start)));
    }

}
