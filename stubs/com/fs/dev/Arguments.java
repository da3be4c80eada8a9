// Stands in for the maker's com.fs.dev.Arguments (not available): reads command line options.
package com.fs.dev;

public class Arguments {
	private Arguments() {
	}

	// position of the first arg equal to one of the names, or -1
	private static int indexOf(String[] args, String... names) {
		if (args == null) {
			return -1;
		}
		for (int i = 0; i < args.length; i++) {
			for (String name : names) {
				if (name.equals(args[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	// the arg after the name, or null when the name is absent or last
	private static String valueOf(String[] args, String... names) {
		int i = indexOf(args, names);
		return i < 0 || i + 1 >= args.length ? null : args[i + 1];
	}

	// true when any name is present
	public static boolean getBoolean(String[] args, String... names) {
		return indexOf(args, names) >= 0;
	}

	// a name with no value, or followed by another -option, counts as true
	public static boolean getBoolean(String[] args, boolean def, String... names) {
		if (indexOf(args, names) < 0) {
			return def;
		}
		String value = valueOf(args, names);
		if (value == null || value.startsWith("-")) {
			return true;
		}
		return Boolean.parseBoolean(value);
	}

	public static int getInteger(String[] args, int def, String... names) {
		String value = valueOf(args, names);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public static String getString(String[] args, String def, String... names) {
		String value = valueOf(args, names);
		return value == null ? def : value;
	}
}
