// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMEFeature {
	void setFeatureType(String type);

	void setStringAttribute(String name, String value);

	void setSequencedAttribute(String name, String value);

	void setGeometry(IFMEGeometry geometry);

	void setCoordSys(String coordSys);
}
