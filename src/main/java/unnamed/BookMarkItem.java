package unnamed;

public final class BookMarkItem {
   public byte tag;
   int index;
   Updatable owner;
   // Bit set: 1 = folder, 2 = hidden, 8 = locked.
   int flags;
   public String name;
   public int count = 0;
   public boolean visible;

   public BookMarkItem(String label, int id, Updatable listener, int flags) {
      this.set(label, id, listener, flags);
   }

   /**
    * Reinitialises an item for reuse and marks it changed; style and count keep their previous
    * values.
    */
   public final void set(String label, int id, Updatable listener, int flags) {
      this.index = id;
      this.owner = listener;
      this.flags = flags;
      this.name = label;
      this.visible = true;
   }

   public final boolean isFolder() {
      return (this.flags & 1) != 0;
   }

   public final boolean isHidden() {
      return (this.flags & 2) != 0;
   }

   public final boolean isLocked() {
      return (this.flags & 8) != 0;
   }
}
