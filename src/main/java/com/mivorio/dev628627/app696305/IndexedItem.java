package com.mivorio.dev628627.app696305;

/**
 * An item kept in IndexedItems; ItemList compares items with equals.
 */
public interface IndexedItem {
}
