/*
 * Records every call on the progress dialog as a line of text before passing it on unchanged:
 * "open" with its title, "update" with the event's progress value, then "close".
 */
package galreno.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galreno.utils.ProgressEvent;

/** Test helper: the main window, recording the calls on its progress dialog. */
public class RecordingWindow extends MainWindow {

	/**
	 * Copy-on-write, so a test thread can read the entries while another thread adds them.
	 */
	public final List<String> progress = new CopyOnWriteArrayList<>();
	public volatile int limit;

	public void openProgressDialog(String title, boolean showBar, int limit) {
		progress.add("open " + title);
		this.limit = limit;
		super.openProgressDialog(title, showBar, limit);
	}

	public void updateProgress(ProgressEvent e) {
		progress.add("update " + e.getProgress());
		super.updateProgress(e);
	}

	public void closeProgressDialog() {
		progress.add("close");
		super.closeProgressDialog();
	}
}
