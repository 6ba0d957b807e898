/*
 * Wraps a list of ScreeningDatabasePropertiesDTO entries in one object, with a getter, a setter
 * and a text form of the list.
 */
package ilib.server.api.dto.screening;

import java.util.List;

public class AvailableLibrariesDTO {

	private List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs;

	@Override
	public String toString() {
		// Prints null when no list has been set; otherwise each element adds its own toString
		// output.
		return new StringBuilder("AvailableLibrariesDTO [").append("screeningDatabasePropertiesDTOs=")
			.append(screeningDatabasePropertiesDTOs).append("]").toString();
	}

	public List<ScreeningDatabasePropertiesDTO> getScreeningDatabasePropertiesDTOs() {
		return screeningDatabasePropertiesDTOs;
	}

	public void setScreeningDatabasePropertiesDTOs(List<ScreeningDatabasePropertiesDTO> screeningDatabasePropertiesDTOs) {
		this.screeningDatabasePropertiesDTOs = screeningDatabasePropertiesDTOs;
	}

}
