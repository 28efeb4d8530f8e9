/*
 * Wraps an ArrayList as a List whose operations all synchronize on the backing list, and adds an
 * iteration lock count. Between lockIterator and unlockIterator, adds, clear, retainAll and set
 * throw, while removals are only queued in deadObjects. When the count drops back to zero,
 * unlockIterator removes the queued objects from the backing list. Iterators and sublists handed
 * out are the backing list's own, so using them happens outside the lock.
 */
package com.daltevo.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BinderList<T> implements List<T> {
	private List<T> storage = new ArrayList<T>();
	/**
	 * Objects removed while the iteration count is nonzero; they stay in storage until
	 * unlockIterator brings the count back to zero.
	 */
	public ArrayList<T> deadObjects = new ArrayList<T>();
	/**
	 * Number of lockIterator calls not yet matched by unlockIterator; nonzero means iteration is
	 * in progress.
	 */
	int iteratorCount;
	
	private void checkIteratorCount()
	{
		// Every change other than removal throws while any iteration lock is held.
		if (iteratorCount != 0) throw new RuntimeException("Trying to add while iterating");
	}
	
	@Override
	public boolean add(T object) {
		synchronized (storage) {
			checkIteratorCount();			
			return storage.add(object);
		}
			
	}

	@Override
	public void add(int location, T object) {
		synchronized (storage) {
			checkIteratorCount();		
			storage.add(location, object);
		}
	
	}

	@Override
	public boolean addAll(Collection<? extends T> values) {
		synchronized (storage) {
			checkIteratorCount();		
			return storage.addAll(values);
		}
		
	}

	@Override
	public boolean addAll(int position, Collection<? extends T> values) {
		synchronized (storage) {
			checkIteratorCount();		
			return storage.addAll(position, values);
		}
	
	}

	@Override
	public void clear() {
		synchronized (storage) {
			checkIteratorCount();		
			storage.clear();
		}
		
	}

	@Override
	public boolean contains(Object object) {
		synchronized (storage) {
			return storage.contains(object);
		}
	
	}

	@Override
	public boolean containsAll(Collection<?> values) {
		synchronized (storage) {
			return storage.containsAll(values);
		}
		
	}

	@Override
	public T get(int location) {
		synchronized (storage) {
			return storage.get(location);
		}
		
	}

	@Override
	public int indexOf(Object object) {
		synchronized (storage) {
			return storage.indexOf(object);
		}
		
	}

	@Override
	public boolean isEmpty() {
		synchronized (storage) {
			return storage.isEmpty();
		}

	}

	@Override
	public Iterator<T> iterator() {
		synchronized (storage) {
			return storage.iterator();
		}
		
	}

	@Override
	public int lastIndexOf(Object object) {
		synchronized (storage) {
			return storage.lastIndexOf(object);
		}
		
	}

	@Override
	public ListIterator<T> listIterator() {
		synchronized (storage) {
			return storage.listIterator();
		}
	
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		synchronized (storage) {
			return storage.listIterator(location);
		}
		
	}

	@Override
	public T remove(int location) {
		synchronized (storage) {
			T t;
			// While locked, the element stays in place, so indexes seen by the iterating code stay
			// valid; it is returned and queued for removal instead.
			if (iteratorCount==0) t = storage.remove(location);
			else
			{
				t = storage.get(location);
				deadObjects.add(t);
			}		
			return t;
		}
		
	}

	@Override
	public boolean remove(Object object) {
		synchronized (storage) {
			if (iteratorCount==0) return storage.remove(object);
			// Objects that are not present return false and are not queued.
			if (storage.indexOf(object)==-1) return false;
			
			// Removal is deferred until the last iterator is unlocked.
			deadObjects.add((T)object);	
			return true;			
		}

	
	}

	@Override
	public boolean removeAll(Collection<?> values) {
		synchronized (storage) {
			if (iteratorCount==0) return storage.removeAll(values);
			
			// While locked, every given value is queued whether present or not, and true is
			// returned without checking.
			deadObjects.addAll((Collection<T>)values);
			return true;
		}
		
	}

	@Override
	public boolean retainAll(Collection<?> values) {
		synchronized (storage) {
			checkIteratorCount();		
			return storage.retainAll(values);
		}
	
	}

	@Override
	public T set(int location, T object) {
		synchronized (storage) {
			checkIteratorCount();		
			return storage.set(location, object);
		}
		
	}

	@Override
	public int size() {
		synchronized (storage) {
			return storage.size();
		}
	
	}

	@Override
	public List<T> subList(int start, int end) {
		synchronized (storage) {
			return storage.subList(start, end);
		}
		
	}

	@Override
	public Object[] toArray() {
		synchronized (storage) {
			return storage.toArray();
		}
		
	}

	@Override
	public <U> U[] toArray(U[] array) {
		synchronized (storage) {
			return storage.toArray(array);
		}	
	}

	public void lockIterator()
	{
		synchronized (storage) {
			++iteratorCount;
		}
	
	}
	
	public void markObjectAsDead(T tobj)
	{
		synchronized (storage) {
			// Same deferral as remove(Object), but without the presence check, so absent objects
			// are still queued while locked.
			if (iteratorCount==0) storage.remove(tobj);
			else deadObjects.add(tobj);	
		}
		
	}
	public void unlockIterator()
	{
		synchronized (storage) {
			// Nested locks are counted, so queued removals apply only at the outermost unlock.
			--iteratorCount;
			
			if (iteratorCount==0)
			{
				if (deadObjects.size() != 0) {
					// removeAll drops every occurrence of each queued object, so an object queued
					// once but stored twice loses both copies.
					storage.removeAll(deadObjects);	
					deadObjects.clear();
				}
			}
		}
	}
	
}
