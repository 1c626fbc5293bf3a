package unnamed;

/** An optgroup label among a select's options. */
public class OptionGroup {

    public ChoiceGroup2 group;
    public String name;
    public byte level;

    public OptionGroup(ChoiceGroup2 group) {
        this.group = group;
    }
}
