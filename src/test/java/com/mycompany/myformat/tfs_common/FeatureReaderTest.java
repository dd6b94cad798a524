/*
 * Drives FeatureReader end to end through Host.run and checks the Feature:, Schema:, INFORM: and
 * ERROR: lines it printed. The inputs are the sample dataset or small files written to a temporary
 * directory. Each call to run fixes the exit code Host must return: 0 after a full read, or 1 when
 * an exception reached Host. An error that is only logged therefore shows up as an ERROR: line
 * with exit 0. The tests cover both schema modes, the choice of input encoding, the
 * coordinate-system line, logged and thrown errors, and a schema block with no end tag.
 */
package com.mycompany.myformat.tfs_common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FeatureReader the way the host does, through the stand-in's Host, and reads what it printed.
 */
class FeatureReaderTest {

	/**
	 * This is a relative path, so it resolves against the working directory the tests run in.
	 */
	private static final String SAMPLE = "src/test/resources/sample.tfs";
	/**
	 * Declares one feature type, place, with one attribute, name char(20). The tests put a version
	 * line before it. The line after END gives the coordinate system and is left blank in most
	 * cases.
	 */
	private static final String SCHEMA = "FEATURE_SCHEMA_DEFINITION\nplace\nname char(20)\nEND\n";
	/**
	 * One place feature: name Zürich in braces, then a point at 0 0 closed by END, then END_FILE.
	 * The ü lies outside ASCII, so it reads back correctly only when the right encoding is used.
	 */
	private static final String PLACE = "place\n{\nname Zürich\n}\npoint 0 0 END\nEND_FILE\n";

	@TempDir
	Path dir;

	/**
	 * Stores the text as ISO-8859-1, so ü becomes the single byte that UTF-8 would not decode as
	 * ü. Returns the path as a string, ready for Host's arguments.
	 */
	private String write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
		return file.toString();
	}

	/**
	 * Host writes to a UTF-8 stream with autoflush on. The exit code is asserted before the text
	 * is returned, so a wrong code fails the test even when the output looks right.
	 */
	private static String run(int exitCode, String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertEquals(exitCode, Host.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8)));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Keeps only the lines that start with prefix, with the prefix cut off. For example, "Feature:
	 * site {…}" gives "site {…}".
	 */
	private static List<String> lines(String output, String prefix) {
		return Arrays.stream(output.split("\n")).filter(line -> line.startsWith(prefix))
				.map(line -> line.substring(prefix.length())).collect(Collectors.toList());
	}

	@Test
	void fixedSchemaReadsEveryGeometryKeyword() {
		// No third argument is given, so Host sets no _INPUT_ENCODING.
		String output = run(0, SAMPLE, "fixed");
		// The entries are in file order. Attributes print in the order they were set, so name or
		// lanes coming before tfs_type is part of what is asserted.
		assertEquals(List.of(
				"site {name=Spring Field, tfs_type=tfs_point} geometry=point(1.0 2.0) coordsys=UTM 10",
				"site {name=tower, tfs_type=tfs_point} geometry=point(1.0 2.0 3.0) coordsys=UTM 10",
				"site {tfs_type=tfs_point} geometry=multipoint(point(0.0 0.0) point(1.0 1.0)) coordsys=UTM 10",
				"road {lanes=2, tfs_type=tfs_line} geometry=line((0.0 0.0) (1.0 1.0)) coordsys=UTM 10",
				"road {tfs_type=tfs_line} geometry=line((0.0 0.0 0.0) (1.0 1.0 1.0)) coordsys=UTM 10",
				"bend {tfs_type=tfs_arc} geometry=arc(point(0.0 0.0) 2.0 1.0 0.0 0.0 90.0) coordsys=UTM 10",
				"bend {tfs_type=tfs_arc} geometry=arc(point(0.0 0.0) 2.0 2.0 0.0 0.0 90.0 point(2.0 0.0) point(0.0 2.0)) coordsys=UTM 10",
				"bend {tfs_type=tfs_arc} geometry=arc(point(0.0 0.0) point(2.0 0.0) 0.5) coordsys=UTM 10",
				"bend {tfs_type=tfs_arc} geometry=arc(point(0.0 0.0) point(1.0 1.0) point(2.0 0.0)) coordsys=UTM 10",
				"road {tfs_type=tfs_line} geometry=path(line((0.0 0.0) (1.0 0.0)) arc(point(1.0 0.0) point(2.0 1.0) point(3.0 0.0))) coordsys=UTM 10",
				"road {tfs_type=tfs_line} geometry=multicurve(line((0.0 0.0) (1.0 0.0)) line((0.0 1.0) (1.0 1.0))) coordsys=UTM 10",
				"lot {tfs_type=tfs_polygon} geometry=polygon(line((0.0 0.0) (1.0 0.0) (1.0 1.0) (0.0 0.0))) coordsys=UTM 10",
				"pond {tfs_type=tfs_ellipse} geometry=ellipse(arc(point(0.0 0.0) 2.0 1.0 0.0 0.0 360.0)) coordsys=UTM 10",
				"lot {tfs_type=tfs_polygon} geometry=donut(polygon(line((0.0 0.0) (4.0 0.0) (4.0 4.0) (0.0 0.0))) line((1.0 1.0) (2.0 1.0) (2.0 2.0) (1.0 1.0))) coordsys=UTM 10",
				"lot {tfs_type=tfs_polygon} geometry=multiarea(polygon(line((0.0 0.0) (1.0 0.0) (1.0 1.0) (0.0 0.0))) ellipse(arc(point(5.0 5.0) 1.0 1.0 0.0 0.0 360.0))) coordsys=UTM 10",
				"label {tfs_type=tfs_text} geometry=text(point(1.0 1.0) \"Spring Field\" 10.0 0.0) coordsys=UTM 10",
				"label {tfs_type=tfs_multi_text} geometry=multitext(text(point(0.0 0.0) \"\" 1.0 0.0) text(point(1.0 1.0) \"b\" 2.0 0.0)) coordsys=UTM 10",
				"mixed {tfs_type=tfs_collection} geometry=aggregate(point(0.0 0.0) line((0.0 0.0) (1.0 1.0))) coordsys=UTM 10",
				"nothing {tfs_type=tfs_null} geometry=null() coordsys=UTM 10"), lines(output, "Feature: "));
		// Fixed mode prints no schema feature: the first schema call already returns null.
		assertEquals(List.of(), lines(output, "Schema: "));
	}

	@Test
	void variableSchemaGivesOneSchemaFeature() {
		String output = run(0, SAMPLE, "variable");
		// Exactly one schema feature comes first. It holds the attribute types, then one
		// fme_geometry{i} per geometry kind in index order. Arcs add five fme_geomattr entries and
		// ellipses three, each number(31,15). Its geometry=null means no geometry object was set,
		// unlike null() for a created null geometry.
		assertEquals(List.of("sample {name=char(40), lanes=number(3,0), "
				+ "fme_geometry{0}=tfs_point, fme_geometry{1}=tfs_line, fme_geometry{2}=tfs_polygon, "
				+ "fme_geometry{3}=tfs_arc, fme_geomattr{3}.fme_primary_axis=number(31,15), "
				+ "fme_geomattr{3}.fme_secondary_axis=number(31,15), fme_geomattr{3}.fme_rotation=number(31,15), "
				+ "fme_geomattr{3}.fme_start_angle=number(31,15), fme_geomattr{3}.fme_sweep_angle=number(31,15), "
				+ "fme_geometry{4}=tfs_text, fme_geometry{5}=tfs_multi_text, fme_geometry{6}=tfs_ellipse, "
				+ "fme_geomattr{6}.fme_primary_axis=number(31,15), fme_geomattr{6}.fme_secondary_axis=number(31,15), "
				+ "fme_geomattr{6}.fme_rotation=number(31,15), fme_geometry{7}=tfs_collection, "
				+ "fme_geometry{8}=tfs_null} geometry=null coordsys="), lines(output, "Schema: "));
		// Reading the schema uses up none of the features: all 19 of them still follow.
		assertEquals(19, lines(output, "Feature: ").size());
	}

	@Test
	void inputEncodingIsNamedOrTakenFromTheHeader() throws IOException {
		// The named encoding matches the bytes that write stored, so Zürich survives in a version
		// 1.0 file.
		String named = run(0, write("named.tfs", "1.0\n" + SCHEMA + "\n" + PLACE), "fixed", "ISO-8859-1");
		assertTrue(named.contains("Feature: place {name=Zürich,"), named);

		// With fme-source-encoding, the reader takes the encoding from the ENCODING line of this
		// 2.0 file. It logs that encoding as an INFORM line just before the schema feature.
		String source = run(0, write("source.tfs", "2.0\nENCODING ISO-8859-1\n" + SCHEMA + "\n" + PLACE),
				"variable", "fme-source-encoding");
		assertTrue(source.contains("INFORM: Reader Encoding: ISO-8859-1\nSchema: place {name=char(20),"), source);
		assertTrue(source.contains("Feature: place {name=Zürich,"), source);

		// A 1.0 file carries no ENCODING line, so asking for the source encoding throws. Host
		// prints the message as its last line and returns 1.
		String old = run(1, write("old.tfs", "1.0\n" + SCHEMA + "\n" + PLACE), "fixed", "fme-source-encoding");
		assertTrue(old.endsWith("Error: Cannot determine source encoding. There is no encoding information "
				+ "available in TFS format version 1.0.\n"), old);
	}

	@Test
	void coordinateSystemLineNamesOrDefinesIt() throws IOException {
		// A bare name after END is passed through as each feature's coordinate system.
		String named = run(0, write("named.tfs", "1.0\n" + SCHEMA + "LL84\n" + PLACE), "fixed");
		assertTrue(named.contains("point(0.0 0.0) coordsys=LL84\n"), named);

		// This definition opens two brackets but closes one, so it is rejected. The test expects
		// the text after OGC and the file path in the logged error, and reading to go on.
		String bad = run(0, write("bad.tfs", "1.0\n" + SCHEMA + "OGC PROJCS[\"UTM 10\",UNIT[\"metre\",1]\n"
				+ PLACE), "fixed");
		assertTrue(bad.contains("ERROR: Could not set the coordinate system to PROJCS[\"UTM 10\",UNIT[\"metre\",1], "
				+ "which is specified in file " + dir.resolve("bad.tfs") + ".\n"), bad);
		// Features are still read, with an empty coordinate system.
		assertTrue(bad.contains("point(0.0 0.0) coordsys=\n"), bad);
	}

	@Test
	void errorPathsAreLoggedOrThrown() throws IOException {
		// For a .txt file, the whole output must be exactly these two logged errors, in this
		// order. No schema or feature lines appear, yet the exit code is 0.
		String wrong = run(0, write("data.txt", "1.0\n" + SCHEMA + "\n" + PLACE), "variable");
		assertEquals("ERROR: The dataset specified has an incorrect extension.\n"
				+ "ERROR: The attribute definition start tag was not found.\n", wrong);

		// A missing file throws, and the message is checked with contains for its name.
		String missing = run(1, dir.resolve("missing.tfs").toString(), "fixed");
		assertTrue(missing.contains("Error: Problem accessing source directory missing.tfs"), missing);

		// Each case is a feature text and its expected error. point 1 END has one coordinate, and
		// point 1 2 has no END. A polygon is built around a point. Attributes appear with no
		// opening brace, or with a brace that is never closed.
		String[][] cases = {
				{ "place\n{\n}\npoint 1 END\n", "ERROR: Format of read geometry is invalid.\n" },
				{ "place\n{\n}\npoint 1 2\n", "ERROR: Error getting geometry elements.\n" },
				{ "place\n{\n}\npolygon point 0 0 END END\n",
						"ERROR: Geometry specified cannot be casted to needed geometry.\n" },
				{ "place\nname x\n", "ERROR: Error in reading the attributes of dataset.\n" },
				{ "place\n{\nname x\n", "ERROR: Error in reading the attributes of dataset.\n" } };
		for (String[] c : cases) {
			// Every case reuses bad.tfs, and Files.write truncates it each time.
			String output = run(0, write("bad.tfs", "1.0\n" + SCHEMA + "\n" + c[0]), "fixed");
			assertTrue(output.contains(c[1]), output);
			// No bad feature gets through, and each run still exits 0, so these errors are logged,
			// not thrown.
			assertEquals(List.of(), lines(output, "Feature: "));
		}
	}

	@Test
	void schemaWithoutEndTagEndsTheRun() throws IOException {
		// Neither the schema END nor END_FILE is present.
		String path = write("noend.tfs", "1.0\nFEATURE_SCHEMA_DEFINITION\nplace\nname char(20)\n");
		// readLine gives "" forever at the end of a file, so a loop waiting for END would spin.
		// The preemptive timeout fails the test after 10 seconds instead of letting it hang.
		String output = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(0, path, "fixed"));
		// The end-tag error must be logged exactly once. Using the whole message as the prefix
		// counts the matching lines.
		assertEquals(1, lines(output, "ERROR: The attribute definition end tag was not found.").size());
		assertEquals(List.of(), lines(output, "Feature: "));
	}
}
