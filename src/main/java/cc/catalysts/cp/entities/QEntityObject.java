/*
 * Querydsl query type for EntityObject, whose id, created and version paths come from the embedded
 * QIdentifiable.
 */
package cc.catalysts.cp.entities;

public class QEntityObject extends com.mysema.query.types.path.EntityPathBase<EntityObject> {

	private static final long serialVersionUID = -176514544L;

	/**
	 * Shared root instance whose variable name is entityObject.
	 */
	public static final QEntityObject entityObject = new QEntityObject("entityObject");

	/**
	 * The created, id and version fields below read this object's paths, so they must stay
	 * declared after it; field initializers run in textual order.
	 */
	public final QIdentifiable _super = new QIdentifiable(this);

	//inherited
	public final com.mysema.query.types.path.DateTimePath<java.util.Date> created = _super.created;

	//inherited
	public final com.mysema.query.types.path.NumberPath<java.lang.Long> id = _super.id;

	//inherited
	public final com.mysema.query.types.path.NumberPath<java.lang.Long> version = _super.version;

	/**
	 * Copies the type and metadata of an existing path to the same entity.
	 */
	public QEntityObject(com.mysema.query.types.Path<? extends EntityObject> entity) {
		super(entity.getType(), entity.getMetadata());
	}

	public QEntityObject(com.mysema.query.types.PathMetadata<?> metadata) {
		super(EntityObject.class, metadata);

	}

	public QEntityObject(String variable) {
		super(EntityObject.class, com.mysema.query.types.PathMetadataFactory.forVariable(variable));

	}
}
