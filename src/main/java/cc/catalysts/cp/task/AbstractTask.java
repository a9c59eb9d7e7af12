/*
 * Spring bean base class whose subclasses implement execute(); when executeOnStartup is true,
 * Spring's afterPropertiesSet callback hands one run to the task executor.
 */
package cc.catalysts.cp.task;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;

/**
 * Base class for tasks. It supports running on startup through the given task executor.
 */
public abstract class AbstractTask implements InitializingBean {

	private final TaskExecutor taskExecutor;
	private final boolean executeOnStartup;

	public AbstractTask(TaskExecutor taskExecutor, boolean executeOnStartup) {
		this.taskExecutor = taskExecutor;
		this.executeOnStartup = executeOnStartup;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (executeOnStartup) {
			// Whether execute runs on another thread depends on the executor; taskExecutor must be
			// non-null whenever executeOnStartup is true.
			taskExecutor.execute(new Runnable() {

				@Override
				public void run() {
					execute();
				}
			});
		}
	}

	public abstract void execute();
}
