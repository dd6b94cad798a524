// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.FMEException;

public interface IFMEMappingFile {
	String fetchString(String name) throws FMEException;
}
