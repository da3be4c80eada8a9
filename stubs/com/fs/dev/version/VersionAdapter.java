// Stands in for the maker's com.fs.dev.version.VersionAdapter (not available): base of the version notes.
package com.fs.dev.version;

public class VersionAdapter {
	// own line; subclasses append their history
	public String fetchDefinition() {
		return VersionAdapter.class + "\n";
	}

	// own line; subclasses append their revision
	public String fetchVersion() {
		return VersionAdapter.class + "\n";
	}
}
