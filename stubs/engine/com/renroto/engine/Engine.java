package com.renroto.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native engine's side of the bridges' native methods: each call the shadows
 * receive is printed as "engine <- name(args)" and kept, with the thread it came on.
 */
public class Engine {
	public static class Call {
		public final String name;
		public final Object[] args;
		public final String thread = Thread.currentThread().getName();

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	static void received(String name, Object... args) {
		Call call = new Call(name, args);
		System.out.println("engine <- " + call);
		calls.add(call);
	}
}
