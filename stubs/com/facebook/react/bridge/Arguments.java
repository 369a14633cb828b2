// Stand-in for React Native's Arguments: no native library.
package com.facebook.react.bridge;

public class Arguments {

	public static WritableMap createMap() {
		// Plain map, no native library.
		return new WritableMap();
	}
}
