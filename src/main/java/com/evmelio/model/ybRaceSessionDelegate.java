/*
 * Callbacks a race session sends its viewer on load, refresh, error, readiness and map-type
 * changes.
 */
package com.evmelio.model;

public interface ybRaceSessionDelegate {
	
	public void raceDidLoadSuccessfully();
	public void raceDidLoadWithError();
	public void raceDidUpdateEverything();
	public void raceDidUpdate();
	public void raceNotReady();
	public void raceDidChangeMapType();
	
}
