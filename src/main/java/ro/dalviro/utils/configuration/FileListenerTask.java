/*
 * Polls the last-modified time of one or more files on each timer run and calls the handler's
 * handleFileModification for every file whose timestamp has grown since the previous check.
 * Baselines are taken at construction, so earlier changes are never reported.
 */
package ro.dalviro.utils.configuration;

import java.io.File;
import java.util.TimerTask;

/**
 * Task for monitoring changes of the files
 */
public class FileListenerTask extends TimerTask {

    private IFileEventHandler fileEventHandler = null;
    private File[] files = null;
    private long[] lastModified = null;

    public FileListenerTask(IFileEventHandler fileEventHandler, File configFile) {
        if (fileEventHandler != null && configFile != null) {
            this.fileEventHandler = fileEventHandler;
            files = new File[]{configFile};
            lastModified = new long[]{files[0].lastModified()};
        } else {
            throw new NullPointerException();
        }
    }

    public FileListenerTask(IFileEventHandler listener, File[] configFiles) {
        if (listener != null && configFiles != null) {
            this.fileEventHandler = listener;
            // The caller's array is stored as given; a null element fails on the lastModified call
            // below.
            this.files = configFiles;
            lastModified = new long[files.length];
            for (int i = 0; i < files.length; i++) {
                lastModified[i] = files[i].lastModified();
            }
        } else {
            throw new NullPointerException();
        }
    }

    public void run() {
        for (int i = 0; i < files.length; i++) {
            long newValue = files[i].lastModified();
            // Only a strictly newer timestamp counts; File.lastModified returns 0 for a missing
            // file, so deleting a file triggers nothing.
            if (newValue > lastModified[i]) {
                // Recorded before the callback, so one change is reported once even if the handler
                // throws.
                lastModified[i] = newValue;
                fileEventHandler.handleFileModification(files[i]);
            }
        }
    }
}
