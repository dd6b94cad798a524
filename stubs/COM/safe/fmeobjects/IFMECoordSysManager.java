// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMECoordSysManager {
	String defineCoordSysFromOGCDef(String ogcDef, String name) throws FMEException;
}
