/*
 * Adapts an iterator by filtering, then mapping: doNext pulls source elements until one passes
 * accept and maps to non-null, and returns endOfData() once the source runs out. doRemove removes
 * from the source whichever element it returned last.
 */
package com.obvefen.util;

import java.util.Iterator;

/**
 * Provide optional filtering and mapping
 */
public abstract class MappedIterator<O,T> extends AbstractIterator<O> implements Iterator<O> {
    private Iterator<T> iterator;
    private O current;
    public MappedIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }
    @Override
    protected void doRemove(O current) {
        iterator.remove();
    }
    @Override
    protected O doNext() {
        while (iterator.hasNext()) {
            T next = iterator.next();
            if (accept(next)) {
                current = map(next);
                if (current != null) {
                    return current;
                }
            }
        }
        return endOfData();
    }
    /**
     * Override for optional filtering
     */
    protected boolean accept(T next) {
        return true;
    }
    /**
     * Override for required mapping
     */
    protected abstract O map(T next);
}
