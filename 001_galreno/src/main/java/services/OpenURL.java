package services;

import utils.DownloadEvent;
import utils.IDownloadListener;
import NORDEREX.ProgressEvent.ProgressEventManager;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import galreno.interfaces.IEmulationService;
import galreno.ui.Terminal;
import galreno.utils.DownloadCountingOutputStream;
import galreno.utils.PDFViewer;
import galreno.utils.ProgressEvent;

/**
 * Downloads a file named by the host and acts on it. Each sendData runs on its own thread, and
 * nothing is returned to the caller.
 */
public class OpenURL implements Runnable, IEmulationService {

    private Thread _stateThread;

    private String[] _stateData = null;

    private Terminal _container = null;

    /** Extensions of programs and scripts, which the open action does not start. */
    private static final java.util.List<String> RUNNABLE = java.util.Arrays.asList("exe", "com", "bat", "cmd", "msi", "scr",
            "pif", "vbs", "js", "jar", "ps1", "sh", "run", "app", "desktop", "py", "pl");

    public OpenURL(Terminal container) throws Exception {
        _container = container;
    }

    public void sendData(String data) throws Exception {


        // Expects the URL and the action separated by character 253. A missing part fails in run
        // and is shown in an error dialog.
        _stateData = data.split(String.valueOf('\u00FD'));
        _stateThread = new Thread(this);
        _stateThread.start();

    }

    @Override
    public void waitData() throws Exception {

    }
    @Override
    public void destroy() throws Exception {

    }

    @Override
    public String getData()throws Exception {
        // This service has no reply.
        return null;
    }

    @Override
    public void run() {

        ProgressEventManager progManager = null;
        IDownloadListener listener = null;
        File outputFile = null;
        OutputStream os = null;
        InputStream is = null;

        try {

            URL remoteURL = new URL(_stateData[0]);
            String postAction = _stateData[1];
            // Progress is shown only above 200 KiB, which is 204800 bytes.
            final long maxSize = 200 * 1024;

            String baseFileName = remoteURL.getFile();
            String extension = FilenameUtils.getExtension(baseFileName);

            // a program or script from the host is never started by the desktop
            if (postAction.toLowerCase().equals("open") && RUNNABLE.contains(extension.toLowerCase())) {
                throw new Exception(baseFileName + " is a program");
            }

            // Keeping the extension lets the desktop choose the handler.
            outputFile = File.createTempFile("tmp",   "." + extension );

            // The file is kept until the JVM exits, so a viewer can still read it after this
            // thread ends.
            outputFile.deleteOnExit();

            os = new FileOutputStream(outputFile);

            is = remoteURL.openStream();

            // without a length (chunked replies) the size is unknown: no progress is shown
            String length = remoteURL.openConnection().getHeaderField("Content-Length");
            // The length comes from a second connection to the URL. A malformed value throws and
            // ends in the error dialog.
            long totalBytes = length == null ? -1 : Long.parseLong(length);

            if (totalBytes > maxSize) {
                progManager = new ProgressEventManager();

                listener = new IDownloadListener() {

                    public void downloadEventOccured(DownloadEvent e) {

                        int type = e.getType();

                        if (type == DownloadEvent.START) {

                            _container.container.openProgressDialog("Downloading " + e.getFileName(), true, 100);
                            _container.container.updateProgress(new ProgressEvent(_container.container, "", 1));
                        }

                        else if (type == DownloadEvent.RUNNING) {
                            double dprogress = e.getAlreadyDownloaded();
                            // Percent of the total. For example, 102400 of 409600 bytes gives 25.
                            double newprogress = (dprogress / e.getTotalSize()) * 100;

                            _container.container.updateProgress(new ProgressEvent(_container.container, "", (int) newprogress));
                        }

                        else if (type == DownloadEvent.END) {
                            _container.container.updateProgress(new ProgressEvent(_container.container, "Complete", 100));
                        }
                    }
                };

                progManager.addDownloadEventListener(listener);
            }

            DownloadCountingOutputStream dcount = new    DownloadCountingOutputStream(os, baseFileName,remoteURL.toString());
            dcount.setTotalBytes(totalBytes);

            if (progManager != null) {
                dcount.setManager(progManager);
                DownloadEvent e = new DownloadEvent(DownloadEvent.START,(int) totalBytes, 0, baseFileName, remoteURL);
                progManager.fireDownloadEvent(e);
            }

            IOUtils.copy(is, dcount);

            // Closed before opening so that the file is complete on disk. Closing again in finally
            // does nothing.
            os.close();
            is.close();

            if (progManager != null) {
                DownloadEvent e = new DownloadEvent(DownloadEvent.END, (int) totalBytes, 0, baseFileName, remoteURL);
                progManager.fireDownloadEvent(e);
                _container.container.closeProgressDialog();
            }

            // "open" and "pdfviewer" are separate actions. Any other action only downloads.
            if (postAction.toLowerCase().equals("open") && Desktop.isDesktopSupported()) {

                Desktop.getDesktop().open(outputFile);
            }

            if (postAction.toLowerCase().equals("pdfviewer") && FilenameUtils.getExtension(baseFileName).toLowerCase().equals("pdf")) {

                final String openPath = outputFile.getAbsolutePath();

                // The viewer is built on the Swing event thread, as Swing requires.
                SwingUtilities.invokeLater(new Runnable() {
                     public void run() {

                         PDFViewer pdfViewer = new PDFViewer(openPath);
                         pdfViewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                         pdfViewer.setAlwaysOnTop(true);
                         pdfViewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
                         pdfViewer.setVisible(true);

                    }
                });
            }

        } catch (Exception e) {
            System.err.println(e.getMessage());
            // The progress dialog exists only when progress was started.
            if (progManager != null) {
                _container.container.closeProgressDialog();
            }
            JOptionPane.showMessageDialog(null,"Could not Open Requested File - " + e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);

        } finally {

            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);

            if (progManager != null && listener != null) {
                progManager.removeDownloadEventListener(listener);
            }

        }
    }
}
