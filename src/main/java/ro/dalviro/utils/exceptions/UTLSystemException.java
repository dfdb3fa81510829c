/*
 * Checked exception for system failures that logs its message at SEVERE level through the shared
 * log when constructed.
 */
package ro.dalviro.utils.exceptions;

import ro.dalviro.utils.log.Log;

@SuppressWarnings("serial")
public class UTLSystemException extends Exception {
    /**
     *
     * @param message - message
     */
    public UTLSystemException(String message) {
        super(message);
        // Logged on construction, so an instance created but never thrown still appears in the
        // log.
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + message + "\n");
    }

    /**
     *
     * @param message - message
     * @param cause - cause
     */
    public UTLSystemException(String message, Throwable cause) {
        super(message, cause);
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + message + "\n", cause);
    }
}
