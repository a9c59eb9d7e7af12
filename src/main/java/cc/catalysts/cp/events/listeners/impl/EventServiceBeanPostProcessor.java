package cc.catalysts.cp.events.listeners.impl;

import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IEventService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers every IEventListener bean with the event service once Spring has fully initialized it;
 * other beans pass through unchanged.
 */
public class EventServiceBeanPostProcessor implements BeanPostProcessor {

	/** Merker, ob gerade ein Listener registriert wird. */
	static final ThreadLocal<Boolean> register = new ThreadLocal<Boolean>();
	/** Logger für diese Klasse */
	private static final Logger logger = LoggerFactory.getLogger(EventServiceBeanPostProcessor.class);

	/** Alle {@link IEventListener}s müssen sich hier registrieren */
	private final IEventService eventService;

	/**
	 * The service is shared by all listener beans this processor handles.
	 */
	public EventServiceBeanPostProcessor(final IEventService eventService) {
		this.eventService = eventService;
	}

    /* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
	 */
	@Override
	public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
		return bean;
	}

    /* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object, java.lang.String)
	 */
	@Override
	public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
		// Beans that are not listeners are returned untouched.
		if (bean instanceof IEventListener) {
			final IEventListener listener = (IEventListener) bean;

			// Flag setzen, dass registriert werden soll.
			register.set(Boolean.TRUE);

			// Listener registrieren
			logger.info("register events of listener {}", listener);
			// The thread-local flag is TRUE only during this call; if register throws, it stays
			// TRUE for this thread because it is not reset in a finally block.
			listener.register(eventService, listener);
			// Flag zurücksetzen
			register.set(Boolean.FALSE);
		}
		return bean;
	}

}
