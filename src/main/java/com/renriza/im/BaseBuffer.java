package com.renriza.im;

// A FIFO buffer of objects.
public interface BaseBuffer {
	// Appends to the tail of this buffer
	void put(Object obj);

	// Removes the element at the head of this buffer
	Object get();
}
