/*
 * Querydsl path model for Principal. The deleted, identifier, name and source paths are created on
 * this path, while created, id and version come from a QEntityObject over the same metadata.
 * QAbstractUser and QAbstractUserGroup build a QPrincipal over themselves and copy its fields one
 * by one. A property added here therefore appears on them only once they copy it as well.
 */
package cc.catalysts.cp.authentication;

import cc.catalysts.cp.entities.QEntityObject;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

import java.util.Date;

/**
 * QPrincipal is a Querydsl query type for Principal
 */
public class QPrincipal extends EntityPathBase<Principal> {

    private static final long serialVersionUID = 530789527L;

    public static final QPrincipal principal = new QPrincipal("principal");

    /**
     * Passing this makes id, created and version resolve under this path's own variable.
     */
    public final QEntityObject _super = new QEntityObject(this);

    //inherited
    public final DateTimePath<Date> created = _super.created;

    public final BooleanPath deleted = createBoolean("deleted");

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath identifier = createString("identifier");

    public final StringPath name = createString("name");

    public final StringPath source = createString("source");

    //inherited
    public final NumberPath<Long> version = _super.version;

    /**
     * Used by subtype query models that pass themselves, so the result shares their type and
     * metadata.
     */
    public QPrincipal(Path<? extends Principal> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QPrincipal(PathMetadata<?> metadata) {
        super(Principal.class, metadata);
    }

    public QPrincipal(String variable) {
        super(Principal.class, PathMetadataFactory.forVariable(variable));
    }

}
