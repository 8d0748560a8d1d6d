package com.torrerio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where the services' callbacks arrive, until a condition holds. */
public class Looping {

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A callback that never arrives fails the test after 20 seconds instead of looping
		// forever.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("No callback in time");
			}
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
