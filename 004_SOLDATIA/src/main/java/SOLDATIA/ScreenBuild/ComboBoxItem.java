package SOLDATIA.ScreenBuild;

/**
 * A combo box entry, made from a value and the label that is shown.
 */
public class ComboBoxItem {

    private String label;

    public ComboBoxItem(String value, String label) {
        this.label = label;
    }

    /**
     * The combo box shows toString, so the user sees the label.
     */
    public String toString() {
        return label;
    }
}
