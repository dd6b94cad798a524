/*
 * Checks that a line whose quote is never closed gives the rest of the line as one token. Inner
 * double spaces are kept, and the trailing ones are dropped because readLine trims first.
 */
package com.mycompany.myformat.tfs_common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeatureParserTest {

	@Test
	void unclosedQuoteRunsToTheEndOfTheLine() throws IOException {
		LineNumberReader reader = new LineNumberReader(new StringReader("name \"Spring  Field  \n"));
		assertEquals(List.of("name", "Spring  Field"), new FeatureParser().tokenizeLineFromFile(reader));
	}
}
