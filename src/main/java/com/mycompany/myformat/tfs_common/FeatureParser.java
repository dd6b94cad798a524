package com.mycompany.myformat.tfs_common;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Reads the lines of a TFS dataset and splits them into tokens. A null reader is read as the end
 * of a file, since openReader may return with no file open.
 */
public final class FeatureParser {

	/**
	 * Returns the next line with surrounding white space trimmed, or "" at the end of the file.
	 */
	public String readLine(LineNumberReader reader) throws IOException {
		// A null reader and the end of the file both give "", the same as a blank line, so callers
		// cannot tell end of file from a blank line by this result.
		String line = (reader == null) ? null : reader.readLine();
		if (line == null) {
			return "";
		}
		return line.trim();
	}


	/**
	 * Returns the tokens of the next line, or an empty list at the end of the file and for a blank
	 * line. Tokens are separated by white space. A double-quoted run is one token without its
	 * quotes, kept even when empty; an unclosed quote runs to the end of the line. A double quote
	 * also ends an unquoted run, so OGC PROJCS["UTM 10",UNIT["metre",1]] gives OGC, PROJCS[,
	 * UTM 10, ,UNIT[, metre and ,1]].
	 */
	public ArrayList<String> tokenizeLineFromFile(LineNumberReader reader) throws IOException {
		ArrayList<String> tokens = new ArrayList<String>();
		String line = readLine(reader);
		int pos = 0;
		while (pos < line.length()) {
			char c = line.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '"') {
				int end = line.indexOf('"', pos + 1);
				if (end < 0) {
					end = line.length();
				}
				// An empty pair "" still adds an empty token, so empty quoted text keeps its place
				// in the list.
				tokens.add(line.substring(pos + 1, end));
				// For an unclosed quote, end equals the length, so pos passes the end and the loop
				// stops.
				pos = end + 1;
			} else {
				int start = pos;
				// Stopping at a quote lets it open a quoted token, so PROJCS["UTM 10" gives
				// PROJCS[ and then UTM 10.
				while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))
						&& line.charAt(pos) != '"') {
					pos++;
				}
				tokens.add(line.substring(start, pos));
			}
		}
		return tokens;
	}
}
