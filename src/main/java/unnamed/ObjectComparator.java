/*
 * Declares two comparisons of arbitrary objects, one by name and one by date.
 */
package unnamed;

public interface ObjectComparator {
    int compareByName(Object obj1, Object obj2);

    int compareByDate(Object obj1, Object obj2);
}
