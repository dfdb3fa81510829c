package ro.dalviro.utils.exceptions;

import ro.dalviro.utils.log.Log;

/**
 * This class is only for reportEngine.
 *
 */
@SuppressWarnings("serial")
public class REDescriptorException extends Exception {
    /**
     *
     * @param message - message
     */
    public REDescriptorException(String message) {
        // Logging happens in the constructor, so every instance is logged at SEVERE when created,
        // even if it is never thrown or is caught and handled.
        super(message);
        Log.getInstance().log(Log.SEVERE, "REDescriptorException thrown: \n" + message + "\n");
    }

    /**
     *
     * @param message - message
     * @param cause - cause
     */
    public REDescriptorException(String message, Throwable cause) {
        super(message, cause);
        Log.getInstance().log(Log.SEVERE, "REDescriptorException thrown: \n" + message + "\n", cause);
    }
}
