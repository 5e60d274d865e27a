/*
 * Loading, expanding and saving each have an in-progress, finished and error constant; loading and
 * expanding also have a cancelled one.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Status of a playlist manager service, kept in its preferences by name.
 */
public enum PlaylistManagerStatus {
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
