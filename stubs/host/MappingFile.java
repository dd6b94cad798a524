// Stand-in for the host program: a mapping file that answers from the settings the run was given.
package host;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fmeobjects.FMEException;

import java.util.Map;

final class MappingFile implements IFMEMappingFile {

	private final Map<String, String> settings;

	MappingFile(Map<String, String> settings) {
		this.settings = settings;
	}

	public String fetchString(String name) throws FMEException {
		String value = settings.get(name);
		if (value == null) {
			throw new FMEException("The mapping file has no setting " + name + ".");
		}
		return value;
	}
}
