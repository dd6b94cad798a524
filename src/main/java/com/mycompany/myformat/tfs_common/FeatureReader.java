/*
 * Reads a TFS text dataset and turns it into FME features. After init has supplied the log,
 * mapping file, coordinate system manager and session, openReader opens the file in the chosen
 * encoding. readHeader then reads the version, may reopen the file in the encoding the file names,
 * skips the schema block and reads the coordinate system line. Each readFeature call reads one
 * feature: a type line, a braced attribute block and one geometry line, which readGeometry splits
 * into nested geometries through extractGeometry, with the shared endIndex telling each caller
 * where a nested geometry ended. In variable-schema mode a second reader on the same file lets
 * readVariableSchema build one schema feature from the schema block.
 */
package com.mycompany.myformat.tfs_common;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fmeobjects.FMEException;
import COM.safe.fmeobjects.IFMEAggregate;
import COM.safe.fmeobjects.IFMEArc;
import COM.safe.fmeobjects.IFMEArea;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMECurve;
import COM.safe.fmeobjects.IFMEDonut;
import COM.safe.fmeobjects.IFMEEllipse;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELine;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMEMultiArea;
import COM.safe.fmeobjects.IFMEMultiCurve;
import COM.safe.fmeobjects.IFMEMultiPoint;
import COM.safe.fmeobjects.IFMEMultiText;
import COM.safe.fmeobjects.IFMENull;
import COM.safe.fmeobjects.IFMEPath;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMEPolygon;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMESimpleArea;
import COM.safe.fmeobjects.IFMEText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class FeatureReader {

	/**
	 * Reader name and keyword given to the constructor; they appear only in the log lines written
	 * by readHeader.
	 */
	private String readerTypeName_;
	private String readerKeyword_;
	/**
	 * First token of the file's first line. It is compared as a string with "2.0", so "2.0" and
	 * "2.5" count as version 2 or later and "1.9" does not; it stays empty for an empty dataset.
	 */
	private String versionNum_ = "";
	/**
	 * Coordinate system found by readHeader, which readFeature sets on each feature it returns; it
	 * stays empty when there is no coordinate system line or the definition fails.
	 */
	private String coordSys_ = "";
	/**
	 * Set once readVariableSchema reaches the END of the schema block; from then on that method
	 * returns null, so at most one schema feature is produced.
	 */
	private boolean schemaRead_ = false;
	private IFMESession fmeSession_ = null;
	private IFMEGeometryTools fmeGeometryTools_ = null;
	/**
	 * Tokenizer, created anew in each openReader call and used for both streams.
	 */
	private FeatureParser parser_ = null;
	private String dataset_ = "";
	private String encodingType_ = "";
	/**
	 * Stream from which the header and then the features are read in order.
	 */
	private LineNumberReader inputFile_ = null;
	/**
	 * Second, independent stream on the same file, opened only in variable-schema mode, so
	 * readVariableSchema can read the schema block from the top without moving inputFile_.
	 */
	private LineNumberReader attrFileSchema_ = null;
	/**
	 * tfs_type value of the last geometry read; readGeometry assigns it after its nested reads
	 * return, so the outermost geometry's value is the one readFeature stores.
	 */
	private String tfsType = "";
	/**
	 * Index in a token list just past the END that closed the last geometry extractGeometry took
	 * out of it. Each geometry reader saves it on entry and restores it before returning a
	 * geometry, so a nested read leaves it pointing past the nested geometry in the caller's list.
	 */
	private int endIndex = 0;
	/**
	 * True only in variable-schema mode; it decides whether attrFileSchema_ is opened and closed.
	 */
	private boolean isAdvance_ = false;

	/**
	 * Set by init; the log is used throughout, the mapping file by openReader for the encoding and
	 * the manager by readHeader for the coordinate system.
	 */
	public IFMELogFile logFile_ = null;
	public IFMEMappingFile mappingFile_ = null;
	public IFMECoordSysManager coordSysMan_ = null;

	public FeatureReader(String readerTypeName, String readerKeyword)
	{
		readerTypeName_ = readerTypeName;
		readerKeyword_ = readerKeyword;
	}


	/**
	 * Must be called before openReader, which reads the session's geometry tools and the mapping
	 * file stored here.
	 */
	public void init(IFMEMappingFile mappingFile, IFMELogFile logFile,
			IFMECoordSysManager coordSysMan, IFMESession session) throws Exception {
		mappingFile_ = mappingFile;
		logFile_ = logFile;
		coordSysMan_ = coordSysMan;
		fmeSession_ = session;
	}


	/**
	 * Opens dataset_ with the given charset name into inputFile_, and in variable-schema mode a
	 * second reader on the same file into attrFileSchema_. A missing path gives an exception about
	 * the source directory; a path that exists but cannot be opened gives one naming the file. An
	 * unsupported charset name surfaces as the IOException rethrown below.
	 */
	private void openHelper(String charsetName) throws Exception {
		File file = new File(dataset_);
		if (file.exists()) {
			try {
				// The stream is closed again when the charset name is not supported.
				FileInputStream in = new FileInputStream(file);
				try {
					inputFile_ = new LineNumberReader(new InputStreamReader(in, charsetName));
				} catch (IOException e) {
					in.close();
					throw e;
				}
				// Both readers start at the top of the file, so the schema reader sees the header
				// lines too.
				if (isAdvance_) {
					attrFileSchema_ = new LineNumberReader(
							new InputStreamReader(new FileInputStream(file),
									charsetName));
				}
			} catch (FileNotFoundException fnfe) {
				throw new Exception("Cannot open source file " + dataset_ + ".");
			}
		} else {
			throw new Exception("Problem accessing source directory "
					+ file.getName()
					+ " or finding TFS source files in it."
					+ "  Source files must be present in directory with '.tfs.' extension and named with IDs keyword if used."
					);
		}
	}

	/**
	 * Uses only the first entry of the list as the dataset path. A path not ending in .tfs, in any
	 * letter case, is logged as an error and the method returns without opening anything, so the
	 * readers stay null; "roads.TFS" passes, while "a.tf" fails already at the length test.
	 */
	public void openReader(ArrayList<String> feature_types_to_read,
			boolean isAdvance) throws Exception {
		fmeGeometryTools_ = fmeSession_.getGeometryTools();
		parser_ = new FeatureParser();
		dataset_ = feature_types_to_read.get(0);
		if (dataset_.length() < 4) {
			logFile_.logMessageString(
					"The dataset specified has an incorrect extension.",
					IFMELogFile.FME_ERROR);
			return;
		}
		if (!dataset_.substring(dataset_.length() - 4).equalsIgnoreCase(".tfs")) {
			logFile_.logMessageString(
					"The dataset specified has an incorrect extension.",
					IFMELogFile.FME_ERROR);
			return;
		}

		// isAdvance_ must be set before openHelper runs, since openHelper reads it to decide
		// whether to open the schema reader.
		if (isAdvance) {
			isAdvance_ = isAdvance;
			logFile_.logMessageString(
					"Opening the TFS_VARIABLESCHEMA Format File Reader on dataset "
							+ dataset_, IFMELogFile.FME_INFORM);
		} else {
			logFile_.logMessageString(
					"Opening the TFS_FIXEDSCHEMA Format File Reader on dataset "
							+ dataset_, IFMELogFile.FME_INFORM);
		}
		// A missing or unreadable _INPUT_ENCODING setting leaves encodingType_ empty, which
		// selects the platform default charset below.
		try {
			encodingType_ = mappingFile_.fetchString("_INPUT_ENCODING");
		} catch (Exception e) {
		}

		// With "fme-source-encoding" the file is first opened in the default charset only to read
		// its header; readHeader then reopens it in the encoding the file names.
		if (encodingType_.isEmpty() || encodingType_.equals("fme-source-encoding")) {
			openHelper(Charset.defaultCharset().name());
		} else {
			openHelper(encodingType_);
		}

		// On return inputFile_ stands just after the coordinate system line, where readFeature
		// expects the first feature.
		readHeader();

	}


	/**
	 * Does nothing when openReader never opened the file, as after a bad extension. The schema
	 * reader is closed only in variable-schema mode, matching openHelper. readHeader also calls
	 * this just before it reopens the file.
	 */
	public void closeReader() throws Exception {
		try {
			if (inputFile_ == null) {
				return;
			}
			inputFile_.close();
			if (isAdvance_) {
				attrFileSchema_.close();
			}
		} catch (IOException e) {
			throw new Exception(
					"File stream for the Reader cannot be properly closed.");
		}

	}

	/**
	 * Reads one feature from the current position: a line whose first token is the feature type,
	 * an attribute block, then a single line holding the whole geometry. An empty token list or
	 * END_FILE on the type line ends reading with null, and so does a failure while reading the
	 * attributes or the geometry.
	 */
	public IFMEFeature readFeature(IFMEFeature feature) throws Exception {
		IFMEGeometry geometry;
		ArrayList<String> tokens = parser_.tokenizeLineFromFile(inputFile_);

		if (tokens.size() == 0)
			return null;

		String type = tokens.get(0);

		if (type.equals("END_FILE")) {
			return null;
		}

		feature.setFeatureType(type);
		feature = readAttributes(feature);
		if (feature == null) {
			// Error is already reported
			return null;
		}
		tokens = parser_.tokenizeLineFromFile(inputFile_);
		geometry = readFeatureGeometry(tokens);
		if (geometry == null) {
			return null;
		}
		feature.setGeometry(geometry);
		// The local geometry handle is disposed right after setGeometry, so it must not be used
		// past this point.
		geometry.dispose();

		feature.setStringAttribute("tfs_type", tfsType);

		feature.setCoordSys(coordSys_);

		return feature;

	}


	/**
	 * Returns null for every argument; the feature is not touched.
	 */
	public IFMEFeature readFixedSchema(IFMEFeature feature) {
		return null;
	}


	/**
	 * Builds the single schema feature from attrFileSchema_. It skips the version line, and the
	 * encoding line for version 2.0 or later, then requires the FEATURE_SCHEMA_DEFINITION line and
	 * takes the feature type from the next line. Each following name/type pair becomes a sequenced
	 * attribute until a line starting with END; any other shape is logged and gives null.
	 */
	public IFMEFeature readVariableSchema(IFMEFeature feature) throws Exception {
		if (schemaRead_) {
			return null;
		}
		String TFSAttributeTag = "FEATURE_SCHEMA_DEFINITION";
		String tokenName = "";
		String tokenType = "";
		String token = "";
		ArrayList<String> tokens;

		token = parser_.readLine(attrFileSchema_);
		// Files of version 2.0 or later carry an encoding line after the version line, which must
		// be skipped as well.
		if (versionNum_.compareTo("2.0") >= 0) {
			token = parser_.readLine(attrFileSchema_);
		}

		token = parser_.readLine(attrFileSchema_);
		if (!token.equals(TFSAttributeTag)) {
			logFile_.logMessageString(
					"The attribute definition start tag was not found.",
					IFMELogFile.FME_ERROR);
			return null;
		}

		// The first token of the line after the tag is the feature type of the schema feature.
		tokens = parser_.tokenizeLineFromFile(attrFileSchema_);
		feature.setFeatureType(tokens.get(0));

		tokens = parser_.tokenizeLineFromFile(attrFileSchema_);
		// An empty token list before END means the block ran out; the loop then ends with
		// schemaRead_ still false, and the error below follows.
		while (!schemaRead_ && !tokens.isEmpty()) {
			if (tokens.get(0).equals("END")) {
				schemaRead_ = true;
				continue;
			}
			// A line "width number" becomes attribute width with value number; a line of one or
			// three tokens is an error.
			if (tokens.size() != 2) {
				logFile_
						.logMessageString(
								"The attribute definition read is not a pair of values, it should be a name/type pair.",
								IFMELogFile.FME_ERROR);
				return null;
			}
			tokenName = tokens.get(0);
			tokenType = tokens.get(1);

			feature.setSequencedAttribute(tokenName, tokenType);

			tokens = parser_.tokenizeLineFromFile(attrFileSchema_);
		}

		if (!schemaRead_) {
			logFile_.logMessageString(
					"The attribute definition end tag was not found.",
					IFMELogFile.FME_ERROR);

			return null;
		}

		// Lists the geometry types this reader can return under fme_geometry{0} to {8}; these nine
		// names are exactly the tfs_type values readGeometry assigns. The arc (3) and ellipse (6)
		// entries also declare their geometry attributes with the type number(31,15).
		feature.setStringAttribute("fme_geometry{0}", "tfs_point");
		feature.setStringAttribute("fme_geometry{1}", "tfs_line");
		feature.setStringAttribute("fme_geometry{2}", "tfs_polygon");
		feature.setStringAttribute("fme_geometry{3}", "tfs_arc");
		feature.setStringAttribute("fme_geomattr{3}.fme_primary_axis",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{3}.fme_secondary_axis",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{3}.fme_rotation",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{3}.fme_start_angle",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{3}.fme_sweep_angle",  "number(31,15)");
		feature.setStringAttribute("fme_geometry{4}", "tfs_text");
		feature.setStringAttribute("fme_geometry{5}", "tfs_multi_text");
		feature.setStringAttribute("fme_geometry{6}", "tfs_ellipse");
		feature.setStringAttribute("fme_geomattr{6}.fme_primary_axis",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{6}.fme_secondary_axis",  "number(31,15)");
		feature.setStringAttribute("fme_geomattr{6}.fme_rotation",  "number(31,15)");
		feature.setStringAttribute("fme_geometry{7}", "tfs_collection");
		feature.setStringAttribute("fme_geometry{8}", "tfs_null");

		return feature;
	}


	/**
	 * Reads the header from inputFile_: the version line and, for version 2.0 or later, possibly
	 * the encoding line. It then skips to the END of the schema block and reads the coordinate
	 * system line. An empty first line is only logged, and the method returns with versionNum_ and
	 * coordSys_ empty.
	 */
	private void readHeader() throws Exception {
		ArrayList<String> tokens = parser_.tokenizeLineFromFile(inputFile_);
		if (tokens.size() == 0) {
			logFile_.logMessageString("The feature dataset is empty.",
					IFMELogFile.FME_INFORM);

			return;
		}

		versionNum_ = tokens.get(0);
		if (versionNum_.compareTo("2.0") >= 0) {
			// The encoding is the second token of the line after the version. The file is then
			// closed and reopened in that encoding, which puts inputFile_ and attrFileSchema_ back
			// at the top of the file.
			if (encodingType_.equals("fme-source-encoding")) {
				tokens = parser_.tokenizeLineFromFile(inputFile_);
				encodingType_ = tokens.get(1);
				closeReader();
				openHelper(encodingType_);
			}
		} else {
			// Files older than 2.0 name no encoding, so fme-source-encoding cannot be honoured and
			// reading stops with an exception.
			if (encodingType_.equals("fme-source-encoding")) {
				throw new Exception("Cannot determine source encoding. There is no encoding information available in TFS format version " + versionNum_ + ".");
			}
		}

		logFile_.logMessageString("Reader Name: " + readerTypeName_,
				IFMELogFile.FME_INFORM);
		logFile_.logMessageString("Reader Keyword: " + readerKeyword_,
				IFMELogFile.FME_INFORM);
		logFile_.logMessageString("Reader Version Number: " + versionNum_,
				IFMELogFile.FME_INFORM);
		logFile_.logMessageString("Reader Encoding: " + encodingType_,
				IFMELogFile.FME_INFORM);

		// The skip looks only for the END line, so it works whether the stream is at the top after
		// a reopen or already past the version line, and it passes over any encoding line still
		// unread.
		setFilePointerPastSchemaDef();
		// The line after END holds the coordinate system. A single token is used as the coordinate
		// system as it stands; with more tokens the first is dropped and the rest are joined with
		// double-quote characters for defineCoordSysFromOGCDef, so tokens [a, b, c] give the
		// string b"c.
		tokens = parser_.tokenizeLineFromFile(inputFile_);
		if (tokens.size() > 0) {
			String coordinatesystem = "";
			if (tokens.size() == 1) { 
				coordinatesystem = tokens.get(0);
			} else {
				String token = "";
				if (tokens.size() > 1) {
					token += tokens.get(1);
					for (int i = 2; i < tokens.size(); i++) {
						token += "\"";
						token += tokens.get(i);
					}
				}
				// If the definition fails, the error is logged and coordinatesystem stays empty,
				// so features get an empty coordinate system.
				try {
					coordinatesystem = "";
					coordinatesystem = coordSysMan_.defineCoordSysFromOGCDef(
							token, coordinatesystem);
				} catch (FMEException e) {
					logFile_.logMessageString(
							"Could not set the coordinate system to " + token
									+ ", which is specified in file " + dataset_
									+ ".", IFMELogFile.FME_ERROR);
				}
			}

			coordSys_ = coordinatesystem;
		}

	}


	/**
	 * Reads whole lines until one equals END. A zero-length line is taken as the end of input: the
	 * error is logged and the method returns, leaving the stream where the scan stopped.
	 */
	private void setFilePointerPastSchemaDef() throws Exception {
		String line = parser_.readLine(inputFile_);
		while (!line.equals("END")) {
			if (line.length() == 0) {
				logFile_.logMessageString(
						"The attribute definition end tag was not found.",
						IFMELogFile.FME_ERROR);
				return;
			}
			line = parser_.readLine(inputFile_);

		}

	}


	/**
	 * Expects a line starting with { and then one line per attribute until a line starting with }.
	 * Each attribute line gives name and value from its first two tokens; a lone name gets an
	 * empty string, and tokens after the second are ignored. An empty token list anywhere, or a
	 * first line without {, is logged and gives null.
	 */
	private IFMEFeature readAttributes(IFMEFeature feature) throws Exception {
		ArrayList<String> tokens = parser_.tokenizeLineFromFile(inputFile_);
		if (tokens.isEmpty()) {
			logFile_.logMessageString("Error in reading the attributes of dataset.", IFMELogFile.FME_ERROR);
			return null;
		}
		if (tokens.get(0).equals("{")) {
			tokens = parser_.tokenizeLineFromFile(inputFile_);
			if (tokens.isEmpty()) {
				logFile_.logMessageString("Error in reading the attributes of dataset.", IFMELogFile.FME_ERROR);
				return null;
			}
			String token = tokens.get(0);
			while (!token.equals("}")) {
				String value;
				if (tokens.size() == 1) {
					value = "";
				} else {
					value = tokens.get(1);
				}

				feature.setStringAttribute(token, value);

				tokens = parser_.tokenizeLineFromFile(inputFile_);
				if (tokens.isEmpty()) {
					logFile_.logMessageString("Error in reading the attributes of dataset.", IFMELogFile.FME_ERROR);
					return null;
				}
				token = tokens.get(0);
			}
		} else {
			logFile_.logMessageString("Error in reading the attributes of dataset.", IFMELogFile.FME_ERROR);
			return null;
		}
		return feature;

	}


	/**
	 * Fields are the tokens of one point, keyword and END included: four mean x and y, as in
	 * "point 1 2 END", and five mean x, y and z; any other count is logged and gives null.
	 */
	private IFMEPoint readPoint(ArrayList<String> fields) {
		IFMEPoint point;
		int pos = 1;
		int dim = 0;
		int savedIndex = endIndex;
		if (fields.size() == 5) {
			dim = 1;
		}
		else if (fields.size() != 4) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		} else {
			dim = 0;
		}
		double x = Double.valueOf(fields.get(pos++)).doubleValue();
		double y = Double.valueOf(fields.get(pos++)).doubleValue();
		if (dim == 1) {
			double z = Double.valueOf(fields.get(pos++)).doubleValue();
			point = fmeGeometryTools_.createPointXYZ(x, y, z);
		} else {
			point = fmeGeometryTools_.createPointXY(x, y);
		}
		// Nothing here moves endIndex, but the caller's value is restored like in the other
		// readers.
		endIndex = savedIndex;
		return point;
	}


	/**
	 * Reads nested geometries from index 1 up to, but not including, the container's closing END
	 * at fSize - 1; after each one, endIndex gives where the next begins. Every part must be a
	 * point, and on any failure the partly built multipoint is disposed and null returned.
	 */
	private IFMEMultiPoint readMultiPoint(ArrayList<String> fields) {
		IFMEMultiPoint multiPoint;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;

		int fSize = fields.size();
		multiPoint = fmeGeometryTools_.createMultiPoint();
		if (multiPoint == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				multiPoint.dispose();
				return null;
			}
			pos = endIndex;
			if (!(geom instanceof IFMEPoint)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				multiPoint.dispose();
				geom.dispose();
				return null;
			}
			multiPoint.appendPart((IFMEPoint) geom);
			geom.dispose();
		}
		endIndex = savedIndex;
		return multiPoint;
	}


	/**
	 * Picks the arc form by keyword; anything other than arcbcp or arcbb is read as three points,
	 * and readGeometry passes only arcb3p in that case.
	 */
	private IFMEArc readArc(ArrayList<String> fields, String arcType) {
		IFMEArc arc = null;
		if (arcType.equals("arcbcp")) {
			arc = readArcBCP(fields);
		} else if (arcType.equals("arcbb")) {
			arc = readArcBB(fields);
		} else { 
			arc = readArcB3P(fields);
		}
		return arc;
	}


	/**
	 * Reads "arcbcp": a center point followed by primary axis, secondary axis, rotation, start
	 * angle and sweep angle. If END follows the five numbers the arc is built from these alone;
	 * otherwise two more points follow and are passed with them to createArcByCenterPointSE.
	 */
	private IFMEArc readArcBCP(ArrayList<String> fields) {
		IFMEArc arc;
		int pos = 1;
		int savedIndex = endIndex;
		IFMEGeometry geom;
		IFMEPoint p1;
		IFMEPoint p2;
		IFMEPoint p3;
		double primaryAxis;
		double secondaryAxis;
		double rotation;
		double startAngle;
		double sweepAngle;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		p1 = (IFMEPoint) geom;
		pos = endIndex;
		// Five numbers and at least one token after them are needed: for "arcbcp point 0 0 END 1 1
		// 0 0 90 END" the center ends at index 5, and the 11 tokens exceed 5 + 5.
		if (fields.size() <= pos + 5) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			p1.dispose();
			return null;
		}
		primaryAxis = Double.valueOf(fields.get(pos++)).doubleValue();
		secondaryAxis = Double.valueOf(fields.get(pos++)).doubleValue();
		rotation = Double.valueOf(fields.get(pos++)).doubleValue();
		startAngle = Double.valueOf(fields.get(pos++)).doubleValue();
		sweepAngle = Double.valueOf(fields.get(pos++)).doubleValue();
		if (fields.get(pos).equals("END")) {
			arc = fmeGeometryTools_.createArcByCenterPoint(p1, primaryAxis, secondaryAxis, rotation,
					startAngle, sweepAngle);
		} else {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				p1.dispose();
				return null;
			}
			if (!(geom instanceof IFMEPoint)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				p1.dispose();
				geom.dispose();
				return null;
			}
			p2 = (IFMEPoint) geom;
			// endIndex now points past the second point in this list, so the third geometry is
			// read from there.
			geom = readIntermediateGeometry(fields, endIndex);
			if (geom == null) {
				p1.dispose();
				p2.dispose();
				return null;
			}
			if (!(geom instanceof IFMEPoint)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				p1.dispose();
				p2.dispose();
				geom.dispose();
				return null;
			}
			p3 = (IFMEPoint) geom;
			arc = fmeGeometryTools_.createArcByCenterPointSE(p1, primaryAxis, secondaryAxis, rotation,
					startAngle, sweepAngle, p2, p3);
			p2.dispose();
			p3.dispose();
		}
		// The center point is disposed on both branches only after the arc has been created from
		// it.
		p1.dispose();
		endIndex = savedIndex;
		return arc;
	}


	/**
	 * Reads "arcbb": two points and then one bulge value. The size test requires the bulge and the
	 * closing END after the second point.
	 */
	private IFMEArc readArcBB(ArrayList<String> fields) {
		IFMEArc arc;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		IFMEPoint p1;
		IFMEPoint p2;
		double bulge;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		p1 = (IFMEPoint) geom;
		geom = readIntermediateGeometry(fields, endIndex);
		if (geom == null) {
			p1.dispose();
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			p1.dispose();
			geom.dispose();
			return null;
		}
		p2 = (IFMEPoint) geom;
		pos = endIndex;
		if (fields.size() <= pos + 1) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			p1.dispose();
			p2.dispose();
			return null;
		}
		bulge = Double.valueOf(fields.get(pos++)).doubleValue();
		arc = fmeGeometryTools_.createArcByBulge(p1, p2, bulge);
		p1.dispose();
		p2.dispose();
		if (arc == null) {
			return null;
		}
		endIndex = savedIndex;
		return arc;
	}


	/**
	 * Reads "arcb3p": three points in a row, each starting where endIndex left the one before; no
	 * numbers follow them.
	 */
	private IFMEArc readArcB3P(ArrayList<String> fields) {
		IFMEArc arc;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		IFMEPoint p1;
		IFMEPoint p2;
		IFMEPoint p3;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		p1 = (IFMEPoint) geom;
		geom = readIntermediateGeometry(fields, endIndex);
		if (geom == null) {
			p1.dispose();
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			p1.dispose();
			geom.dispose();
			return null;
		}
		p2 = (IFMEPoint) geom;
		geom = readIntermediateGeometry(fields, endIndex);
		if (geom == null) {
			p1.dispose();
			p2.dispose();
			return null;
		}
		if (!(geom instanceof IFMEPoint)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			p1.dispose();
			p2.dispose();
			geom.dispose();
			return null;
		}
		p3 = (IFMEPoint) geom;
		pos = endIndex;
		arc = fmeGeometryTools_.createArcBy3Points(p1, p2, p3);
		p1.dispose();
		p2.dispose();
		p3.dispose();
		if (arc == null) {
			return null;
		}
		endIndex = savedIndex;
		return arc;
	}


	private IFMELine readLine(ArrayList<String> fields) {
		IFMELine line = null;
		String field = "";
		int pos = 1;
		int savedIndex = endIndex;
		int dim = 0;
		int skip = 2;
		if (pos >= fields.size()) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		field = fields.get(pos++);
		if (field.equals("3")) {
			dim = 1;
			skip = 3;
		} else if (field.equals("2")) {
			dim = 0;
			skip = 2;
		} else {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return line;
		}
		if ((fields.size() - 3) % skip != 0) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		int size = (fields.size() - 3) / skip;
		double[] xCoords = new double[size];
		double[] yCoords = new double[size];
		double[] zCoords = new double[size];
		for (int i = 0; i < size; i++) {
			xCoords[i] = Double.valueOf(fields.get(pos++)).doubleValue();
			yCoords[i] = Double.valueOf(fields.get(pos++)).doubleValue();
			if (dim == 1) {
				zCoords[i] = Double.valueOf(fields.get(pos++)).doubleValue();
			}
		}
		if (dim == 1) {
			line = fmeGeometryTools_.createLineXYZ(size, xCoords, yCoords,
					zCoords);
		} else {
			line = fmeGeometryTools_.createLineXY(size, xCoords, yCoords);
		}
		if (line == null) {
			return null;
		}
		endIndex = savedIndex;
		return line;
	}


	/**
	 * Reads "path": each nested geometry must be a curve and is appended in order; the loop stops
	 * before the path's closing END.
	 */
	private IFMEPath readPath(ArrayList<String> fields) {
		IFMEPath path;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		int fSize = fields.size();
		IFMECurve curve;
		path = fmeGeometryTools_.createPath();
		if (path == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				path.dispose();
				return null;
			}
			if (!(geom instanceof IFMECurve)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				path.dispose();
				geom.dispose();
				return null;
			}
			curve = (IFMECurve) geom;
			pos = endIndex;
			path.appendCurve(curve);
			curve.dispose();
		}
		endIndex = savedIndex;
		return path;
	}


	/**
	 * Reads "multicurve" the same way as a path, but each curve becomes a separate part instead of
	 * a joined segment.
	 */
	private IFMEMultiCurve readMultiCurve(ArrayList<String> fields) {
		IFMEMultiCurve multiCurve;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		int fSize = fields.size();
		IFMECurve curve;
		multiCurve = fmeGeometryTools_.createMultiCurve();
		if (multiCurve == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				multiCurve.dispose();
				return null;
			}
			if (!(geom instanceof IFMECurve)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				multiCurve.dispose();
				geom.dispose();
				return null;
			}
			curve = (IFMECurve) geom;
			pos = endIndex;
			multiCurve.appendPart(curve);
			curve.dispose();
		}
		endIndex = savedIndex;
		return multiCurve;
	}


	private IFMEPolygon readPolygon(ArrayList<String> fields) {
		IFMEPolygon polygon;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		IFMECurve curve;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		if (!(geom instanceof IFMECurve)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		curve = (IFMECurve) geom;
		pos = endIndex;
		polygon = fmeGeometryTools_.createPolygonByCurve(curve);
		curve.dispose();
		if (polygon == null) {
			return null;
		}
		endIndex = savedIndex;
		return polygon;
	}


	/**
	 * Reads "ellipse": one nested arc geometry from which the ellipse is built; tokens after it
	 * are not read.
	 */
	private IFMEEllipse readEllipse(ArrayList<String> fields) {
		IFMEEllipse ellipse;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		IFMEArc arc;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		if (!(geom instanceof IFMEArc)) {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		arc = (IFMEArc) geom;
		pos = endIndex;
		ellipse = fmeGeometryTools_.createEllipseByArc(arc);
		arc.dispose();
		if (ellipse == null) {
			return null;
		}
		endIndex = savedIndex;
		return ellipse;
	}


	/**
	 * Reads "donut": the first nested geometry, a simple area or a curve, is the outer boundary,
	 * and each further one up to the closing END is added as an inner boundary of the same two
	 * kinds. Any other geometry kind, or a failed nested read, disposes what was built and gives
	 * null.
	 */
	private IFMEDonut readDonut(ArrayList<String> fields) {
		IFMEDonut donut;
		IFMEGeometry geom;
		IFMEGeometry geomAdd;
		int pos = 1;
		int savedIndex = endIndex;
		int fSize = fields.size();
		IFMESimpleArea simpleArea = null;
		IFMECurve curve = null;
		geom = readIntermediateGeometry(fields, pos);
		pos = endIndex;
		if (geom == null) {
			return null;
		}
		if (geom instanceof IFMESimpleArea) {
			simpleArea = (IFMESimpleArea) geom;
			donut = fmeGeometryTools_.createDonutBySimpleArea(simpleArea);
			simpleArea.dispose();
		} else if (geom instanceof IFMECurve) {
			curve = (IFMECurve) geom;
			donut = fmeGeometryTools_.createDonutByCurve(curve);
			curve.dispose();
		} else {
			String logString = "Geometry specified cannot be casted to needed geometry.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		if (donut == null) {
			return null;
		}
		while (pos < fSize - 1) {
			geomAdd = readIntermediateGeometry(fields, pos);
			if (geomAdd == null) {
				donut.dispose();
				return null;
			}
			if (geomAdd instanceof IFMESimpleArea) {
				simpleArea = (IFMESimpleArea) geomAdd;
				donut.addInnerBoundarySimpleArea(simpleArea);
				simpleArea.dispose();
			} else if (geomAdd instanceof IFMECurve) {
				curve = (IFMECurve) geomAdd;
				donut.addInnerBoundaryCurve(curve);
				curve.dispose();
			} else {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);

				geomAdd.dispose();
				donut.dispose();
				return null;
			}
			pos = endIndex;
		}
		endIndex = savedIndex;
		return donut;
	}


	/**
	 * Reads "multiarea": each nested geometry must be an area and becomes one part.
	 */
	private IFMEMultiArea readMultiArea(ArrayList<String> fields) {
		IFMEMultiArea multiArea;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		int fSize = fields.size();
		IFMEArea area;
		multiArea = fmeGeometryTools_.createMultiArea();
		if (multiArea == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				multiArea.dispose();
				return null;
			}
			if (!(geom instanceof IFMEArea)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				multiArea.dispose();
				geom.dispose();
				return null;
			}
			area = (IFMEArea) geom;
			pos = endIndex;
			multiArea.appendPart(area);
			area.dispose();
		}
		endIndex = savedIndex;
		return multiArea;
	}


	/**
	 * Reads "text": a nested location geometry, then the string and two numbers passed to
	 * createTextByLocation, then END. For "text point 1 2 END label 0 5 END" the location ends at
	 * index 5 and the 9 tokens exceed 5 + 3.
	 */
	private IFMEText readText(ArrayList<String> fields) {
		IFMEText text;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		String str;
		double x;
		double y;
		geom = readIntermediateGeometry(fields, pos);
		if (geom == null) {
			return null;
		}
		pos = endIndex;
		if (fields.size() <= pos + 3) {
			String logString = "Format of read geometry is invalid.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			geom.dispose();
			return null;
		}
		str = fields.get(pos++);
		x = Double.valueOf(fields.get(pos++)).doubleValue();
		y = Double.valueOf(fields.get(pos++)).doubleValue();
		text = fmeGeometryTools_.createTextByLocation(geom, str, x, y);
		geom.dispose();
		if (text == null) {
			return null;
		}
		endIndex = savedIndex;
		return text;
	}


	/**
	 * Reads "multitext": each nested geometry must be a text and becomes one part.
	 */
	private IFMEMultiText readMultiText(ArrayList<String> fields) {

		IFMEMultiText multiText;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;

		int fSize = fields.size();
		IFMEText text;
		multiText = fmeGeometryTools_.createMultiText();
		if (multiText == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				multiText.dispose();
				return null;
			}
			if (!(geom instanceof IFMEText)) {
				String logString = "Geometry specified cannot be casted to needed geometry.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				multiText.dispose();
				geom.dispose();
				return null;
			}
			text = (IFMEText) geom;
			pos = endIndex;
			multiText.appendPart(text);
			text.dispose();
		}

		endIndex = savedIndex;
		return multiText;
	}


	/**
	 * Reads "aggregate": nested geometries of any kind become parts, so no type check is made.
	 */
	private IFMEAggregate readAggregate(ArrayList<String> fields) {
		IFMEAggregate aggregate;
		IFMEGeometry geom;
		int pos = 1;
		int savedIndex = endIndex;
		int fSize = fields.size();
		aggregate = fmeGeometryTools_.createAggregate();
		if (aggregate == null) {
			return null;
		}

		while (pos < fSize - 1) {
			geom = readIntermediateGeometry(fields, pos);
			if (geom == null) {
				aggregate.dispose();
				return null;
			}
			pos = endIndex;
			aggregate.appendPart(geom);
			geom.dispose();
		}
		endIndex = savedIndex;
		return aggregate;
	}


	/**
	 * The null geometry has no content, so its tokens are ignored.
	 */
	private IFMENull readNull(ArrayList<String> fields) {
		return fmeGeometryTools_.createNull();
	}


	/**
	 * Copies out of fields the tokens of the one geometry starting at startPos, from its keyword
	 * through its matching END, and sets endIndex to the index after that END. A list that runs
	 * out before the matching END is logged and gives null. If the first token is no geometry
	 * keyword, the level starts at zero and the copy stops at the first END, which readGeometry
	 * then reports as unknown.
	 */
	private ArrayList<String> extractGeometry(ArrayList<String> fields,
			int startPos) {
		ArrayList<String> geomElements = new ArrayList<String>();
		String field = "";
		int pos = startPos;
		int level = 0;
		// Level at which an open text geometry began, or zero when none is open; it marks where
		// that text's string token will come.
		int textLevel = 0;
		field = fields.get(pos++);
		if (field == null) {
			String logString = "Error getting geometry elements.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		if ((field.equals("point")) || (field.equals("multipoint"))
				|| (field.equals("arcbcp")) || (field.equals("arcbb"))
				|| (field.equals("arcb3p")) || (field.equals("line"))
				|| (field.equals("path")) || (field.equals("multicurve"))
				|| (field.equals("polygon")) || (field.equals("ellipse"))
				|| (field.equals("donut")) || (field.equals("multiarea"))
				|| (field.equals("text")) || (field.equals("multitext"))
				|| (field.equals("aggregate")) || (field.equals("null"))) {
			level++;
			if (field.equals("text")) {
				textLevel = level;
			}
		}
		// Each geometry keyword raises the nesting level and each END lowers it, so the loop stops
		// only at the END that closes the geometry begun at startPos. For "multipoint point 1 2
		// END point 3 4 END END" the level goes 1, 2, 1, 2, 1, 0 and all ten tokens are returned.
		// The string of a text, the token after the END of its location, counts as neither, even
		// when it reads as one.
		while (!field.equals("END") || (level > 0)) {
			geomElements.add(field);
			if (pos == fields.size()) {
				String logString = "Error getting geometry elements.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				return null;
			}
			field = fields.get(pos++);
			if (field == null) {
				String logString = "Error getting geometry elements.";
				logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
				return null;
			}
			// After the text's location closes, the level is back at textLevel and the last kept
			// token is that END, so the current token is the string; skipping the checks below
			// keeps a string such as point or END from changing the level, and the string is still
			// kept on the next pass.
			if ((textLevel > 0) && (level == textLevel)
					&& geomElements.get(geomElements.size() - 1).equals("END")) {
				textLevel = 0;
				continue;
			}
			if ((field.equals("point")) || (field.equals("multipoint"))
					|| (field.equals("arcbcp")) || (field.equals("arcbb"))
					|| (field.equals("arcb3p")) || (field.equals("line"))
					|| (field.equals("path")) || (field.equals("multicurve"))
					|| (field.equals("polygon")) || (field.equals("ellipse"))
					|| (field.equals("donut")) || (field.equals("multiarea"))
					|| (field.equals("text")) || (field.equals("multitext"))
					|| (field.equals("aggregate")) || (field.equals("null"))) {
				level++;
				if (field.equals("text")) {
					textLevel = level;
				}
			}
			if (field.equals("END")) {
				level--;
			}
		}
		geomElements.add(field);
		// The caller resumes reading its own list from this index.
		endIndex = pos;
		return geomElements;
	}


	/**
	 * A feature's geometry line begins with its keyword, so extraction starts at index 0.
	 */
	private IFMEGeometry readFeatureGeometry(ArrayList<String> tokens) {
		return readGeometry(tokens, 0);
	}


	/**
	 * Nested geometries start wherever the caller's position stands, normally the endIndex left by
	 * the geometry before.
	 */
	private IFMEGeometry readIntermediateGeometry(ArrayList<String> tokens,
			int pos) {
		return readGeometry(tokens, pos);
	}


	/**
	 * Extracts the geometry starting at pos, hands it to the reader for its keyword and records
	 * its tfs_type. Several keywords share one type: multipoint counts as tfs_point, path and
	 * multicurve as tfs_line, donut and multiarea as tfs_polygon. Because tfsType is set after the
	 * reader returns, nested calls inside that reader cannot leave their own value behind.
	 */
	private IFMEGeometry readGeometry(ArrayList<String> tokens, int pos) {
		IFMEGeometry geometry;
		ArrayList<String> geomElements = extractGeometry(tokens, pos);
		if (geomElements == null) {
			String logString = "Error in extracting the geometry from a feature.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		// Each reader gets the extracted list, so inside it index 0 is the keyword and the last
		// element the closing END.
		String currentElement = geomElements.get(0);
		if (currentElement == null) {
			String logString = "Error getting geometry elements.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		if (currentElement.equals("point")) {
			geometry = readPoint(geomElements);
			tfsType = "tfs_point";
		} else if (currentElement.equals("multipoint")) {
			geometry = readMultiPoint(geomElements);
			tfsType = "tfs_point";
		} else if (currentElement.equals("line")) {
			geometry = readLine(geomElements);
			tfsType = "tfs_line";
		} else if ((currentElement.equals("arcbcp"))
				|| (currentElement.equals("arcbb"))
				|| (currentElement.equals("arcb3p"))) {
			geometry = readArc(geomElements, currentElement);
			tfsType = "tfs_arc";
		} else if (currentElement.equals("path")) {
			geometry = readPath(geomElements);
			tfsType = "tfs_line";
		} else if (currentElement.equals("multicurve")) {
			geometry = readMultiCurve(geomElements);
			tfsType = "tfs_line";
		} else if (currentElement.equals("polygon")) {
			geometry = readPolygon(geomElements);
			tfsType = "tfs_polygon";
		} else if (currentElement.equals("ellipse")) {
			geometry = readEllipse(geomElements);
			tfsType = "tfs_ellipse";
		} else if (currentElement.equals("donut")) {
			geometry = readDonut(geomElements);
			tfsType = "tfs_polygon";
		} else if (currentElement.equals("multiarea")) {
			geometry = readMultiArea(geomElements);
			tfsType = "tfs_polygon";
		} else if (currentElement.equals("text")) {
			geometry = readText(geomElements);
			tfsType = "tfs_text";
		} else if (currentElement.equals("multitext")) {
			geometry = readMultiText(geomElements);
			tfsType = "tfs_multi_text";
		} else if (currentElement.equals("aggregate")) {
			geometry = readAggregate(geomElements);
			tfsType = "tfs_collection";
		} else if (currentElement.equals("null")) {
			geometry = readNull(geomElements);
			tfsType = "tfs_null";
		} else {
			String logString = "Unknown geometry read.";
			logFile_.logMessageString(logString, IFMELogFile.FME_ERROR);
			return null;
		}
		return geometry;
	}

}
