/*
 * Stores bytes in a fixed array as a circular FIFO: write appends at writeIndex, read takes from
 * readIndex, and each index wraps modulo size. One slot always stays unused so that equal indices
 * mean empty, so with size 102400 at most 102399 bytes are held. A write when full and a read when
 * empty both return the marker value -127.
 */
package com.lorvevan.libmicrocom;

class ByteRingBuffer {
    // size includes an empty byte at end to indicate buffer full
    public int size = 1024*100;
    public int readIndex = 0;
    public int writeIndex = 0;
    private byte[] buffer = null;
    private final byte emptyMarker = -127;
    public boolean wrapped = false;
    private final int capacity = 1024*100;
	
    public ByteRingBuffer() {
    	this.setCapacity(capacity);
        buffer = new byte[capacity];
    }
    
    private void setCapacity(int capacity)
    {
        size = capacity;
        wrapped = false;
        reset();
    }
    
	public byte write(byte data) {
        if ((writeIndex + 1) % size == readIndex) {
            return emptyMarker;
        } else {
            buffer[writeIndex] = data;
            writeIndex = ++writeIndex % size;

            return data;
        }
	}
	
	public void reset()	
	{
        readIndex = 0;
        writeIndex = 0;		
	}
	
	public byte read()	{
		byte data = emptyMarker;
        if (readIndex == writeIndex) {
            return emptyMarker;
        } else {
            data = buffer[readIndex];
            readIndex = ++readIndex % size;

            return data;
        }		
	}	

	public boolean isEmpty() {
        return readIndex == writeIndex;
    }

	/**
	 * Counts the bytes between the two indices across the wrap; for example, size 10, readIndex 8
	 * and writeIndex 3 give 10-8+3 = 5.
	 */
	public int available()
    {
        if (writeIndex < readIndex) {
            return size - readIndex + writeIndex;
        } else {
            return writeIndex - readIndex;
        }
    }	   
}
