/*
 * Stand-in for the game's native library (C++ side) as NativeSupport reaches it: a Robolectric shadow,
 * set for every test and the start example in robolectric.properties. It records each callback
 * payload and unregistration for the caller to read; it is not the real library.
 */
package com.ixberel.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixberel.api.NativeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeSupport.class)
public class NativeSide {
	/** One call of a native callback: its id and the payload it got. */
	public static final class Call {
		public final int id;
		public final String payload;

		Call(int id, String payload) {
			this.id = id;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return id + ":" + payload;
		}
	}

	private static final List<Call> _calls = new CopyOnWriteArrayList<Call>();
	private static final List<Integer> _unregistered = new CopyOnWriteArrayList<Integer>();

	@Implementation
	protected static void CallNative(int callbackID, String jsonString) {
		_calls.add(new Call(callbackID, jsonString));
	}

	@Implementation
	protected static void UnregisterNativeCallback(int callbackID) {
		_unregistered.add(callbackID);
	}

	public static void reset() {
		_calls.clear();
		_unregistered.clear();
	}

	public static List<Call> calls() {
		return new ArrayList<Call>(_calls);
	}

	public static List<Integer> unregistered() {
		return new ArrayList<Integer>(_unregistered);
	}

	/** The payloads that callback id got, oldest first. */
	public static List<String> payloads(int callbackID) {
		List<String> payloads = new ArrayList<String>();
		for (Call call : _calls) {
			if (call.id == callbackID) {
				payloads.add(call.payload);
			}
		}
		return payloads;
	}

	/**
	 * Runs the main looper until callback id has got a payload (work on the SDK's pool posts back to
	 * it), and returns that payload; null after ten seconds.
	 */
	public static String await(int callbackID) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> payloads = payloads(callbackID);
			if (!payloads.isEmpty()) {
				return payloads.get(0);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
