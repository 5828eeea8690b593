/*
 * Marker interface with no methods; it declares no behavior.
 */
package com.torsanix.hysteriamagazine;

public interface InAppHandler {
}
