/*
 * Sets the default time zone before each test and restores the previous one afterwards, so
 * zone-dependent formatting is fixed.
 */
package com.dorvania;

import org.junit.rules.ExternalResource;

import java.util.TimeZone;

/** Runs the tests with the device in a time zone, so the camera's UTC times and local times differ. */
public class InZone extends ExternalResource {
	private final String zone;
	private TimeZone saved;

	public InZone(String zone) {
		this.zone = zone;
	}

	@Override
	protected void before() {
		// The zone in force before is kept so that `after` can put it back and the zone does not
		// carry over into other tests.
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
	}

	@Override
	protected void after() {
		TimeZone.setDefault(saved);
	}
}
