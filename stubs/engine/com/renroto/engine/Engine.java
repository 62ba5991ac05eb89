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
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

	static void received(String name, Object... args) {
		String call = name + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
		System.out.println("engine <- " + call);
		calls.add(call);
		threads.add(Thread.currentThread().getName());
	}
}
