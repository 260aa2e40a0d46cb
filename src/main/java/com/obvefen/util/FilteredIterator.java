/*
 * Filters without transforming: subclasses supply accept, elements pass unchanged, and
 * MappedIterator still skips any null element.
 */
package com.obvefen.util;

import java.util.Iterator;

/**
 * Provide filtering without mapping
 */
public abstract class FilteredIterator<T> extends MappedIterator<T,T> {
    public FilteredIterator(Iterator<T> iterator) {
        super(iterator);
    }
    @Override
    protected abstract boolean accept(T next);
    @Override
    protected final T map(T next) {
        return next;
    }
}
