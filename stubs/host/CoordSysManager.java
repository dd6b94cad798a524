// Stand-in for the host program: a coordinate-system manager that takes OGC WKT text, a name and
// then a bracketed body, and names the coordinate system it defines.
package host;

import COM.safe.fmeobjects.FMEException;
import COM.safe.fmeobjects.IFMECoordSysManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CoordSysManager implements IFMECoordSysManager {

	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

	/**
	 * Returns the given name, else the definition's first quoted name. Throws for text that is not
	 * a name followed by one body whose brackets, outside quotes, balance.
	 */
	public String defineCoordSysFromOGCDef(String ogcDef, String name) throws FMEException {
		String bare = QUOTED.matcher(ogcDef).replaceAll("");
		int open = bare.indexOf('[');
		boolean valid = open > 0 && bare.substring(0, open).matches("\\w+") && !bare.contains("\"");
		int depth = 0;
		for (int i = open; valid && i < bare.length(); i++) {
			depth += bare.charAt(i) == '[' ? 1 : bare.charAt(i) == ']' ? -1 : 0;
			valid = depth > 0 || i == bare.length() - 1;
		}
		Matcher quoted = QUOTED.matcher(ogcDef);
		if (!valid || depth != 0 || (name.isEmpty() && !quoted.find())) {
			throw new FMEException("Not an OGC coordinate system definition: " + ogcDef);
		}
		return name.isEmpty() ? quoted.group(1) : name;
	}
}
