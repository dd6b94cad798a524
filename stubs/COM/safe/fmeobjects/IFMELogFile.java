// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMELogFile {
	int FME_INFORM = 0;

	int FME_ERROR = 1;

	void logMessageString(String message, int severity);
}
