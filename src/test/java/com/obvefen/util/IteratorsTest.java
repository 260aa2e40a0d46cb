/*
 * Tests FilteredIterator, which yields only the elements its accept method approves,
 * MappedIterator, which yields map results and skips nulls, and the Iterators helpers. remove
 * deletes the last returned element from the underlying collection, and calling it before next is
 * refused. drain collects whatever an iterator has left.
 */
package com.obvefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class IteratorsTest {

    private static <T> List<T> drain(Iterator<T> it) {
        List<T> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    @Test
    void filteredIteratorKeepsAcceptedAndRemovesFromSource() {
        List<Integer> source = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6));
        Iterator<Integer> evens = new FilteredIterator<Integer>(source.iterator()) {
            @Override
            protected boolean accept(Integer next) {
                return next % 2 == 0;
            }
        };
        // The first accepted element is 2; remove then deletes it from the source list, not just
        // from the filtered view.
        assertEquals(2, evens.next());
        evens.remove();
        assertEquals(Arrays.asList(4, 6), drain(evens));
        // Once drained, next throws NoSuchElementException as the Iterator contract requires.
        assertThrows(NoSuchElementException.class, evens::next);
        // Only 2 was removed; the odd elements skipped by the filter stay in the source.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6), source);
    }

    @Test
    void mappedIteratorMapsAndSkipsNulls() {
        Iterator<String> lengths = new MappedIterator<String, String>(Arrays.asList("a", "", "abc").iterator()) {
            @Override
            protected String map(String next) {
                // Empty strings map to null, so "" is skipped and the result has two elements,
                // "a1" and "abc3".
                return next.isEmpty() ? null : next + next.length();
            }
        };
        assertEquals(Arrays.asList("a1", "abc3"), drain(lengths));
        assertFalse(lengths.hasNext());
    }

    @Test
    void removeBeforeNextIsRefused() {
        Iterator<String> it = new MappedIterator<String, String>(new ArrayList<>(List.of("a")).iterator()) {
            @Override
            protected String map(String next) {
                return next;
            }
        };
        // No element has been returned yet, so there is nothing to remove.
        assertThrows(IllegalStateException.class, it::remove);
    }

    @Test
    void iteratorsHelpers() {
        Vector<String> v = new Vector<>(Arrays.asList("x", "y"));
        // toIterator adapts an Enumeration to an Iterator.
        assertEquals(Arrays.asList("x", "y"), drain(Iterators.toIterator(v.elements())));
        assertEquals(2, Iterators.count(v.iterator()));
        // count treats a null iterator as empty.
        assertEquals(0, Iterators.count(null));
        // toString lists each item on a tab-indented line numbered from 1.
        assertTrue(Iterators.toString(Collections.singletonList("x").iterator()).endsWith("\n\titem(1 = x)\n"));
        List<String> l = new ArrayList<>(v);
        // removeAll removes every element through the iterator and returns the count, 2 here,
        // leaving the list empty.
        assertEquals(2, Iterators.removeAll(l.iterator()));
        assertEquals(0, l.size());
    }
}
