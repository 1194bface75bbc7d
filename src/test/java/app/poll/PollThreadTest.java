/*
 * Starts a PollThread with one command bundle that has no delay and counts callbacks as the clock
 * moves forward a second at a time. Exactly one poll per second shows the default interval is used
 * and that a post is neither lost nor doubled.
 */
package app.poll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import app.callback.PollCallback;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollThreadTest {

	@Test
	public void aBundleWithoutDelayRepeatsAtTheDefaultInterval() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		PollThread poll = new PollThread();
		poll.setCallback((PollCallback) (source, code, bundle, unused) -> polls.incrementAndGet());
		Bundle cmd = new Bundle();
		cmd.putInt("cmd", 1);
		ArrayList<Bundle> messages = new ArrayList<>();
		messages.add(cmd);
		poll.setMessages(messages);
		poll.startPolling();
		// Idling the worker's looper once makes sure its first timed post is queued before time
		// moves.
		shadowOf(poll.getLooper()).idle(); // the worker has scheduled its first post
		for (int second = 1; second <= 2; second++) {
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
			// Waits up to two seconds for the expected poll to arrive.
			for (int i = 0; i < 100 && polls.get() < second; i++) Thread.sleep(20);
			// The extra pause lets a second, unwanted post show up before the count is checked.
			Thread.sleep(100); // time for any further post to run
			assertEquals(second, polls.get());
		}
		poll.recycle();
	}
}
