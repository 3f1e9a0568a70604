/*
 * Iterates only the elements of a wrapped iterator that a Filter accepts, looking one match ahead
 * so that hasNext can answer without consuming anything.
 */
package com.torberex.gma.core.android;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator<T> implements Iterator<T> {

    private Iterator<T> mIterator;
    private Filter      mFilter;

    private T       mNextValue;
    private boolean mHasNext;

    public FilteredIterator(Iterator iterator, Filter filter) {
        mIterator  = iterator;
        mFilter    = filter;
        mNextValue = null;
        mHasNext   = false;

        // Primes the look-ahead, advancing the wrapped iterator up to the first match before any
        // call to next.
        findNext();
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    @Override
    public T next() {

        if (!mHasNext) {
            throw new NoSuchElementException();
        }

        return findNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the buffered value and scans forward to buffer the following match; when the source
     * runs out, mHasNext becomes false but the old value is still returned. Example: over 1,2,3,4
     * with an even filter, the constructor buffers 2, next returns 2 and buffers 4, then next
     * returns 4 and clears mHasNext.
     */
    private T findNext() {

        T current = mNextValue;

        while(mIterator.hasNext()) {

            T candidate = mIterator.next();
            if(mFilter.matches(candidate)) {
                mHasNext = true;
                mNextValue = candidate;
                return current;
            }
        }

        mHasNext = false;

        return current;
    }

    public interface Filter {
        boolean matches(Object value);
    }
}
