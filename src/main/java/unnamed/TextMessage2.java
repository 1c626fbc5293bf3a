/*
 * Holds the state of one form element read from tag data, chiefly its editable text, and checks
 * new text against the element's format and length attribute. Attribute lookups read the element's
 * own byte array when one was given, otherwise its span of the source data.
 */
package unnamed;

public final class TextMessage2 extends Element {
  public boolean checked;
  public boolean editing;
  public WmlCard payload;
  public String format;
  public String text;
  public String titleA;
  public String name;
  public byte kind;
  public boolean flagB;
  public boolean flagC;
  public int cursor;
  private byte[] data;
  public byte[] rawBytes;

  public TextMessage2(Header source2) {
    super(source2);
    this.cursor = 0;
  }

  public TextMessage2(Header source2, byte[] data) {
    super(source2);
    this.cursor = 0;
    this.data = data;
  }

  /**
   * Enabled unless kind is 9, either flag is set, or the inherited resolved flag is true.
   */
  public final boolean isEnabled() {
    boolean enabled;
    if(this.kind != 9 && !this.flagB && !this.flagC && !this.resolved) {
      enabled = true;
    } else {
      enabled = false;
    }

    return enabled;
  }

  public final boolean setText(String newText) {
    int formatIndex = -1;
    if(this.format != null) {
      formatIndex = this.format.toLowerCase().indexOf(110);
    }

    // a format containing 'n' accepts numeric text only
    if(formatIndex != -1 && !MediaUtil.isNumeric(newText)) {
      return false;
    } else if(this.kind != 0 && this.kind != 12 && this.kind != 1) {
      return false;
    } else {
      // Only kinds 0, 1 and 12 accept text. Attribute 123 sets the limit when positive, otherwise
      // 4000 is used. Returns true only when text was cut; rejections also return false. Example:
      // limit 5 and "abcdefg" store "abcde" and return true.
      int maxLength = this.getInt((short)123);
      if(maxLength == Integer.MIN_VALUE || maxLength <= 0) {
        maxLength = 4000;
      }

      boolean truncated = false;
      if(newText.length() > maxLength) {
        newText = newText.substring(0, maxLength);
        truncated = true;
      }

      this.text = newText;
      return truncated;
    }
  }

  public final int getInt(short attrCode) {
    int value;
    if(this.data == null) {
      value = ByteTagParser.findIntAttribute(this.type, attrCode, this.offset, this.length, this.source.data);
    } else {
      value = ByteTagParser.findIntAttribute(this.type, attrCode, 0, this.data.length, this.data);
    }

    return value;
  }
}
