package com.obvefen.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator built on doNext, which returns the next element or endOfData(), and doRemove.
 */
public abstract class AbstractIterator<O> implements Iterator<O> {
    private boolean ended;
    private boolean fetched;
    private O next;
    private O current;
    private boolean removable;

    protected abstract O doNext();

    protected abstract void doRemove(O current);

    protected O endOfData() {
        ended = true;
        return null;
    }

    @Override
    public boolean hasNext() {
        if (!fetched && !ended) {
            next = doNext();
            fetched = true;
        }
        return !ended;
    }

    @Override
    public O next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        fetched = false;
        current = next;
        removable = true;
        return current;
    }

    @Override
    public void remove() {
        if (!removable) {
            throw new IllegalStateException();
        }
        removable = false;
        doRemove(current);
    }
}
