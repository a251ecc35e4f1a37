package com.renriza.im;

/**
 * Implementation of a limited capacity buffer.
 */
public class LimitedBuffer extends ArrayBuffer {
	/**
	 * Maximum buffer size
	 */
	private int m_maxSize = 0;
	
	public LimitedBuffer(int initialCapacity, int maxSize)
	{
		super(initialCapacity);
		
		m_maxSize = maxSize;
	}
	
	public LimitedBuffer(int maxSize)
	{
		this(10, maxSize);
	}
	
	public LimitedBuffer()
	{
		this(10, 80);
	}

	/**
	 * Get the buffer head.
	 */
	public synchronized Object get()
	{
		Object re = super.get();

		// Wakes one put that is waiting for room.
		notify();

		return re;
	}

	/**
	 * Tests if this buffer is full.
	 */
	public synchronized boolean isFull()
	{
		return (size() >= m_maxSize);
	}

	/**
	 * Put the last object into the buffer.
	 */
	public synchronized void put(Object item)
	{
		// Blocks while the buffer is full. Interrupts are ignored and the wait resumes. With a
		// maxSize of 0, every put blocks.
		while (isFull()) {
			try { wait(); } 
			catch (InterruptedException ex) {}
		}

		super.put(item);
	}
	
	public synchronized void eraseAll()
	{
		super.eraseAll();
		
		// Wakes every blocked put at once, since more than one may now fit.
		notifyAll();
	}
}
