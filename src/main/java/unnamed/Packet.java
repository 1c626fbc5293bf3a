/*
 * A typed record of status, name, value and an optional item list.
 */
package unnamed;

import java.util.Vector;

public final class Packet {
  public byte kind = 1;
  public int status;
  public String name;
  public String value;
  public String extra;
  public Vector items;

  public Packet(byte type, int status, String name, String value, Vector items) {
    this.kind = type;
    this.status = status;
    this.name = name;
    this.value = value;
    MediaUtil.nextIdString();
    this.items = items;
  }

  public final void addItem(Object item) {
    // A null list, whether passed to the constructor or never set, is created on the first add.
    if (items == null) items = new Vector(1, 1);
    items.addElement(item);
  }

}
