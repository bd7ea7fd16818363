package com.evmelio.model;

/**
 * Only TD_SHOW_CHECKED tags put their teams in scope.
 */
public enum ybTeamDisplay {
	TD_HIDE,			// Hide Team
	TD_SHOW_CHECKED,	// Show Team, status checkbox is checked
	TD_SHOW_UNCHECKED	// Show Team, status checkbox is unchecked
}
