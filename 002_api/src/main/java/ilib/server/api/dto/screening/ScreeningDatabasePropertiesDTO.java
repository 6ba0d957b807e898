/*
 * Describes one screening database by name, hash, flag and size, with hash and name marked as
 * required for Bean Validation.
 */
package ilib.server.api.dto.screening;

import javax.validation.constraints.NotNull;

public class ScreeningDatabasePropertiesDTO {

	private String flag;

	/**
	 * These constraints are checked only when a validator runs on the object; the constructors and
	 * setters accept null.
	 */
	@NotNull
	private String hash;

	@NotNull
	private String name;

	/**
	 * Stays 0 when the no-argument or three-argument constructor is used.
	 */
	private int size;

	public ScreeningDatabasePropertiesDTO() {
		
	}

	public ScreeningDatabasePropertiesDTO(String name, String hash, String flag) {
		this.name = name;
		this.hash = hash;
		this.flag = flag;
	}

	public ScreeningDatabasePropertiesDTO(String name, String hash, String flag, int libSize) {
		this.name = name;
		this.hash = hash;
		this.flag = flag;
		this.size = libSize;
	}

	public String getFlag() {
		return flag;
	}

	public String getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		// Size is not included in the text form.
		return new StringBuilder("ScreeningDatabasePropertiesDTO [").append("name=").append(name)
			.append(", hash=").append(hash).append(", flag=").append(flag).append("]").toString();
	}

}
