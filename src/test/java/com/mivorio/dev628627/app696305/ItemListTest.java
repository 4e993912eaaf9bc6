/*
 * Checks how ItemList stores items by index and compares lists.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * ItemList keeps items by index within its capacity.
 */
public class ItemListTest {
    static class Item implements IndexedItem {
    }

    @Test
    public void itemsStayAtTheirIndex() {
        // Capacity 3 allows indexes 0 to 2; setting index 3 neither throws nor stores, so get(3)
        // is null.
        ItemList list = new ItemList(3);
        Item item = new Item();
        list.set(2, item);
        list.set(3, new Item());
        assertSame(item, list.get(2));
        assertNull(list.get(0));
        assertNull("beyond the capacity", list.get(3));
    }

    @Test
    public void equalListsHashAlike() {
        Item item = new Item();
        ItemList first = new ItemList();
        ItemList second = new ItemList();
        // Lists holding the same item at the same index are equal and hash alike; one more item at
        // index 0 makes them differ.
        first.set(1, item);
        second.set(1, item);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        second.set(0, new Item());
        assertFalse(first.equals(second));
    }
}
