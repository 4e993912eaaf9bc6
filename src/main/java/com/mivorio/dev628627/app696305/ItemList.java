/*
 * Holds items in a fixed-capacity array, addressed by index and allocated on the first valid set.
 * size is one past the highest index ever given a non-null item. get, equals, hashCode and
 * toString all work within that bound.
 */
package com.mivorio.dev628627.app696305;

import java.util.Arrays;

/**
 * Container of items ordered by index.
 */
public final class ItemList implements IndexedItems {
    private int capacity;
    private int size;
    private IndexedItem[] items;

    public ItemList() {
        // The default capacity is 10 slots.
        this(10);
    }

    public ItemList(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    public IndexedItem get(final int index) {
        // Indexes at or past size return null, even when they are below capacity. Any index also
        // returns null before the first set.
        if (index >= 0 && index < this.size && this.items != null) {
            return this.items[index];
        }

        return null;
    }

    @Override
    public void set(final int index, final IndexedItem item) {
        // A negative index or one at or above capacity is ignored; capacity never grows.
        if (index >= 0 && index < this.capacity) {
            if (this.items == null) {
                this.items = new IndexedItem[this.capacity];
            }

            this.items[index] = item;

            // Storing null never shrinks size. For example, set(4, a) makes size 5, and a later
            // set(4, null) leaves size 5 with a null slot.
            if (item != null && index >= this.size) {
                this.size = index + 1;
            }
        }
    }

    @Override
    public boolean equals(final Object value) {
        if (value == this) {
            return true;
        } else if (value == null) {
            return false;
        } else if (!getClass().equals(value.getClass())) {
            return false;
        } else {
            final ItemList other = (ItemList) value;

            // Capacity is not compared. An allocated array and an unallocated one differ even when
            // both lists have size 0.
            return Equality.areEqual(this.size, other.size) && Arrays.equals(this.items, other.items);
        }
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = (hash * 37) + this.size;
        hash = HashCodes.combine(hash, this.items);
        return hash;
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";

        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                result += ", ";
            }

            if (this.items[i] == null) {
                result += i + ":null";
            } else {
                result += i + ":" + this.items[i].toString();
            }
        }

        return result + "}";
    }
}
