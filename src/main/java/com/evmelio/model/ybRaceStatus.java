package com.evmelio.model;

/**
 * Racing status chooses the lap colour; retired teams can be excluded from scope.
 */
public enum ybRaceStatus {
	RS_RACING,		// Still racing
	RS_RETIRED		// Team has retired
	
}
