/*
 * Describes one screening library as a JPA entity, identified by a generated id and by a unique,
 * non-null hash. Its links to screening jobs go through ScreeningJobDatabaseUsage rows, which own
 * the relation. The list here is the inverse side and cascades all operations to those rows.
 */
package ilib.server.persistence.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class ScreeningDatabase {

	@Column(nullable = false)
	private String absolutePath;

	/**
	 * Unique and non-null, so an insert fails if another library already has the same hash.
	 */
	@Column(nullable = false, unique = true)
	private String hash;

	@Id
	@GeneratedValue
	@Column(name = "DATABASE_ID", unique = true, nullable = false)
	private Long id;
	
	private int libSize;

	private String name;

	/**
	 * Mapped by pk.database in the usage entity's embedded key, so only that key decides which
	 * database a stored usage points to.
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="pk.database", cascade=CascadeType.ALL)
	private List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages;


	public ScreeningDatabase() {
    }

	public ScreeningDatabase(String absolutePath, String flag, String hash, String dbName, int libSize) {
	
		this.absolutePath = absolutePath;
		this.hash = hash;
		this.name = dbName;
		this.libSize = libSize;
	}

	public void addScreeningDatabaseUsage(ScreeningJobDatabaseUsage screeningJobDatabaseUsage) {
		// The list is created on first use because it is null on objects not loaded by JPA, and
		// duplicates are kept. Only this side is updated: the usage's pk must already name this
		// database for the link to be stored.
		if( this.screeningJobDatabaseUsages == null ){
			this.screeningJobDatabaseUsages = new ArrayList<ScreeningJobDatabaseUsage>();
		}
		this.screeningJobDatabaseUsages.add(screeningJobDatabaseUsage);
	}

	public String getAbsolutePath() {
		return absolutePath;
	}
	
	public String getHash() {
		return hash;
	}

	public Long getId() {
		return id;
	}
	
	public int getLibSize() {
		return libSize;
	}

	public String getName() {
		return name;
	}
	public List<ScreeningJobDatabaseUsage> getScreeningJobDatabaseUsages() {
		return screeningJobDatabaseUsages;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public void setLibSize(int libSize) {
		this.libSize = libSize;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScreeningJobDatabaseUsages(List<ScreeningJobDatabaseUsage> screeningJobDatabaseUsages) {
		this.screeningJobDatabaseUsages = screeningJobDatabaseUsages;
	}

	@Override
	public String toString() {
		return "ScreeningDatabase [absolutePath=" + absolutePath + ", hash=" + hash + ", id=" + id + ", name=" + name;
	}

}
