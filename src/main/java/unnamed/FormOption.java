package unnamed;

/** A name, value and label triple collected from a marker-58 run. */
public class FormOption {

    public String name;
    public String value;
    public String label;
}
