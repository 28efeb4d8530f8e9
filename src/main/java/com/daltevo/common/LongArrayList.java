/*
 * Keeps a growable list of primitive long values in an array, avoiding the boxing a List<Long>
 * needs. Only the first size slots of storage hold elements. The array doubles on single adds,
 * grows to the exact needed length on bulk adds, and never shrinks. Boxed overloads unbox and
 * delegate to the primitive ones.
 */
package com.daltevo.common;

import java.util.Collection;

public class LongArrayList {
	private static final int DEFAULT_CAPACITY = 16;

	private long[] storage;
	/**
	 * Count of live elements; slots from size to storage.length hold stale or zero values.
	 */
	int size;

	public LongArrayList() {
		this(DEFAULT_CAPACITY);
	}

	public LongArrayList(int capacity) {
		storage = new long[capacity];
	}

	public boolean add(long object) {
		if (size >= storage.length)
			increaseCapacity();
		storage[size++] = object;
		return true;
	}

	private void increaseCapacity() {
		// Doubling keeps appends amortised constant; the minimum of 1 covers a list built with
		// capacity 0, which would otherwise stay at 0.
		int newSize = storage.length * 2;
		if (newSize < 1)
			newSize = 1;
		reserve(newSize);
	}

	public boolean add(Long object) {
		return add(object.longValue());
	}

	public void add(int location, long object) {
		if (size >= storage.length)
			increaseCapacity();
		// Inserts by carrying each displaced value one slot right; e.g. [1,2,3] with 9 at 1
		// becomes [1,9,2,3]. A location at or past size appends at the end.
		long t;
		for (int i = location; i < size; ++i) {
			t = storage[i];
			storage[i] = object;
			object = t;
		}
		storage[size++] = object;
	}

	public void add(int location, Long object) {
		add(location, object.longValue());
	}

	/**
	 * Only grows, copying just the live elements; a smaller or equal request does nothing.
	 */
	public void reserve(int newSize) {
		if (newSize > storage.length) {
			long[] newStorage = new long[newSize];
			for (int i = 0; i < size; ++i)
				newStorage[i] = storage[i];
			storage = newStorage;
		}
	}

	public boolean addAll(long[] collection) {
		reserve(size + collection.length);
		for (int i = 0; i < collection.length; ++i)
			storage[size + i] = collection[i];
		size = size + collection.length;
		return true;
	}

	public boolean addAll(Collection<? extends Long> collection) {
		reserve(size + collection.size());
		for (Long v : collection)
			storage[size++] = v;
		return true;
	}

	public boolean addAll(int location, long[] collection) {
		int addLen = collection.length;
		// The tail is shifted right from the end backwards, so overlapping slots are read before
		// they are overwritten; e.g. for size 3 with two items at 1, storage[4]=storage[2],
		// storage[3]=storage[1], then slots 1 and 2 are filled.
		reserve(size + addLen);
		// Move elements so there's enough room for the insert
		for (int i = size + addLen - 1; i >= location + addLen; --i)
			storage[i] = storage[i - addLen];
		// Do the actual insert by copying in the new elements
		for (int i = 0; i < addLen; ++i)
			storage[location + i] = collection[i];
		size = size + addLen;
		return true;
	}

	public boolean addAll(int location, Collection<? extends Long> collection) {
		int addLen = collection.size();
		reserve(size + addLen);
		// Move elements so there's enough room for the insert
		for (int i = size + addLen - 1; i >= location + addLen; i--)
			storage[i] = storage[i - addLen];
		// Do the actual insert by copying in the new elements
		for (Long v : collection)
			storage[location++] = v;
		size = size + addLen;
		return true;
	}

	public void clear() {
		// Storage is kept, so a cleared list reuses its capacity.
		size = 0;
	}

	public boolean contains(long object) {
		for (int i = 0; i < size; i++) {
			if (storage[i] == object)
				return true;
		}
		return false;
	}

	/**
	 * Only a Long matches, so an Integer 5 is not found even when 5L is stored.
	 */
	public boolean contains(Object object) {
		if (!Long.class.isInstance(object))
			return false;
		return contains(((Long) object).longValue());
	}

	public boolean containsAll(Collection<?> collection) {
		for (Object o : collection)
			if (!contains(o))
				return false;
		return true;
	}

	public long get(int location) {
		checkRange(location);
		return storage[location];
	}

	public int indexOf(long object) {
		for (int i = 0; i < size; i++) {
			if (storage[i] == object)
				return i;
		}
		return -1;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int lastIndexOf(long object) {
		for (int i = size - 1; i >= 0; i--)
			if (storage[i] == object)
				return i;
		return -1;
	}

	private void checkRange(long index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException();
	}

	public long removeAt(int location) {
		checkRange(location);
		long result = storage[location];
		for (int i = location + 1; i < size; i++) {
			storage[i - 1] = storage[i];
		}
		size--;
		return result;
	}

	// Remove the first Value that matches
	public boolean removeValue(long object) {
		boolean result = false;
		int i;
		// If nothing matches, i ends at size and the shift loop below does nothing.
		for (i = 0; i < size; i++) {
			if (object == storage[i]) {
				result = true;
				break;
			}
		}
		for (i += 1; i < size; i++) {
			storage[i - 1] = storage[i];
		}
		if (result)
			size--;
		return result;
	}

	/**
	 * Each array entry removes one occurrence, so removing two copies of a value needs it listed
	 * twice.
	 */
	public boolean removeAll(long[] collection) {
		boolean changed = false;
		for (int i = 0; i < collection.length; i++)
			changed |= removeValue(collection[i]);
		return changed;
	}

	public long set(int location, long object) {
		checkRange(location);
		long t = storage[location];
		storage[location] = object;
		return t;
	}

	public int size() {
		return size;
	}

	/**
	 * Growing the size exposes slots that hold zero in fresh storage, or old values left by an
	 * earlier shrink.
	 */
	public void setSize(int newSize) {
		reserve(newSize);
		size = newSize;
	}

	public long[] toArray() {
		long[] result = new long[size];
		for (int i = 0; i < size; i++)
			result[i] = storage[i];
		return result;
	}
}
