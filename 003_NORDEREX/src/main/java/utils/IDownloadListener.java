/*
 * Callback that ProgressEventManager calls with each fired DownloadEvent.
 */
package utils;

import java.util.EventListener;

public interface IDownloadListener extends EventListener {
    void downloadEventOccured(DownloadEvent e);
}
