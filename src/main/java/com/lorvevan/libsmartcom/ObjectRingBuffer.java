/*
 * Fixed 128-slot FIFO queue of IndexedIntList objects. One slot always stays empty so that a full
 * queue can be told apart from an empty one, which means it holds at most 127 items.
 */
package com.lorvevan.libsmartcom;

class ObjectRingBuffer
{

  private int capacity = 128;

  private IndexedIntList[] items = null;
  public int readIndex = 0;
  public int writeIndex = 0;
  public boolean ready = false;

  public ObjectRingBuffer()
  {
    initialize(capacity);

    items = new IndexedIntList[capacity];
  }

  private void initialize(int newcapacity)
  {
    capacity = newcapacity;
    ready = false;
    
    clear();
  }

  public IndexedIntList offer(IndexedIntList newObj)
  {
    // The queue is full when the next write position would meet the read position; for example
    // read 0 and write 127 give 128 % 128 = 0, so null is returned.
    if ((writeIndex + 1) % capacity == readIndex)
    {
      return null;
    }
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

  public IndexedIntList poll()
  {
    if (readIndex == writeIndex)
    {
      return null;
    }
    else
    {
      IndexedIntList result = items[readIndex];
      readIndex = (++readIndex) % capacity;
      return result;
    }
  }

  public boolean isEmpty()
  {
    return (readIndex == writeIndex);
  }

}
