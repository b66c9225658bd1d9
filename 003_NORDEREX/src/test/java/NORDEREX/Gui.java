/*
 * Test helpers for driving Swing from a test thread. find searches a component tree, waitWindow
 * and waitFor poll up to 300 times at 50 ms, about 15 s, and click presses a button on the event
 * thread. trapExit turns System.exit into a SecurityException that records the status in
 * exitStatus, until releaseExit is called.
 */
package NORDEREX;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Test helper: finds windows and components, clicks buttons, traps System.exit. */
public class Gui {

	/**
	 * Volatile because exit may be called on another thread, such as the event thread, than the
	 * test thread that polls this field.
	 */
	public static volatile Integer exitStatus;

	public static void trapExit() {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission is granted; only exit is stopped.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static <T extends Window> T waitWindow(Class<T> type, Predicate<T> test) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	public static void click(Container root, String text) throws Exception {
		// If no button matches, b is null and creating the method reference throws
		// NullPointerException.
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not met");
	}
}
