// Stand-in for the host program: a geometry that keeps what it was built from (numbers, text,
// parts) and prints it as kind(item item ...), parts nested.
package host;

import COM.safe.fmeobjects.IFMEGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class Geometry implements IFMEGeometry {

	private final String kind;
	private final List<Object> items = new ArrayList<Object>();

	Geometry(String kind, Object... items) {
		this.kind = kind;
		this.items.addAll(Arrays.asList(items));
	}

	void add(Object item) {
		items.add(item);
	}

	// Nothing to free: parts stay with the geometry they were added to.
	public void dispose() {
	}

	@Override
	public String toString() {
		return kind + items.stream().map(String::valueOf).collect(Collectors.joining(" ", "(", ")"));
	}
}
