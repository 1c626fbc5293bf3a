package unnamed;

import java.util.Vector;

/** A select: its options (ChoiceOption, and OptionGroup labels) and the chosen one. */
public class ChoiceGroup2 extends Element {

    public Vector options = new Vector();
    /** The committed choice. */
    public byte selected;
    /** The choice the page came with. */
    public byte initialSelected;
    /** The highlighted row of the open list. */
    public byte selectedIndex;
    public boolean disabled;
    public boolean multiple;
    public String name;
    /** The open list: first row shown, rows shown, row height, last window top (-1 none), box. */
    public int topIndex;
    public byte visibleCount;
    public int lineHeight;
    public int anchor = -1;
    public Rect popupRect = new Rect();
    /** Options painted with their own style. */
    public boolean colored;

    public ChoiceGroup2(Header source) {
        super(source);
    }
}
