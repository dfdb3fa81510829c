package ro.dalviro.utils.configuration;

import java.io.File;

/**
 *        It should be implemented by all objects which listen for changes in the files
 */
public interface IFileEventHandler {

    /**
     * Will be called each time when a modification occurs on a file
     *
     * @param configFile
     */
    public void handleFileModification(File configFile);
}
