// Stands in for the maker's com.fs.bean.misc.KnSQL (not available): SQL with ?name parameters bound by name.
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class KnSQL extends ExecuteStatement {
	private final Object caller;
	private final Map<String, Object> values = new HashMap<>();

	public KnSQL(Object caller) {
		this.caller = caller;
	}

	public void setParameter(String name, Object value) {
		values.put(name, value);
	}

	// distinct ?name marks, in order of first use
	public String[] getParameterNames() {
		List<String> marks = new ArrayList<>();
		parse(marks);
		return new LinkedHashSet<>(marks).toArray(new String[0]);
	}

	// the caller's close of the result set also closes the statement
	public ResultSet executeQuery(Connection connection) throws SQLException {
		PreparedStatement stmt = prepare(connection);
		try {
			stmt.closeOnCompletion();
			return stmt.executeQuery();
		} catch (SQLException ex) {
			stmt.close();
			throw ex;
		}
	}

	public int executeUpdate(Connection connection) throws SQLException {
		try (PreparedStatement stmt = prepare(connection)) {
			return stmt.executeUpdate();
		}
	}

	private PreparedStatement prepare(Connection connection) throws SQLException {
		List<String> marks = new ArrayList<>();
		String text = parse(marks);
		Trace.debug(caller, text + " " + marks);
		PreparedStatement stmt = connection.prepareStatement(text);
		try {
			for (int i = 0; i < marks.size(); i++) {
				// an unset name binds null
				stmt.setObject(i + 1, values.get(marks.get(i)));
			}
		} catch (SQLException ex) {
			stmt.close();
			throw ex;
		}
		return stmt;
	}

	// collects each ?name mark and returns the text with them turned into ?
	private String parse(List<String> marks) {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == '?' && !quoted && i + 1 < n && isNameStart(sql.charAt(i + 1))) {
				int j = i + 1;
				while (j < n && isNamePart(sql.charAt(j))) {
					j++;
				}
				marks.add(sql.substring(i + 1, j));
				out.append('?');
				i = j - 1;
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
