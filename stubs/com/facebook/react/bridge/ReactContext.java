// Stand-in for React Native's ReactContext: an Android Context with no JavaScript bridge;
// what is emitted to JavaScript is kept in events.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

	public final List<Map.Entry<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

	public ReactContext(Context base) {
		super(base);
	}

	public <T> T getJSModule(Class<T> jsInterface) {
		// Records each emit in events instead of sending it over a JavaScript bridge as React
		// Native does.
		return jsInterface.cast((RCTDeviceEventEmitter) (eventName, data) -> events.add(new SimpleEntry<>(eventName, data)));
	}
}
