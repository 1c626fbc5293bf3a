/*
 * Holds either a byte buffer (kind 1) or an object list (any other kind) behind one count, growing
 * the one array it owns through ensureCapacity. The other array stays null, so the object methods
 * need a kind other than 1 and the write methods need kind 1. toArray and toByteArray copy out
 * only the used part.
 */
package unnamed;

/**
 * A growable array: of bytes when built with kind 1, of objects otherwise (the list of a page's
 * elements, cards and the like). size() counts bytes or objects.
 */
public class ByteArrayBuilder {

    private byte kind;
    private byte[] bytes;
    private Object[] objects;
    private int count;

    public ByteArrayBuilder() {
        this((byte) 8, 16);
    }

    public ByteArrayBuilder(byte kind) {
        this(kind, kind == 1 ? 256 : 16);
    }

    public ByteArrayBuilder(byte kind, int capacity) {
        this.kind = kind;
        if (capacity < 1) {
            capacity = 1;
        }
        if (kind == 1) {
            bytes = new byte[capacity];
        } else {
            objects = new Object[capacity];
        }
    }

    public final int size() {
        return count;
    }

    public final void ensureCapacity(int capacity) {
        int length = kind == 1 ? bytes.length : objects.length;
        if (capacity <= length) {
            return;
        }
        // Growth at least doubles, so appending one at a time costs amortised constant copying: a
        // list full at 16 grows to 32 on its 17th element.
        int n = Math.max(capacity, length * 2);
        if (kind == 1) {
            byte[] b = new byte[n];
            System.arraycopy(bytes, 0, b, 0, count);
            bytes = b;
        } else {
            Object[] o = new Object[n];
            System.arraycopy(objects, 0, o, 0, count);
            objects = o;
        }
    }

    /** Shrinks the storage to the content. */
    public final void compact() {
        if (kind == 1) {
            byte[] b = new byte[Math.max(count, 1)];
            System.arraycopy(bytes, 0, b, 0, count);
            bytes = b;
        } else {
            Object[] o = new Object[Math.max(count, 1)];
            System.arraycopy(objects, 0, o, 0, count);
            objects = o;
        }
    }

    public final void clear() {
        // Nulling the used slots lets the list stop holding removed objects; byte storage needs no
        // clearing.
        if (objects != null) {
            for (int i = 0; i < count; i++) {
                objects[i] = null;
            }
        }
        count = 0;
    }

    // ----- object list

    public final void add(Object o) {
        ensureCapacity(count + 1);
        objects[count++] = o;
    }

    public final Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return objects[index];
    }

    /** Sets the object at the index, growing the list when the index lies beyond its end. */
    public final void set(int index, Object o) {
        // Slots between the old end and index are left null: set(5, o) on a list of 2 makes size
        // 6, with indexes 2 to 4 null.
        if (index >= count) {
            ensureCapacity(index + 1);
            count = index + 1;
        }
        objects[index] = o;
    }

    public final void insert(int index, Object o) {
        ensureCapacity(count + 1);
        // index must lie from 0 to size(); the tail shifts one slot right, and System.arraycopy
        // throws for an index past the end.
        System.arraycopy(objects, index, objects, index + 1, count - index);
        objects[index] = o;
        count++;
    }

    public final Object remove(int index) {
        Object o = get(index);
        // get checks the index first; the freed last slot is then nulled for the same reason as in
        // clear.
        System.arraycopy(objects, index + 1, objects, index, count - index - 1);
        objects[--count] = null;
        return o;
    }

    public final int indexOf(Object o) {
        for (int i = 0; i < count; i++) {
            // Matches by identity first and then by equals, so a null argument finds the first
            // null slot.
            if (objects[i] == o || (o != null && o.equals(objects[i]))) {
                return i;
            }
        }
        return -1;
    }

    public final Object[] toArray() {
        Object[] o = new Object[count];
        System.arraycopy(objects, 0, o, 0, count);
        return o;
    }

    // ----- bytes

    public final void write(byte b) {
        ensureCapacity(count + 1);
        bytes[count++] = b;
    }

    public final void write(byte[] b) {
        write(b, 0, b.length);
    }

    /** Writes b from offset to its end. */
    public final void write(byte[] b, int offset) {
        write(b, offset, b.length - offset);
    }

    /** A length of zero or less writes nothing. */
    public final void write(byte[] b, int offset, int length) {
        if (length <= 0) {
            return;
        }
        ensureCapacity(count + length);
        System.arraycopy(b, offset, bytes, count, length);
        count += length;
    }

    public final byte[] toByteArray() {
        byte[] b = new byte[count];
        System.arraycopy(bytes, 0, b, 0, count);
        return b;
    }
}
