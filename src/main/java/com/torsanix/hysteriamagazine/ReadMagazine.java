package com.torsanix.hysteriamagazine;

/**
 * Views which implements this interface can able to open magazine.
 */
public interface ReadMagazine {

	/**
	 * Called when a magazine has been selected.
	 */
	void onMagazineSelected();
}
