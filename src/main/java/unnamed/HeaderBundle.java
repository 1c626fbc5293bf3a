/*
 * Holds header name and value arrays and a parsed flag.
 */
package unnamed;

final class HeaderBundle {
  String[] names = null;
  String[] values = null;
  boolean parsed = false;
}
