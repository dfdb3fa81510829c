package ro.dalviro.utils.exceptions;

import ro.dalviro.utils.log.Log;

@SuppressWarnings("serial")
public class UTLBusinessException extends Exception {
    protected String messageKey = "";
    /**
     * Replaced by every constructor, so this default only shows through a subclass that skips
     * them.
     */
    protected Object[] arguments = new String[0];

    /**
     *
     * @param messageKey -string message key
     * @param tArgs -arguments
     */
    public UTLBusinessException(String messageKey, Object[] tArgs) {
        // The message passed to Exception is the key itself, so getMessage() returns the key and
        // not a formatted text.
        super(messageKey);
        this.messageKey = messageKey;
        // The caller's array is kept, not copied, so later changes to it show through
        // getArguments(), and a null array stays null.
        this.arguments = tArgs;
        // Each constructor logs only the key at SEVERE when the object is created, whether or not
        // it is thrown; the arguments are not logged.
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + messageKey + "\n");
    }

    /**
     *
     * @param messageKey -string message key
     * @param t1 argument
     */
    public UTLBusinessException(String messageKey, Object t1) {
        super(messageKey);
        this.messageKey = messageKey;
        // Sized to the number of arguments given; a null argument still takes a slot.
        this.arguments = new Object[1];
        this.arguments[0] = t1;
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + messageKey + "\n");
    }

    /**
     *
     * @param messageKey -string message key
     * @param t1 - argument
     * @param t2 - argument
     */
    public UTLBusinessException(String messageKey, Object t1, Object t2) {
        super(messageKey);
        this.messageKey = messageKey;
        this.arguments = new Object[2];
        this.arguments[0] = t1;
        this.arguments[1] = t2;
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + messageKey + "\n");
    }

    /**
     *
     * @param messageKey -string message key
     * @param t1 - argument
     * @param t2 - argument
     * @param t3 - argument
     */
    public UTLBusinessException(String messageKey, Object t1, Object t2, Object t3) {
        super(messageKey);
        this.messageKey = messageKey;
        this.arguments = new Object[3];
        this.arguments[0] = t1;
        this.arguments[1] = t2;
        this.arguments[2] = t3;
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + messageKey + "\n");
    }

    /**
     *
     * @param messageKey -string message key
     * @param t1 - argument
     * @param t2 - argument
     * @param t3 - argument
     * @param t4 - argument
     */
    public UTLBusinessException(String messageKey, Object t1, Object t2, Object t3, Object t4) {
        super(messageKey);
        this.messageKey = messageKey;
        this.arguments = new Object[4];
        this.arguments[0] = t1;
        this.arguments[1] = t2;
        this.arguments[2] = t3;
        this.arguments[3] = t4;
        Log.getInstance().log(Log.SEVERE, "UTLSystemException thrown: \n" + messageKey + "\n");
    }

    /**
     *
     * @return -message key
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     *
     * @return - object array
     */
    public Object[] getArguments() {
        // Returns the stored array itself, so callers can change its contents.
        return arguments;
    }
}
