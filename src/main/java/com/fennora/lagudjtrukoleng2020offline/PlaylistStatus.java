/*
 * The constants are grouped by phase: UNKNOWN first, then loading, expanding and saving outcomes.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Status of the playlist managers' last step, stored by name in their shared preferences.
 */
public enum PlaylistStatus
	{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
	}
