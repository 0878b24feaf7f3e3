package unnamed;

/**
 * Maps integer keys to objects. Keys are kept sorted in an array and looked up
 * with a binary search; removed entries are marked and compacted lazily.
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}.</p>
 */
public class SparseMap<E> implements Cloneable {
    /**
     * Set by delete. While it is set, count includes DELETED slots, and size, keyAt and valueAt
     * compact first.
     */
    public boolean needsGarbageCollection = false;

    /**
     * Creates a new SparseMap containing no mappings.
     */
    public SparseMap() {
        this(10);
    }

    /**
     * Creates a new SparseMap containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public SparseMap(int initialCapacity) {
        // Capacity 0 shares the empty arrays, and the first insertion allocates.
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_INTS;
            values = ArrayHelpers.EMPTY_OBJECTS;

        } else {
            initialCapacity = ArrayHelpers.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Composes a string from the keys returned by {@link #keyAt} and the
     * values returned by {@link #valueAt}.
     *
     * @return a string representation of this container
     */
    @Override
    public String toString() {
        // size compacts, so count in the loop covers only live entries.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder(count * 28);
        sb.append('{');
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyAt(i));
            sb.append('=');
            E value = valueAt(i);
            // A map that contains itself prints a marker instead of recursing forever.
            if (value != this) {
                sb.append(value);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Marks a removed slot. The key stays in place, so the keys stay sorted for binary search.
     */
    public static final Object DELETED = new Object();
    /**
     * keys[0..count) is strictly ascending, and slots at count and beyond are unused.
     */
    public int[] keys;
    public Object[] values;
    public int count;

    /**
     * Adds a mapping from the specified key to the specified value,
     * <b>appending</b> it to the end of the collection unless the key is
     * <em>less than or equal to</em> the last key, in which case the mapping
     * is inserted with {@link #put}.
     */
    public void append(int key, E value) {
        // Only a key above the last one is appended. Any other key goes through put to keep the
        // order.
        if (count != 0 && key <= keys[count - 1]) {
            put(key, value);

        } else {
            // Compaction happens only when the arrays are full, which avoids growing them.
            if (needsGarbageCollection && count >= keys.length) {
                garbageCollect();
            }

            int pos = count;

            if (pos >= keys.length) {
                int n = ArrayHelpers.idealIntArraySize(pos + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            keys[pos] = key;
            values[pos] = value;

            count = pos + 1;
        }
    }

    /**
     * Creates a copy of the mappings in this SparseMap. The key and value
     * objects themselves are not copied.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SparseMap<E> clone() {
        try {
            // The arrays are copied, so clone and original change independently, but the elements
            // are shared.
            SparseMap<E> clone = (SparseMap<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    /**
     * Gets the value that was last mapped to the specified key.
     * If there is no mapping for the specified key, <code>null</code>
     * is returned.
     *
     * @param key the key whose associated value is to be returned
     * @return the value mapped to the specified key, or <code>null</code>
     * if there is no mapping for the specified key
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the value that was last mapped to the specified key.
     * If there is no mapping for the specified key, <em>valueIfKeyNotFound</em>
     * is returned.
     *
     * @param key                the key whose associated value is to be returned
     * @param valueIfKeyNotFound the value to be returned for a non-existent key
     * @return the value mapped to the specified key, or <em>valueIfKeyNotFound</em>
     * if there is no mapping for the specified key
     */
    public E get(int key, E valueIfKeyNotFound) {
        // Only the first count slots are searched. A DELETED slot counts as not found.
        int i = ArrayHelpers.binarySearch(keys, count, key);

        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            @SuppressWarnings("unchecked")
            E value = (E) values[i];
            return value;
        }
    }

    /**
     * Returns the key at the specified index.
     *
     * @param index the index of the entry whose key to return; assumed to be
     *              between 0 and <code>size()-1</code> inclusive
     * @return the key at the given index
     * @see #valueAt
     * @see #size
     */
    public int keyAt(int index) {
        // The index refers to live entries only, so compaction must happen before the lookup.
        if (needsGarbageCollection) {
            garbageCollect();
        }

        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing the
     * previous mapping from the specified key if there was one.
     */
    public void put(int key, E value) {
        int i = ArrayHelpers.binarySearch(keys, count, key);

        // An existing key is overwritten in place, which also revives a DELETED slot.
        if (i >= 0) {
            values[i] = value;

        } else {
            i = ~i;

            // A deleted slot at the insertion point can be reused without breaking the order. With
            // keys [2,5,9] and 5 deleted, put(4) gives [2,4,9].
            if (i < count && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (needsGarbageCollection && count >= keys.length) {
                garbageCollect();

                // Search again because indices may have changed.
                i = ~ArrayHelpers.binarySearch(keys, count, key);
            }

            if (count >= keys.length) {
                int n = ArrayHelpers.idealIntArraySize(count + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // The tail is shifted right by one to open slot i.
            if (count - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, count - i);
                System.arraycopy(values, i, values, i + 1, count - i);
            }

            keys[i] = key;
            values[i] = value;
            count++;
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(int key) {
        // Only marks the slot. Compaction runs later in size, keyAt, valueAt or when the arrays
        // are full.
        int i = ArrayHelpers.binarySearch(keys, count, key);

        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                needsGarbageCollection = true;
            }
        }
    }

    /**
     * Stable compaction that keeps the key order. Vacated value slots are nulled so the objects
     * can be collected.
     */
    public final void garbageCollect() {
        int n = count;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        needsGarbageCollection = false;
        count = o;
    }

    /**
     * Returns the number of key-value mappings that this SparseMap
     * currently stores.
     */
    public int size() {
        if (needsGarbageCollection) {
            garbageCollect();
        }

        return count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseMap stores.
     *
     * @param index the index of the entry whose value to return; assumed to be
     *              between 0 and <code>size()-1</code> inclusive
     * @see #keyAt
     */
    public E valueAt(int index) {
        if (needsGarbageCollection) {
            garbageCollect();
        }

        @SuppressWarnings("unchecked")
        E value = (E) values[index];
        return value;
    }
}
