package cc.catalysts.cp.events;

import cc.catalysts.cp.entities.IIdentifiable;
import cc.catalysts.cp.exceptions.EventMergeException;
import cc.catalysts.cp.util.GenericsUtils;

import java.util.Collection;
import java.util.Map;

/**
 * All entity changes and controller events that are not related to a specific entity, should notify a fired instance of this event type.
 */
public class EntityEvent<T extends IIdentifiable> extends MergeableEvent<EntityEvent<T>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by entity id, so an event holds at most one entity per id.
	 */
	final Map<Long, T> entities = GenericsUtils.newMap();

	@SuppressWarnings ("UnusedDeclaration")
	protected EntityEvent() {
	}

	protected EntityEvent(EventSource eventSource, T entity) {
		super(eventSource);
		updateEntity(entity);
	}

	private void updateEntity(T entity) {
		final Long key = entity.getId();
		// Replaces the stored entity when the id is new, the stored version is null, or the
		// incoming version is strictly higher. For example, stored v3 with incoming v5 is
		// replaced, while incoming v2 or a null version leaves v3 in place.
		if (!entities.containsKey(key) || entities.get(key).getVersion() == null || entity.getVersion() != null && entities.get(key).getVersion() < entity.getVersion()) {
			entities.put(key, entity);
		}
	}

	@Override
	public void mergeTo(EntityEvent<T> e) throws EventMergeException {
		for (T entity : getEntities()) {
			e.updateEntity(entity);
		}
	}

	public Collection<T> getEntities() {
		// A live view of the map's values, not a copy.
		return entities.values();
	}
}
