// Example of the SOLDATIA library: a ScreenBuilder dialog, then GENEXCEL.generate on a small
// record built from what was entered. Run as the README says.
import SOLDATIA.GENEXCEL.GENEXCEL;
import SOLDATIA.ScreenBuild.ScreenBuilder;

public class Example {
	public static void main(String[] args) throws Exception {
		String tag = "ü%sü%sü%sü%sü%süü&&&&&&&&&&&&&&&üüüü%sü%süü";
		String screen = "ýNew customerü20ü4"
				+ "ý" + String.format("t" + tag, 1, 1, 2, 1, "Name", "", "")
				+ "ý" + String.format("i" + tag, 3, 1, 10, 1, "name", "", "")
				+ "ý" + String.format("s" + tag, 3, 2, 5, 1, "pay", "Aöcash\u00f8Böcard", "A");
		ScreenBuilder dialog = new ScreenBuilder(null, true, screen);
		dialog.setVisible(true);
		System.out.println("entered: " + dialog.result.replace('\u00fc', '|'));
		String[] values = (dialog.result + "\u00fc").split("\u00fc");
		// sections: build, sheets, columns, rows, merges, inserts, data (see GENEXCEL_ASPOSE)
		String record = "Customer.xlsxþCustomerþ1üAü30þþþþ"
				+ "1ü1üAü" + values[0] + "ý1ü1üBü" + (values.length > 1 ? values[1] : "");
		System.out.println("saved: " + GENEXCEL.generate(System.getProperty("java.io.tmpdir"), record));
		// Ends the JVM, which Swing threads could otherwise keep running.
		System.exit(0);
	}
}
