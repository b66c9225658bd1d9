/*
 * A notifyData made before waitData must not be lost: the wait returns within five seconds and
 * isNotified then reports true.
 */
package galreno.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class DataWaiterTest {

	@Test
	void aSignalBeforeTheWaitIsKept() {
		DataWaiter waiter = new DataWaiter();
		waiter.notifyData();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> waiter.waitData());
		assertTrue(waiter.isNotified());
	}
}
