/*
 * Stores primitive ints in a growable array with List-like methods; Integer overloads unbox and
 * delegate to the int versions. Only the first size slots are live. Capacity doubles when add runs
 * out, and reserve copies just the live slots into a larger array. Removal and insertion shift the
 * tail in place.
 */
package com.daltevo.common;

import java.util.Collection;

public class IntegerArrayList 
{
	private final static int DEFAULT_CAPACITY = 16;
	private int[] storage;
	/**
	 * Count of live elements; slots at or beyond it hold stale values.
	 */
	int size;
	
	public IntegerArrayList()
	{
		this(DEFAULT_CAPACITY);
	}
	
	public IntegerArrayList(int capacity)
	{
		storage = new int[capacity];
	}
	
	private void increaseCapacity()
	{
		int newSize = storage.length * 2;
		// Guards a zero-capacity list, where doubling would leave it at zero.
		if (newSize < 1) newSize = 1;
		reserve(newSize);

	}
	public boolean add(int value) {
		if (size >= storage.length) increaseCapacity();
		int pos = size++;
		storage[pos] = value;
		return true;
	}
	
	public boolean add(Integer value) {
		return add(value.intValue());
	}
	
	public void add(int location, int value) {
        if (size >=  storage.length) increaseCapacity();
        
        int index = location;
        // Inserts by carrying values forward one slot: each index takes the carried value and
        // passes its old one on, until the last carried value lands at the old end. For example,
        // [1,2,3] with add(1,9) gives [1,9,2,3].
        while (index < size)
        {
        	int temp = storage[index];
        	
        	storage[index] = value;
        	value = temp;
        	index++;
        }
        storage[size++] = value;
	}
	
	public void add(int location, Integer value) {
		add(location, value.intValue());
	}
	
	public void reserve(int size)
	{
		if (size > storage.length)
		{
			int[] newStorage = new int[size];
			// Only the live prefix is copied; capacity never shrinks, because smaller sizes are
			// ignored.
			for (int i = 0; i < this.size; i++)
			{
				newStorage[i] = storage[i];
			}
			storage = newStorage;
		}
	}
	
	
	public boolean addAll(int[] values) {
		reserve(size + values.length);
		for (int i = 0; i < values.length; i++)
		{
			storage[size + i] = values[i];
		}
		size += values.length;
		return true;
	}

	public boolean addAll(Collection<? extends Integer> values) {
		reserve(size + values.size());
		for (Integer v : values)
		{
			storage[size++] = v.intValue();
		}
		return true;
	}

	public boolean addAll(int position, int[] values) {
		int shift = values.length;
		reserve(size + shift);
		// Moves the tail right by shift, starting from the back, so nothing is overwritten before
		// it is copied; for example, size 3 with 2 values inserted at position 1 copies index 2 to
		// 4, then index 1 to 3.
		for (int i = size + shift - 1; i >= position + shift; i--)
		{
			storage[i] = storage[i -shift];
		}
		for (int i = 0; i < shift; i++)
		{
			storage[position + i] = values[i];
		}
		size += shift;
		return true;
	}

	public boolean addAll(int position, Collection<? extends Integer> values) {
		int shift = values.size();
		reserve(size + shift);
		for (int i = size + shift - 1; i >= position + shift; i--)
		{
			storage[i] = storage[i -shift];
		}
		for (Integer v : values)
		{
			storage[position++] = v.intValue();
		}
		
		size += shift;
		return true;
	}

	/**
	 * Capacity and old values are kept; only the count is reset.
	 */
	public void clear() {
		size = 0;
	}

	public boolean contains(int value) {
		for (int i = 0; i < size; i++)
		{
			if (storage[i] == value) return true;
		}
		return false;
	}
	
	public boolean contains(Object value) {
		if (!Integer.class.isInstance(value)) return false;
		return contains(((Integer)value).intValue());
	}
	
	public boolean containsAll(Collection<?> values) {
		for (Object v : values)
		{
			if (!contains(v)) return false;
		}
		return true;
	}

	public int get(int location) {
		checkRange(location);
		return storage[location];
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++)
		{
			if (storage[i] == value) return i;
		}
		return -1;
	}

	public boolean isEmpty() {
		return size==0;
	}

	private void checkRange(int ix) {
		if (ix < 0 || ix >= size) throw new IndexOutOfBoundsException();
		
	}

	
	public int lastIndexOf(int value) {
		for (int i = size - 1; i >= 0; i--) 
		{
			if (storage[i] == value) return i;
		}

		return -1;
	}

	public int removeAt(int location) {
		checkRange(location);
		int result = storage[location];
		for (int i = location + 1; i < size; i++)
		{
			storage[i - 1] = storage[i];
		}
		size--;
		return result;
	}
	
	public boolean removeValue(int value) {
		boolean result = false;
		
		int i = 0;
		while (i < size) 
		{
			if (value == storage[i])
			{
				result = true;
				break;
			}
			i++;
		}
		// Only the first match is removed; when the value is absent, i equals size, so this loop
		// does nothing.
		for (int j = i + 1; j < size; j++)
		{
			storage[j - 1] = storage[j];
		}		
		if (result) size--;
		return result;
	}

	
	public boolean removeAll(int[] values) {
		boolean flag = false;
		for (int i = 0; i < values.length; i++)
		{
			// Each entry removes at most one occurrence, so a value stored twice must appear twice
			// here to be removed entirely.
			flag |= removeValue(values[i]);
		}
		return flag;
	}


	public int set(int location, int value) {
		checkRange(location);
		int result = storage[location];
		storage[location] = value;

		return result;
	}

	public int size() {
		return size;
	}

	public void setSize(int value)
	{
		// Growing the size exposes whatever the reserved slots hold: zeros for new capacity, or
		// stale values left by earlier removals or clear.
		reserve(value);
		size = value;
		
	}
	
	public int[] toArray() {
		int[] result;
		int size = size();
		result = new int[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = storage[i];
		}
		return result;
	}
	
	
}
