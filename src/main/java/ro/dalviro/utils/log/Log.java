package ro.dalviro.utils.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.configuration.Configuration;
import ro.dalviro.utils.configuration.IConfigChangedEventHandler;

/**
 * Implements a logging system for the application. It supports a custom log level read from the
 * configuration.
 *
 *
 */
public class Log extends Logger implements IConfigChangedEventHandler {
    /**
     * Fatal errors that cause the system to fail.
     */
    public static final Level SEVERE = Level.SEVERE;

    /**
     * Warnings.
     */
    public static final Level WARNING = Level.WARNING;

    /**
     * Informative messages.
     */
    public static final Level INFO = Level.INFO;

    /**
     * Configuration messages.
     */
    public static final Level CONFIG = Level.CONFIG;

    /**
     * For debugging/profiling
     */
    public static final Level FINE = Level.FINE;

    /**
     * For debugging/profiling
     */
    public static final Level FINER = Level.FINER;

    /**
     * For debugging/profiling
     */
    public static final Level FINEST = Level.FINEST;

    private static Log theLog = null;

    /**
     *
     * @return the log instance.
     */
    public static Log getInstance() {
        if (theLog == null) {
            Logger dalviroLogger = Logger.getLogger("ro.dalviro");
            // theLog must be assigned before onConfigurationChanged() runs, because that method
            // uses theLog to switch parent handlers.
            theLog = new Log("ro.dalviro.ring", null);
            theLog.setParent(dalviroLogger);
            // The parent's filter is copied once here; later changes to the "ro.dalviro" filter are
            // not picked up.
            theLog.setFilter(dalviroLogger.getFilter());
                        
            theLog.setUseParentHandlers(true);
            // Read once theLog is set: without application.properties, ConfigHolder logs its
            // failure through this log and returns null, and the log keeps its parent's handlers.
            ConfigHolder holder = ConfigHolder.getConfigHolder();
            if (holder != null) {
                holder.registerChangeEventHandler(theLog);
                theLog.onConfigurationChanged();
            }
            
            // Registering with the LogManager makes this instance reachable by name through the
            // standard logging API.
            LogManager.getLogManager().addLogger(theLog);
        } 
        
        return theLog;
    }

    /**
     * Converts a string to log level.
     * @param level - String with log level
     * @return the suitable Level value
     */
    private static Level string2Level(String level) {
        // Matching ignores case; null or an unknown name returns null.
        Level result = null;

        if (level != null) {
            String toUpperCaseLevel = level.toUpperCase();
            if (toUpperCaseLevel.equals("SEVERE")) {
                result = Level.SEVERE;
            } else if (toUpperCaseLevel.equals("WARNING")) {
                result = Level.WARNING;
            } else if (toUpperCaseLevel.equals("INFO")) {
                result = Level.INFO;
            } else if (toUpperCaseLevel.equals("CONFIG")) {
                result = Level.CONFIG;
            } else if (toUpperCaseLevel.equals("FINE")) {
                result = Level.FINE;
            } else if (toUpperCaseLevel.equals("FINER")) {
                result = Level.FINER;
            } else if (toUpperCaseLevel.equals("FINEST")) {
                result = Level.FINEST;
            }
        }

        return result;
    }

    /**
     * Class constructor. The instance is obtained through getInstance().
     * @param name the log name.
     * @param resourceBundleName associated resource bundle name (localized messages).
     */
    protected Log(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    /*
     * @see ro.dalviro.utils.configuration.IConfigChangedEventHandler#onConfigurationChanged()
     */
    public void onConfigurationChanged() {
        // Level:
        Level newLevel = string2Level(Configuration.getLogLevel());
        // A missing or unrecognised level name keeps the level that is already set.
        if (newLevel != null) {
            setLevel(newLevel);
        }

        // Handler:
        String logFilePath = Configuration.getLogFilePath();

        // Every existing handler is closed and removed first, so a file handler releases its
        // lock and the new one opens the same file. After a successful change exactly one handler
        // is attached.
        Handler[] currHandlers = getHandlers();
        for (int i = 0; i < currHandlers.length; i++) {
            removeHandler(currHandlers[i]);
            currHandlers[i].close();
        }

        Handler newHandler=null;
        // No path or an empty path means logging to the console.
        if (logFilePath != null && !logFilePath.equals("")) {
            // In append mode earlier file contents are kept, and the FileHandler rotates across
            // the files when one reaches the byte limit.
            try {
                 //limitez dimensiunea fisierului la 15MB si numarul 100
                newHandler = new FileHandler(logFilePath, 15000000, 100, true);        
                    
                System.out.println("Log file changed to:" + logFilePath);
            } catch (Exception e) {
                System.err.println("Error openning log file: " + logFilePath + " " + e.getClass().toString() + " "
                    + e.getMessage());
                // A failed open takes the else branch below: parent handlers are turned back on.
                newHandler = null;
            }
        } else {
            newHandler = new ConsoleHandler();
        }

        if (newHandler != null) {
            // Once this logger has its own handler, records are not also passed to the parent's
            // handlers.
            theLog.setUseParentHandlers(false);
                        
            addHandler(newHandler);
            
            // Formatter:
            String formatterClassName = Configuration.getLogFormatter();
            Formatter newFormatter = null;
            if (formatterClassName != null) {
                try {
                    // The class is loaded by name and needs a public no-argument constructor; any
                    // failure keeps the handler's default formatter.
                    newFormatter = (Formatter) Class.forName(formatterClassName).newInstance();
                } catch (Exception e) {
                    System.err.println("Error finding formatter: " + formatterClassName + " " + e.getClass().toString() + " "
                        + e.getMessage());
                }
            }
            if (newFormatter != null) {
                newHandler.setFormatter(newFormatter);
            }
        } else {
            theLog.setUseParentHandlers(true);
        }
    }
}
