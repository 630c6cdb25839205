/*
 * Hands out ids from one shared counter that starts at 500, so 500 is the first id. Each nextId
 * returns the current value and stores the next one, which wraps from 16777215 to 1.
 */
package com.ixlevia.photostudio.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
	private final static IdGenerator instance = new IdGenerator();
	private static final int MAX_ID = 16777215;

	private AtomicInteger counter;
	
	private IdGenerator() {
		counter = new AtomicInteger(500);
	}
	
	public static IdGenerator getInstance() {
		return instance;
	}
	
	public int nextId() {
		synchronized (this) {
			int i = counter.get();
			
			int n = i + 1;
			if (n > MAX_ID) {
				n = 1;
			}
			
			while (!counter.compareAndSet(i, n)) {
				i = counter.get();
				n = i + 1;
				if (n > MAX_ID) {
					n = 1;
				}
			}
			
			return i;
		}
	}
}
