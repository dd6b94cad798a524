// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMEDonut extends IFMEArea {
	void addInnerBoundarySimpleArea(IFMESimpleArea area);

	void addInnerBoundaryCurve(IFMECurve curve);
}
