package SOLDATIA.ScreenBuild;

/**
 * A combo box entry: the value that is matched, and the label that is shown.
 */
public class ComboBoxItem {

    private String value;
    private String label;

    public ComboBoxItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return label;
    }
}
