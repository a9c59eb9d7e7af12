/*
 * Querydsl path model for AbstractUser: each public field is a typed path for building query
 * predicates. Fields inherited from Principal are copied from a QPrincipal built over this same
 * path, so both name the same query variable. The static abstractUser instance is bound to the
 * variable "abstractUser", and the constructors create other aliases or wrap an existing path.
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
 * QAbstractUser is a Querydsl query type for AbstractUser
 */
public class QAbstractUser extends EntityPathBase<AbstractUser> {

    private static final long serialVersionUID = 1308485124L;

    public static final QAbstractUser abstractUser = new QAbstractUser("abstractUser");

    /**
     * Built with this, so its paths share this path's metadata. It must stay declared before the
     * inherited fields, because field initializers run in textual order and reading it earlier
     * would throw a NullPointerException.
     */
    public final QPrincipal _super = new QPrincipal(this);

    public final StringPath authority = createString("authority");

    //inherited
    public final DateTimePath<Date> created = _super.created;

    //inherited
    public final BooleanPath deleted = _super.deleted;

    public final BooleanPath disabled = createBoolean("disabled");

    public final NumberPath<Integer> failedLoginCounter = createNumber("failedLoginCounter", Integer.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    //inherited
    public final StringPath identifier = _super.identifier;

    public final DateTimePath<Date> lastLogin = createDateTime("lastLogin", Date.class);

    public final DateTimePath<Date> lastLoginAttempt = createDateTime("lastLoginAttempt", Date.class);

    //inherited
    public final StringPath name = _super.name;

    public final StringPath password = createString("password");

    //inherited
    public final StringPath source = _super.source;

    //inherited
    public final NumberPath<Long> version = _super.version;

    /**
     * Copies the type and metadata of an existing path, so another path to an AbstractUser or its
     * subtypes can be queried through these fields.
     */
    public QAbstractUser(Path<? extends AbstractUser> entity) {
        super(entity.getType(), entity.getMetadata());
    }

    public QAbstractUser(PathMetadata<?> metadata) {
        super(AbstractUser.class, metadata);
    }

    /**
     * Starts a root path named by the given variable, e.g. "u" for a second alias of the same
     * entity in one query.
     */
    public QAbstractUser(String variable) {
        super(AbstractUser.class, PathMetadataFactory.forVariable(variable));
    }

}
