/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.example.swsdumper;

public interface Marker {
}
