// Stand-in for the host program: a log file that prints each message with its severity.
package host;

import COM.safe.fmeobjects.IFMELogFile;

import java.io.PrintStream;

final class LogFile implements IFMELogFile {

	private final PrintStream out;

	LogFile(PrintStream out) {
		this.out = out;
	}

	public void logMessageString(String message, int severity) {
		out.println((severity == FME_ERROR ? "ERROR: " : "INFORM: ") + message);
	}
}
