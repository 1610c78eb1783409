/*
 * Adds five operations to an Operator and waits on a latch until all have run, then checks they
 * ran in the order added. perform runs on another thread, so the list is locked on both sides;
 * _Operator in finally stops the Operator even after a failed assertion.
 */
package ixleNia.genControl.client.util;

import static org.junit.Assert.assertEquals;

import ixleNia.genControl.client.util.operation.Operation;
import ixleNia.genControl.client.util.operation.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OperatorTest {

	/** Operations added from the caller's thread are performed one by one, in the order added. */
	@Test
	public void performsOperationsInOrder() throws Exception {
		final List<Integer> performed = new ArrayList<Integer>();
		final CountDownLatch done = new CountDownLatch(5);
		Operator operator = new Operator(Thread.NORM_PRIORITY, "test-operator", 1);
		try {
			for (int i = 0; i < 5; i++) {
				// n copies the loop index so each operation keeps its own value.
				final int n = i;
				operator.add(new Operation() {
					public void perform() {
						synchronized (performed) {
							performed.add(n);
						}
						done.countDown();
					}
				});
			}
			// await gives false after ten seconds, failing the test instead of hanging it.
			assertEquals(true, done.await(10, TimeUnit.SECONDS));
			synchronized (performed) {
				assertEquals(Arrays.asList(0, 1, 2, 3, 4), performed);
			}
		} finally {
			operator._Operator();
		}
	}
}
