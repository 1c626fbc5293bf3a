package unnamed;

/** An option of a select. */
public class ChoiceOption {

    public ChoiceGroup2 group;
    /** Chosen now, and as the page came. */
    public boolean selected;
    public boolean defaultChecked;
    public String value;
    /** The text shown in the list. */
    public String text;
    /** A link the option opens when chosen. */
    public String caption;
    /** A script event the option sends when chosen (attribute 200), 0 for none. */
    public int kind;
    /** Colour style for a colored list. */
    public int style;

    public ChoiceOption(ChoiceGroup2 group) {
        this.group = group;
    }
}
