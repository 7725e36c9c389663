/*
 * Returns the elements of the given iterators one after another, draining those iterators
 * themselves.
 */
package com.miremex.libraries.processmodeling;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator chain of iterators
 */
class IteratorChain<E> implements Iterator<E> {
    private final Iterator<E>[] iterators;
    private int index;

    public IteratorChain(Iterator<E>... iterators) {
        this.iterators = iterators;
        index = 0;
        // Unlike ConcatIterator, an empty argument list works: advance leaves index equal to
        // length 0 and hasNext is false. hasNext relies on advance having skipped exhausted
        // iterators.
        advance();
    }


    @Override
    public boolean hasNext() {
        return !(index >= iterators.length);
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E result = iterators[index].next();
        advance();
        return result;
    }

    private void advance() {
        while (index < iterators.length && !iterators[index].hasNext()) {
            index++;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(Messages.get(Messages.OPERATION_NOT_SUPPORTED));
    }
}
