package com.renvinor.utils;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash map from primitive long keys to values, without boxing the keys. get returns null both
 * for a missing key and for a key stored with a null value.
 */
public class LongHashMap<V> {
	/**
	 * One key and its value, as the entry iterator gives them.
	 */
	public static class Entry<V> {
		private final long key;
		private V value;
		private Entry<V> next;

		Entry(long key, V value, Entry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}

	private static final float LOAD_FACTOR = 0.75f;

	private Entry<V>[] table = newTable(16);
	private int size;
	private int modCount;

	public V get(long key) {
		for (Entry<V> entry = table[indexOf(key, table.length)]; entry != null; entry = entry.next) {
			if (entry.key == key) {
				return entry.value;
			}
		}
		return null;
	}

	/**
	 * Stores the value under key and returns the value it replaces, or null.
	 */
	public V put(long key, V value) {
		int index = indexOf(key, table.length);
		for (Entry<V> entry = table[index]; entry != null; entry = entry.next) {
			if (entry.key == key) {
				V oldValue = entry.value;
				entry.value = value;
				return oldValue;
			}
		}
		table[index] = new Entry<V>(key, value, table[index]);
		size++;
		modCount++;
		if (size > table.length * LOAD_FACTOR) {
			resize(table.length * 2);
		}
		return null;
	}

	public void clear() {
		table = newTable(16);
		size = 0;
		modCount++;
	}

	/**
	 * Iterates over all entries in no set order. The iterator's remove deletes the entry last
	 * returned; any other change to the map during iteration makes the iterator throw
	 * ConcurrentModificationException.
	 */
	public Iterator<Entry<V>> entrySetIterator() {
		return new EntryIterator();
	}

	private class EntryIterator implements Iterator<Entry<V>> {
		private int expectedModCount = modCount;
		private int nextIndex;
		private Entry<V> nextEntry;
		private Entry<V> lastReturned;

		EntryIterator() {
			advance(null);
		}

		@Override
		public boolean hasNext() {
			return nextEntry != null;
		}

		@Override
		public Entry<V> next() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			if (nextEntry == null) {
				throw new NoSuchElementException();
			}
			lastReturned = nextEntry;
			advance(nextEntry.next);
			return lastReturned;
		}

		@Override
		public void remove() {
			if (lastReturned == null) {
				throw new IllegalStateException();
			}
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
			removeEntry(lastReturned);
			lastReturned = null;
			expectedModCount = modCount;
		}

		/**
		 * Moves to entry, or when it is null, to the first entry of the next non-empty bucket.
		 */
		private void advance(Entry<V> entry) {
			while (entry == null && nextIndex < table.length) {
				entry = table[nextIndex++];
			}
			nextEntry = entry;
		}
	}

	private void removeEntry(Entry<V> target) {
		int index = indexOf(target.key, table.length);
		Entry<V> prev = null;
		for (Entry<V> entry = table[index]; entry != null; prev = entry, entry = entry.next) {
			if (entry == target) {
				if (prev == null) {
					table[index] = entry.next;
				} else {
					prev.next = entry.next;
				}
				size--;
				modCount++;
				return;
			}
		}
	}

	private void resize(int capacity) {
		Entry<V>[] newTable = newTable(capacity);
		for (Entry<V> head : table) {
			Entry<V> entry = head;
			while (entry != null) {
				Entry<V> next = entry.next;
				int index = indexOf(entry.key, capacity);
				entry.next = newTable[index];
				newTable[index] = entry;
				entry = next;
			}
		}
		table = newTable;
	}

	/**
	 * Mixes the key's high and low bits, so ids that differ only in high bits spread over the
	 * buckets. capacity is a power of two.
	 */
	private static int indexOf(long key, int capacity) {
		int hash = (int) (key ^ (key >>> 32));
		hash ^= (hash >>> 16);
		return hash & (capacity - 1);
	}

	@SuppressWarnings("unchecked")
	private static <V> Entry<V>[] newTable(int capacity) {
		return (Entry<V>[]) new Entry[capacity];
	}
}
