/*
 * Matches an entry against a pair of strings. compareByName always returns -1. compareByDate
 * returns 0 only when the first argument is a StringPairKey in state 2 whose first two values
 * equal the two strings of a String[] second argument. Every other case, including null arguments,
 * returns -1. The constructor ignores its PageLoader2 argument.
 */
package unnamed;

public final class StringPairKey implements ObjectComparator {
    public int state;
    public ByteArrayBuilder values;

    public StringPairKey(PageLoader2 pageLoader2) {
        this.values = new ByteArrayBuilder((byte) 8, 6);
    }

    public final int compareByName(Object firstObject, Object secondObject) {
        return -1;
    }

    public final int compareByDate(Object firstObject, Object secondObject) {
        if (firstObject != null && secondObject != null) {
            StringPairKey pairKey = (StringPairKey) firstObject;
            String[] pair = (String[]) secondObject;
            String value1 = pair[0];
            String value2 = pair[1];

            // Only a key in state 2 has its stored values compared.
            if (pairKey.state == 2) {
                String pv1 = (String) pairKey.values.get(0);
                String pv2 = (String) pairKey.values.get(1);

                if (value1.equals(pv1) && value2.equals(pv2)) {
                    return 0;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
