/*
 * Querydsl path model for AbstractUserGroup. It declares no properties of its own and exposes only
 * Principal's. Each of these is copied from a QPrincipal that shares this path's metadata. The
 * static abstractUserGroup instance is bound to the variable "abstractUserGroup".
 */
package cc.catalysts.cp.authentication;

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
 * QAbstractUserGroup is a Querydsl query type for AbstractUserGroup
 */
public class QAbstractUserGroup extends EntityPathBase<AbstractUserGroup> {

    private static final long serialVersionUID = 1840464603L;

    public static final QAbstractUserGroup abstractUserGroup = new QAbstractUserGroup("abstractUserGroup");

    /**
     * Declared ahead of the inherited fields because their initializers read from it in textual
     * order. Moving it below them would throw a NullPointerException.
     */
    public final QPrincipal _super = new QPrincipal(this);

    //inherited
    public final DateTimePath<Date> created = _super.created;

    //inherited
    public final BooleanPath deleted = _super.deleted;

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final StringPath identifier = _super.identifier;

    //inherited
    public final StringPath name = _super.name;

    //inherited
    public final StringPath source = _super.source;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QAbstractUserGroup(Path<? extends AbstractUserGroup> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QAbstractUserGroup(PathMetadata<?> metadata) {
        super(AbstractUserGroup.class, metadata);
    }

    /**
     * Starts a root path under the given variable name, e.g. "g" to query a second group alongside
     * the static instance.
     */
    public QAbstractUserGroup(String variable) {
        super(AbstractUserGroup.class, PathMetadataFactory.forVariable(variable));
    }

}
