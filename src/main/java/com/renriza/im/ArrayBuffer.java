package com.renriza.im;

// Growable circular FIFO buffer; get() blocks until an element is available.
public class ArrayBuffer implements BaseBuffer {
	private int m_capacityIncrement; 

	private int m_in;
	private int m_out;
	private int m_count;
	private Object[] m_data;

	// Creates a new buffer with the initial default capacity
	public ArrayBuffer() {
		this(10,0);
	}

	// Creates a new buffer with the specified initial capacity
	// and the specified capacity increment
	public ArrayBuffer(int initialCapacity, int capacityIncrement) {
		super();
		// At least one slot, so m_in is always a valid index in put.
		m_data = new Object[Math.max(initialCapacity,1)];
		m_capacityIncrement = capacityIncrement;
	}

	// Creates a new buffer with the specified initial capacity
	// and the default capacity increment
	public ArrayBuffer(int initialCapacity) {
		this(initialCapacity, 0);
	}

	// Appends to the tail of this buffer
	public synchronized void put(Object obj) {
		// get clears each slot it takes, so an occupied slot at m_in means the buffer is full and
		// must grow first.
		if (m_data[m_in] != null) {
			increaseBuffer();
		}
		m_data[m_in] = obj;
		if (m_in >= m_data.length-1) {
			m_in = 0;
		} else { 
			m_in++;
		}
		m_count++;
		// Wakes one thread blocked in get.
		notify();
	}

	// Removes the element at the head of this buffer
	public synchronized Object get() {
		// Interrupts are swallowed; the thread keeps waiting until an element arrives.
		while (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		Object obj = m_data[m_out];
		m_data[m_out] = null;
		if (m_out >= m_data.length-1) {
			m_out = 0;
		} else {
			m_out++;
		}
		m_count--;
		return obj;
	}

	// Removes all data from this buffer
	public synchronized void eraseAll() {
		for (int i=0; i<m_data.length; i++) {
			m_data[i] = null;
		}
		m_in = 0;
		m_out = 0;
		m_count = 0;
	}

	// Is this buffer empty?
	public synchronized boolean isEmpty() {
		return (m_count == 0);
	}
	
	public synchronized void copyInto(Object anArray[]) {
		System.arraycopy(m_data, m_out, anArray, 0, m_data.length-m_out);
		System.arraycopy(m_data, 0, anArray, m_data.length-m_out, m_out);
	}
	
	public synchronized void trimToSize() {
		rearrangeBuffer(Math.max(m_count, 10));
	}

	public final int capacity() {
		return m_data.length;
	}
	
	public final int size() {
		return m_count;
	}

	/**
	 * Grows by the increment, or doubles when the increment is 0 or less: capacity 10 becomes 20,
	 * or 15 with an increment of 5.
	 */
	private void increaseBuffer() {
		int oldCapacity = m_data.length;
		int newCapacity = (m_capacityIncrement > 0) ? 
			(oldCapacity + m_capacityIncrement) : (oldCapacity * 2);
		rearrangeBuffer(newCapacity);
	}

	private void rearrangeBuffer(int newCapacity) {
		// Never shrinks below the stored count.
		int capacity = (newCapacity < m_count) ? m_count : newCapacity;
		int oldDataLength = m_data.length;
		Object oldData[] = m_data;
		m_data = new Object[capacity];
		// copy the stored elements in order, starting at the head
		for (int i=0; i<m_count; i++) {
			m_data[i] = oldData[(m_out + i) % oldDataLength];
		}
		// When the new capacity equals the count, m_in wraps to 0, which is occupied, so the next
		// put grows again.
		m_in = m_count % capacity;
		m_out = 0;
	}
	
	// Test case
	public static void main(String argv[]) {
		ArrayBuffer b = new ArrayBuffer();
		int i;
		for (i=0; i<3; i++) {
			b.put(new Integer(i));
		}
		for (i=0; i<3; i++) {
			System.out.println(b.get());
		}
		for (i=0; i<5; i++) {
			b.put(new Integer(100+i));
		}
		for (i=0; i<20; i++) {
			b.put(new Integer(200+i));
			System.out.println(b.get());
		}
		for (i=0; i<5; i++) {
			System.out.println(b.get());
		}
		System.out.println("Done");
	}
}
