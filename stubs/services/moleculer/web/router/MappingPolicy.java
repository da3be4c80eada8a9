// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.router;

// RESTRICT: only white-listed actions; ALL: every action
public enum MappingPolicy {
	RESTRICT, ALL
}
