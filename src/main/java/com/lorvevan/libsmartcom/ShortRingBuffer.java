/*
 * FIFO queue of shorts with the same one-empty-slot scheme, a default capacity of 409600 and
 * Short.MIN_VALUE as the result for both "full" on offer and "empty" on poll.
 */
package com.lorvevan.libsmartcom;

class ShortRingBuffer
{

  private int capacity = 1024 * 400;

  private short[] items = null;
  public int readIndex = 0;
  public int writeIndex = 0;
  public boolean ready = false;

  public ShortRingBuffer()
  {
    initialize(capacity);
    items = new short[capacity];
  }

  /**
   * The capacity must be positive, since 0 makes the modulo throw ArithmeticException; the buffer
   * holds newcapacity - 1 samples.
   */
  public ShortRingBuffer(int newcapacity)
  {
    initialize(newcapacity);
    items = new short[capacity];
  }

  private void initialize(int newcapacity)
  {
    capacity = newcapacity;
    ready = false;
    clear();
  }

  public short offer(short newObj)
  {
    if ((writeIndex + 1) % capacity == readIndex)
      return Short.MIN_VALUE;
    else
    {
      items[writeIndex] = newObj;
      writeIndex = (++writeIndex) % capacity;
      return newObj;
    }
  }

  public void clear()
  {
    readIndex = 0;
    writeIndex = 0;
  }

  public short poll()
  {

    if (readIndex == writeIndex)
    {
      // A stored Short.MIN_VALUE reads the same as this empty result, so isEmpty is what tells the
      // two apart.
      return Short.MIN_VALUE;
    }
    else
    {
      short result = items[readIndex];
      readIndex = (++readIndex) % capacity;
      return result;
    }
  }

  public boolean isEmpty()
  {
    return (readIndex == writeIndex);
  }
}
