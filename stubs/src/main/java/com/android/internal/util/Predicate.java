// Stand-in for Android's internal Predicate, which android-all does not ship.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
