// Stand-in for the host program: a feature that keeps its type, its attributes in the order they
// were set, its geometry and its coordinate system, and prints them on one line.
package host;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometry;

import java.util.LinkedHashMap;
import java.util.Map;

final class Feature implements IFMEFeature {

	private String type = "";
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private IFMEGeometry geometry = null;
	private String coordSys = "";

	public void setFeatureType(String type) {
		this.type = type;
	}

	public void setStringAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setSequencedAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setGeometry(IFMEGeometry geometry) {
		this.geometry = geometry;
	}

	public void setCoordSys(String coordSys) {
		this.coordSys = coordSys;
	}

	@Override
	public String toString() {
		return type + " " + attributes + " geometry=" + geometry + " coordsys=" + coordSys;
	}
}
