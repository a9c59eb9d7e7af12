/*
 * Checks that AbstractTask runs execute from afterPropertiesSet only when built with
 * executeOnStartup true.
 */
package cc.catalysts.cp.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.core.task.SyncTaskExecutor;

public class AbstractTaskTest {

	private final List<String> runs = new ArrayList<String>();

	private AbstractTask task(final String name, boolean executeOnStartup) {
		// SyncTaskExecutor runs the task on the calling thread, so runs is already filled when
		// afterPropertiesSet returns and the assertion needs no waiting.
		return new AbstractTask(new SyncTaskExecutor(), executeOnStartup) {
			@Override
			public void execute() {
				runs.add(name);
			}
		};
	}

	@Test
	public void runsOnStartupOnlyWhenAsked() throws Exception {
		task("startup", true).afterPropertiesSet();
		task("later", false).afterPropertiesSet();
		assertEquals(List.of("startup"), runs);
	}
}
