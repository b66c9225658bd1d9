/*
 * Keeps a list of download listeners and hands each DownloadEvent to them: add and remove change
 * the list, and fireDownloadEvent calls downloadEventOccured on every registered listener.
 */
package NORDEREX.ProgressEvent;

import javax.swing.event.EventListenerList;

import utils.DownloadEvent;
import utils.IDownloadListener;

public class ProgressEventManager {
	protected EventListenerList listenerList = new EventListenerList();
	
	public void addDownloadEventListener(IDownloadListener listener) {
        listenerList.add(IDownloadListener.class, listener);
    }
    
    public void removeDownloadEventListener(IDownloadListener listener) {
        listenerList.remove(IDownloadListener.class, listener);
    }
    
    public void fireDownloadEvent(DownloadEvent e) {
        Object[] listeners = listenerList.getListenerList();

        // getListenerList returns the listener class and the listener in alternating slots, so the
        // loop steps by two and casts the slot after each matching class.
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == IDownloadListener.class) {
                ((IDownloadListener) listeners[i + 1])
                    .downloadEventOccured(e);
            }
        }
    }
}
