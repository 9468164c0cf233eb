package com.icbc.by.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * First-in, first-out queue; pull() waits until something is put.
 */
public class Queue {

	private final LinkedBlockingQueue<Object> items = new LinkedBlockingQueue<Object>();

	public void put(Object o) throws InterruptedException {
		items.put(o);
	}

	public Object pull() throws InterruptedException {
		return items.take();
	}
}
