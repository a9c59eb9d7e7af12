package cc.catalysts.cp.events.queue.impl;

import cc.catalysts.cp.events.IMergeableEvent;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IGenericEventListener;
import cc.catalysts.cp.events.queue.EventCommand;
import cc.catalysts.cp.events.queue.IEventQueue;
import cc.catalysts.cp.exceptions.EventMergeException;
import cc.catalysts.cp.util.GenericsUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

@SuppressWarnings("unchecked")
public class DefaultEventQueue implements IEventQueue {

	/** Logger diser Klase */
	private final Logger logger = LoggerFactory.getLogger(DefaultEventQueue.class);
	/**
	 * Insertion-ordered so flush delivers events in the order their first occurrence was queued.
	 */
	private final Map<String, EventCommand> eventCommands = GenericsUtils.newLinkedMap();

	/**
	 * Shared with the caller and read without locking; keyed by listener interface, with
	 * IGenericEventListener as the key for catch-all listeners.
	 */
	private final Map<Class<? extends IEventListener>, Collection<IEventListener>> listeners;
	private final boolean throwAssertionErrors;

	/**
	 * Erzeugt eine Queue für die angegebenen Listener
	 *
	 * @param listeners
	 *            die listeners
	 * @param throwAssertionErrors
	 *            AssertionErrors aus Listenern weiterwerfen
	 */
	public DefaultEventQueue(final Map<Class<? extends IEventListener>, Collection<IEventListener>> listeners, final boolean throwAssertionErrors) {
		this.listeners = listeners;
		this.throwAssertionErrors = throwAssertionErrors;
	}

	/** {@inheritDoc} */
	@Override
	public void addEvent(final Class<? extends IEventListener> listenerClass, final String name, final EventObject eventObject) {
		// Key example: listener interface IFooListener and method "handleBar" give
		// "IFooListener.handleBar"; equal short names in different packages collide.
		final String eventName = ClassUtils.getShortName(listenerClass) + "." + name;
		synchronized (eventCommands) {
			if (eventCommands.containsKey(eventName)) {
				// mehrere Events dieses Typs sind vorhanden -> merge
				final EventCommand command = eventCommands.get(eventName);

				// The new event is merged into the one already queued, so the earlier object is
				// kept and later data flows into it; a failed merge is only logged.
				if (eventObject instanceof IMergeableEvent) {
					try {
						final IMergeableEvent mergeableEvent = (IMergeableEvent) eventObject;
						mergeableEvent.mergeTo((IMergeableEvent) command.getEvent());
					} catch (final EventMergeException e) {
						logger.error("Error merging events of type " + eventObject.getClass().getCanonicalName(), e);
					}
				} else {
					// A non-mergeable duplicate is dropped, keeping only the first queued event.
					logger.error("{} is no IMergableEvent, but more than one event of this type is sent over the method {}. Only one (the "
							+ "first) event will be sent. At least one event ist lost!", eventObject, name);
				}
			} else {
				// erstes Event dieses Typs -> in die Queue
				eventCommands.put(eventName, new EventCommand(listenerClass, name, eventObject));
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public void flush(final boolean async) {
		if (async) {
			// Async flush returns at once; errors on that thread only reach the log through the
			// handler.
			final Thread thread = new Thread(this);
			thread.setName("event-queue-" + thread.hashCode());
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread t, final Throwable e) {
					logger.error(e.getMessage(), e);
				}
			});
			thread.start();
		} else {
			// Sync flush runs on the caller, so a rethrown AssertionError reaches the caller and
			// leaves the queue uncleared.
			flushQueue();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		flushQueue();
	}

	/**
	 * Ruft für alle Events der Queue die Listener auf und leert danach die Queue.
	 */
	private void flushQueue() {
		// The dump logs at debug, so it shows only when trace is on.
		if (logger.isTraceEnabled()) {
			logger.trace("### BEGIN EVENT FLUSH ###");
			dumpQueue();
		}

		// Holding the lock during delivery blocks addEvent from other threads until all listeners
		// have run.
		synchronized (eventCommands) {
			// Iteriere über die EventCommands aus dem eventQueue
			for (final EventCommand eventCommand : eventCommands.values()) {
				// invokes listener of class IFooListener
				invokeListeners(eventCommand.getListenerClass(), eventCommand);
				// geht nur, wenn der Listener das IGenericEventListener impl.
				invokeListeners(IGenericEventListener.class, eventCommand);
			}

			// Queue leeren
			eventCommands.clear();
		}

		logger.trace("### END EVENT FLUSH ###");
	}

	/**
	 * Gibt die Queue ins Log
	 */
	private void dumpQueue() {
		synchronized (eventCommands) {
			for (final EventCommand eventCommand : eventCommands.values()) {
				logger.debug(eventCommand.toString());
			}
		}
	}

	/**
	 * Invokes Method <code>eventCommand.getName()</code> on every listener that registered as interface
	 * <code>listenerClass</code>.
	 *
	 * @param listenerClass
	 *            the type of the interface IFooListener
	 * @param eventCommand
	 *            the container for event and method name
	 */
	private void invokeListeners(final Class<? extends IEventListener> listenerClass, final EventCommand eventCommand) {
		// allen Listener holen, die sich registriert haben
		final Collection<IEventListener> eventListeners = listeners.get(listenerClass);
		// nur, wenn Listener registriert sind
		if (eventListeners != null) {
			// hole die handle-Methode
			Method method = null;
			// Generic listeners receive onEvent, so no reflective lookup is needed; for others a
			// null method means no matching handle method for the event's runtime class.
			if (!IGenericEventListener.class.equals(listenerClass)) {
				// generic listeners do not need the method
				method = BeanUtils.findMethod(listenerClass, eventCommand.getName(), new Class<?>[] { eventCommand.getEvent().getClass() });
			}
			// A listener that neither is generic nor has the method gets a NullPointerException,
			// caught and logged below.
			for (final IEventListener l : eventListeners) {
				invokeListener(l, method, eventCommand);
			}
		}
	}

	/**
	 * @param l
	 *            the listener
	 * @param method
	 *            the invokeable method
	 * @param eventCommand
	 *            the command
	 */
	private void invokeListener(final IEventListener l, final Method method, final EventCommand eventCommand) {
		try {

			// Checked before the method, so a generic listener registered under a specific
			// interface also gets onEvent instead of the typed method.
			if (l instanceof IGenericEventListener) {
				((IGenericEventListener) l).onEvent(eventCommand.getListenerClass(), eventCommand.getName(), eventCommand.getEvent());
			} else {
				method.invoke(l, eventCommand.getEvent());
			}
		} catch (final IllegalAccessException e) {
			logger.error(e.getMessage(), e);
		} catch (final InvocationTargetException e) {
			logger.error(e.getMessage(), e);
			// Assertions auswerten
			if (throwAssertionErrors && e.getTargetException() instanceof AssertionError) {
				// Only AssertionErrors are rethrown and only when enabled; every other failure is
				// logged so remaining listeners still run.
				throw (AssertionError) e.getTargetException();
			}
		} catch (final Throwable th) {
			logger.error(th.getMessage(), th);
		}
	}

}
