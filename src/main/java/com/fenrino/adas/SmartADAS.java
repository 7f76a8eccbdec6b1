/*
 * Shared path constants: with BasePath "default", files go under external storage plus
 * LicensePath.
 */
package com.fenrino.adas;

public abstract class SmartADAS {
	// Package-wide CONSTANTS go here
	protected static final String version = "common";
	protected static final String BasePath = "default";
	protected static final String LicensePath = "/fenrino/";
}
