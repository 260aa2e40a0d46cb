/*
 * Static helpers over iterators; toString, count and removeAll each run a non-null iterator to its
 * end, so it cannot be reused afterwards.
 */
package com.obvefen.util;

import java.util.Enumeration;
import java.util.Iterator;

public class Iterators {
    
    public static <T> Iterator<T> toIterator (final Enumeration<T> e) {
        return new Iterator<T>() {
            public boolean hasNext() {
                return e.hasMoreElements();
            }
            public T next() {
                return e.nextElement();
            }
            // Removal is a no-op, since an Enumeration cannot remove elements.
            public void remove () {
            }
        };
    }


    public static String toString(Iterator<?> iter) {
        int count = 0;        
        StringBuilder sb = new StringBuilder();
        sb.append (String.valueOf(iter)).append("\n");
        if (iter != null) {        
            while (iter.hasNext()) {
                Object value = iter.next();
                // Numbers items from 1: iterating "a" then "b" adds "\titem(1 = a)" and "\titem(2
                // = b)", each on its own line after the iterator's own string.
                sb.append("\titem(").append(++count).append(" = "+ value).append(")\n");
            }
        }
        return sb.toString();
    }

    
    public static int count(Iterator<?> iter) {
        int total = 0;        
        if (iter != null) {        
            while (iter.hasNext()) {
                iter.next();
                ++total;
            }
        }
        return total;
    }

    /**
     * Returns how many elements were removed; a null iterator gives 0.
     */
    public static int removeAll(Iterator<String> iter)  {
        int total = 0;        
        if (iter != null) {        
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
                ++total;
            }
        }
        return total;
    }
}
