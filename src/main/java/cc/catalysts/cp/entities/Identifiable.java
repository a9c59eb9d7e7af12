/*
 * Gives each entity a generated id, a creation time and an optimistic-locking version; the mapping
 * annotations sit on the getters, so the JPA provider reads and writes these values through the
 * accessors.
 */
package cc.catalysts.cp.entities;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/**
 * Persistent base with id, creation date and version.
 */
@MappedSuperclass
public abstract class Identifiable implements IIdentifiable {

	private static final long serialVersionUID = 1L;

	private long id;

	/**
	 * Set when the object is constructed; for a loaded entity the provider replaces it through the
	 * protected setter.
	 */
	private Date created = new Date();

	private Long version;

	@Id
	@GeneratedValue
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreated() {
		return created;
	}

	protected void setCreated(Date created) {
		this.created = created;
	}

	@Version
	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

}
