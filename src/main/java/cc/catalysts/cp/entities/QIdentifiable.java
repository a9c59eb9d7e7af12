package cc.catalysts.cp.entities;

import com.mysema.query.types.Path;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;

import java.util.Date;

/**
 * QIdentifiable is a Querydsl query type for Identifiable
 */
public class QIdentifiable extends EntityPathBase<Identifiable> {

	private static final long serialVersionUID = 1L;

	public final DateTimePath<Date> created = createDateTime("created", Date.class);

	public final NumberPath<Long> id = createNumber("id", Long.class);

	public final NumberPath<Long> version = createNumber("version", Long.class);

	/**
	 * Shares the given path's type and metadata, so the paths resolve against the same root.
	 */
	public QIdentifiable(Path<? extends Identifiable> entity) {
		super(entity.getType(), entity.getMetadata());
	}

}
