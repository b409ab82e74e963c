/*
 * Stand-in for the Android support library's ArraySet (no registry here serves the support
 * library): a plain set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
