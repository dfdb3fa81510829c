package ro.dalviro.utils.configuration;

/**
 * Clasa <code>Configuration</code> permite accesul tuturor parametrilor
 * de configurare ai aplicatiei
 *
 */
public class Configuration {

    /**
     * Metoda intoarce nivelul de detaliere al log-ului
     *
     * @return level - nivelul de detaliere al log-ului
     */
    public static String getLogLevel() {
        // Each getter reads the shared holder on every call, so values picked up by a reload are
        // returned. A missing or empty key gives null.
        return ConfigHolder.getConfigHolder().getProperty("log.Level");
    }

    /**
     * Metoda intoarce locatia fisierului de log
     *
     * @return filePath - calea spre fisierul de log
     */
    public static String getLogFilePath() {
        return ConfigHolder.getConfigHolder().getProperty("log.FilePath");
    }

    /**
     * Metoda intoarce frecventa de rulare a task-urilor
     *
     * @return frecvency
     */
    public static String getSchedulerFrecvency() {
        // The value is returned as text, and parsing it into a number is left to the caller.
        return ConfigHolder.getConfigHolder().getProperty("scheduler.Frecvency");
    }

    /**
     * Metoda intoarce calea spre clasa pentru formatarea logului
     *
     * @return logFormatter - calea spre clasa de formatare
     */
    public static String getLogFormatter() {
        return ConfigHolder.getConfigHolder().getProperty("log.Formatter");
    }

    /**
     * Metoda intoarce modul de reprezentare a datei
     *
     * @return datePatern - modul de formatare a datei
     */
    public static String getDatePatern() {
        return ConfigHolder.getConfigHolder().getProperty("formula.DatePatern");
    }

    public static String getSmtpHost() {
        return ConfigHolder.getConfigHolder().getProperty("alert.mail.smtp.host");
    }

    public static String getSmtpFromAddress() {
        return ConfigHolder.getConfigHolder().getProperty("alert.mail.smtp.fromAddress");
    }

    public static String getExecWorkingfolder() {
        return ConfigHolder.getConfigHolder().getProperty("alert.exec.workingfolder");
    }
}
