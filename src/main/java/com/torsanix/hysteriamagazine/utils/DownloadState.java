/*
 * Lists the stages of a download, from not downloaded through running and failed to unzipped, and
 * maps a stored integer back to a stage.
 */
package com.torsanix.hysteriamagazine.utils;

public enum DownloadState {
	NOTDOWNLOADED, INQUEUE, RUNNING, COMPLETED, FAIL, UNZIPPING, UNZIPPED;

	/**
	 * Numbers follow the declaration order, so 3 gives COMPLETED; any value outside 0 to 6 falls
	 * back to NOTDOWNLOADED.
	 */
	public static DownloadState mapState(int ordinal) {
		DownloadState state = NOTDOWNLOADED;
		switch (ordinal) {
		case 0:
			state = NOTDOWNLOADED;
			break;

		case 1:
			state = INQUEUE;
			break;

		case 2:
			state = RUNNING;
			break;

		case 3:
			state = COMPLETED;
			break;

		case 4:
			state = FAIL;
			break;

		case 5:
			state = UNZIPPING;
			break;

		case 6:
			state = UNZIPPED;
			break;
		}
		return state;
	}
}
