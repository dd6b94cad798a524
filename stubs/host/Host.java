// Stand-in for the host program: loads FeatureReader on one dataset as the host does and prints
// the schema features, the features and the log.
// Usage: Host <dataset.tfs> fixed|variable [input encoding]
package host;

import COM.safe.fmeobjects.IFMEFeature;
import com.mycompany.myformat.tfs_common.FeatureReader;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Host {

	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	public static int run(String[] args, PrintStream out) {
		if (args.length < 2 || !args[1].matches("fixed|variable")) {
			out.println("Usage: Host <dataset.tfs> fixed|variable [input encoding]");
			return 2;
		}
		boolean variable = args[1].equals("variable");
		String type = variable ? "TFS_VARIABLESCHEMA" : "TFS_FIXEDSCHEMA";
		Map<String, String> settings = new HashMap<String, String>();
		if (args.length > 2) {
			settings.put("_INPUT_ENCODING", args[2]);
		}
		ArrayList<String> dataset = new ArrayList<String>();
		dataset.add(args[0]);
		FeatureReader reader = new FeatureReader(type, type);
		try {
			reader.init(new MappingFile(settings), new LogFile(out), new CoordSysManager(),
					new Session());
			reader.openReader(dataset, variable);
			IFMEFeature feature;
			while ((feature = variable ? reader.readVariableSchema(new Feature())
					: reader.readFixedSchema(new Feature())) != null) {
				out.println("Schema: " + feature);
			}
			while ((feature = reader.readFeature(new Feature())) != null) {
				out.println("Feature: " + feature);
			}
			reader.closeReader();
			return 0;
		} catch (Exception e) {
			out.println("Error: " + e.getMessage());
			return 1;
		}
	}
}
