// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public class FMEException extends Exception {
	public FMEException(String message) {
		super(message);
	}
}
