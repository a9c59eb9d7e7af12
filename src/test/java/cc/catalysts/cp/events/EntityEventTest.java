/*
 * Checks how merging two ItemEvents for the same entity picks its version. mergedVersion merges an
 * incoming event into a stored one, expects one entity afterwards and returns its version: 3 beats
 * 2, a null version loses to 3, and a stored null is replaced by 1.
 */
package cc.catalysts.cp.events;

import static org.junit.Assert.assertEquals;

import cc.catalysts.cp.entities.EntityObject;
import cc.catalysts.cp.events.queue.impl.DefaultEventQueueTest.ItemEvent;

import org.junit.Test;

public class EntityEventTest {

	private static Long mergedVersion(Long stored, Long incoming) throws Exception {
		ItemEvent event = new ItemEvent(1, stored);
		// mergeTo changes its argument, so the stored event is the one read afterwards.
		new ItemEvent(1, incoming).mergeTo(event);
		EntityObject entity = event.getEntities().iterator().next();
		assertEquals(1, event.getEntities().size());
		return entity.getVersion();
	}

	@Test
	public void mergeKeepsTheHigherVersionAndReplacesAnUnknownOne() throws Exception {
		assertEquals(Long.valueOf(3), mergedVersion(3L, 2L));
		assertEquals(Long.valueOf(3), mergedVersion(3L, null));
		assertEquals(Long.valueOf(1), mergedVersion(null, 1L));
	}
}
