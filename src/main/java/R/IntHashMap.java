/*
 * Maps int keys to objects with a chained hash table. Each bucket holds a singly linked list of
 * entries, get and put walk the list for the key's bucket, and put grows the table once the entry
 * count reaches the threshold.
 */
package R;

final class IntHashMap {
	/**
	 * Chain node that keeps the key only as hash; put passes the key itself as hash, so matching
	 * on hash matches on key.
	 */
	static final class Entry {
		final int hash;
		Object value;
		Entry next;
		
		protected Entry(final int hash, final int key, final Object value, final Entry next) {
			this.hash = hash;
			this.value = value;
			this.next = next;
		}
	}
	
	public IntHashMap() {
		this(20, 0.75f);
	}
	
    /**
     * Starts with 20 buckets and a threshold of 15, which is 20 × 0.75.
     */
    private IntHashMap(final int initialCapacity, final float loadFactor) {
        this.loadFactor = 0.75f;
        this.table = new Entry[20];
        this.threshold = 15;
    }

	private transient Entry[] table;
	private transient int size;
	private int threshold;
	private final float loadFactor;

	public final Object get(final int key) {
		final Entry[] tab = this.table;
		final int hash = key;
		// Masking the sign bit keeps the index non-negative. For example, key -1 masks to
		// 2147483647, which modulo 20 gives bucket 7.
		final int index = (key & 0x7fffffff) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				return e.value;
			}
		}
		return null;
	}

	public final Object put(final int key, final Object value) {
		Entry[] tab = this.table;
		final int hash = key;
		int index = (key & 0x7fffffff) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.next) {
			if (e.hash == hash) {
				final Object old = e.value;
				e.value = value;
				return old;
			}
		}
		// Growth happens before the insert, so with 15 entries stored the sixteenth new key
		// triggers it; replacing an existing key never does.
		if (this.size >= this.threshold) {
			// Grow the table to twice its size plus one and rehash all entries
			index = table.length;
			final Entry[] oldTable = this.table;
			int newCapacity;
			// Capacity becomes 2n+1, so 20 buckets become 41 with threshold (int)(41 × 0.75) = 30.
			final Entry[] newTable = new Entry[newCapacity = (index << 1) + 1];
			this.threshold = (int) (newCapacity * this.loadFactor);
			this.table = newTable;
			int i = index;
			while (i-- > 0) {
				Entry entry = oldTable[i];
				while (entry != null) {
					Entry moved = entry;
					entry = entry.next;
					final int newIndex = (moved.hash & 0x7fffffff) % newCapacity;
					// Each moved entry is pushed onto the head of its new chain, so chain order
					// can reverse.
					moved.next = newTable[newIndex];
					newTable[newIndex] = moved;
				}
			}
			tab = table;
			// The bucket must be recomputed against the new length, or the entry would land in the
			// wrong chain.
			index = (hash & 0x7fffffff) % tab.length;
		}
		final Entry e = new Entry(hash, key, value, tab[index]);
		tab[index] = e;
		++this.size;
		return null;
	}
}
