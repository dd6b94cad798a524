// Stand-in for the host program: the session, which hands out the geometry tools.
package host;

import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMESession;

final class Session implements IFMESession {

	public IFMEGeometryTools getGeometryTools() {
		return new GeometryTools();
	}
}
