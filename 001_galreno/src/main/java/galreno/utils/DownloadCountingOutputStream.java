/*
 * Counts bytes written to the wrapped stream and, once a ProgressEventManager is set, fires a
 * RUNNING DownloadEvent after each write with the expected total, the bytes so far, the file name
 * and the remote URL. Without a manager, writes are only counted.
 */
package galreno.utils;

import utils.DownloadEvent;
import NORDEREX.ProgressEvent.ProgressEventManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.output.CountingOutputStream;

public class DownloadCountingOutputStream extends CountingOutputStream
{
    
    private long totalBytes;
    /**
     * DownloadEvent properties.
     */
    private String fileName;
    private String remoteURL;
    
    private ProgressEventManager _manager;
    
    public DownloadCountingOutputStream(OutputStream out, String file, String url)
    {
        super(out);
        fileName = file;
        remoteURL = url;
    }
    
    /**
     * Records the expected total size, which is used for the event.
     */
    public void setTotalBytes(long total)
    {
        totalBytes = total;
    }
    
    public void setManager(ProgressEventManager manager)
    {
        _manager = manager;
    }
    
    @Override
    protected void afterWrite(int n) throws IOException
    {
        // super.afterWrite runs first, so getByteCount already includes this write; if
        // setTotalBytes was never called, the total is reported as 0.
        super.afterWrite(n);
        if (_manager == null)
        {
            return;
        }
        long byteCount = getByteCount();
        DownloadEvent e = new DownloadEvent(DownloadEvent.RUNNING, (int) totalBytes, (int) byteCount, fileName, new URL(remoteURL));
        _manager.fireDownloadEvent(e);
    }

}
