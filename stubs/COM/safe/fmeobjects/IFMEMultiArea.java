// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMEMultiArea extends IFMEGeometry {
	void appendPart(IFMEArea area);
}
