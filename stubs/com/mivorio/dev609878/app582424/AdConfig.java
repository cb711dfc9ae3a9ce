/*
 * Declares only two ad kinds.
 */
package com.mivorio.dev609878.app582424;

/** Stand-in for the ad service's settings (see AdManager): the kinds of ad a layout can hold. */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdType {
		BANNER, CONTENT
	}
}
