/*
 * Holds the application settings as a lazily created singleton Properties loaded from
 * application.properties on the context class path. After each load, {$key$} references inside
 * values are expanded. When config.listener.enabled is "true", a daemon Timer runs
 * FileListenerTask, which calls back into handleFileModification to reload the file, expand
 * references again and notify registered IConfigChangedEventHandler objects. Both getProperty
 * overloads turn an empty value into null.
 */
package ro.dalviro.utils.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;

/**
 * Clasa care contine toti parametri de initializare
 *
 */
public class ConfigHolder extends Properties
        implements IFileEventHandler {

    private static ConfigHolder configHolder = null;
    private String propertyFileName;
    private Timer timer = null;
    private static final int DEFAULT_CHECK_INTERVAL = 5000;
    private Vector handlers = new Vector();

    /**
     * Returnează instanța unică a clasei.
     *
     * @return instanta unica a clasei
     */
    public static synchronized ConfigHolder getConfigHolder() {
        // When construction throws, the error is only logged and null is returned; configHolder
        // stays null, so the next call tries to load again.
        if (configHolder == null) {
            try {
                configHolder = new ConfigHolder();
            } catch (Exception e) {
                Log.getInstance().log(Log.SEVERE, "ConfigHolder initialization failed: \n", e);
            }
        }
        return configHolder;
    }

    private ConfigHolder() throws UTLSystemException {
        propertyFileName = "application.properties";
        InputStream inputStream = null;
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // getResourceAsStream gives null when the file is missing; load then throws, and the
            // failure is rethrown as UTLSystemException.
            inputStream = classLoader.getResourceAsStream(propertyFileName);
            this.load(inputStream);
            // Runs right after load and before references are expanded, so the config.listener.*
            // keys are read as written in the file.
            startFileListenerTask(new File(classLoader.getResource(propertyFileName).getFile()));
            resolveReferences();
        } catch (Exception e) {
            throw new UTLSystemException("ConfigHolder: Can't read the properties file. Make sure "
                    + propertyFileName + " really exist in the class path! - " + e.getMessage(), e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public synchronized String getProperty(String key) {
        String value = super.getProperty(key);

        if (value != null && value.equals("")) {
            return null;
        } else {
            return value;
        }
    }

    public synchronized String getProperty(String key, String defaultValue) {
        String value = super.getProperty(key, defaultValue);

        // super.getProperty falls back to defaultValue only when the key is absent, so a key
        // present with an empty value yields null, not the default.
        if (value != null && value.equals("")) {
            return null;
        } else {
            return value;
        }
    }

    private synchronized void startFileListenerTask(File configFile) {
        if ("true".equals(getProperty("config.listener.enabled"))) {
            int checkInterval = DEFAULT_CHECK_INTERVAL;

            if (getProperty("config.listener.check.interval") != null) {
                try {
                    checkInterval = Integer.parseInt(getProperty("config.listener.check.interval"));
                } catch (NumberFormatException e) {
                }
            }
            // Values under 100 ms, including zero and negative ones, and unparseable values all
            // end up at 5000 ms; for example "50" gives 5000.
            if (checkInterval < 100) {
                checkInterval = DEFAULT_CHECK_INTERVAL;
            }
            // Daemon timer, so it does not keep the JVM alive; the first check runs at once.
            timer = new Timer(true);
            timer.scheduleAtFixedRate(new FileListenerTask(this, configFile), 0, checkInterval);
        }
    }

    public void registerChangeEventHandler(IConfigChangedEventHandler handler) {
        this.handlers.add(handler);
    }

    public synchronized void handleFileModification(File file) {
        FileInputStream stream = null;

        try {
            if (timer != null) {
                // A new timer is started in the finally block; its new FileListenerTask records
                // the file's current timestamp, so the change handled here is not reported again.
                timer.cancel();
            }
            stream = new FileInputStream(file);
            // load adds and overwrites entries without clearing, so keys removed from the file
            // keep their old values.
            this.load(stream);
            resolveReferences();
            Log.getInstance().log(Log.INFO, "Config file reloaded.");
            IConfigChangedEventHandler handler;

            // Listeners run after references are expanded, in registration order; an exception
            // from one skips the rest and is logged as a failed reload.
            for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
                handler = (IConfigChangedEventHandler) iterator.next();
                handler.onConfigurationChanged();
            }
        } catch (Exception e) {
            Log.getInstance().log(Log.SEVERE, "Config file reload failed: \n", e);
        } finally {
            // Restarted whether or not the reload worked, so a file that was unreadable for a
            // moment is read again on its next change.
            startFileListenerTask(file);
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private synchronized void resolveReferences() {
        HashMap refs = new HashMap();
        for (Iterator iter = keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String value = resolveReference(key);
            // Only values the expansion changed are collected, and they are written back in one
            // putAll after the scan.
            if (value != null && !value.equals(getProperty(key))) {
                refs.put(key, value);
            }
        }
        putAll(refs);
    }

    /**
     * Replaces the first {$name$} in the value of key with the expanded value of name, recursing
     * so chained references resolve; text after that reference's $} is appended as it is. With
     * base=/opt and logs={$base$}/logs this gives /opt/logs. A reference to an unknown key inserts
     * the text null, and keys that refer to each other recurse without end.
     */
    private String resolveReference(String key) {
        String value = getProperty(key);
        if (value == null) {
            return value;
        }
        int openReferenceIndex = value.indexOf("{$");
        int closeReferenceIndex = -1;
        if (openReferenceIndex != -1) {
            closeReferenceIndex = value.indexOf("$}", openReferenceIndex);
        }

        if (openReferenceIndex == -1 || closeReferenceIndex == -1) {
            return value;
        } else {
            return value.substring(0, openReferenceIndex)
                    + resolveReference(value.substring(openReferenceIndex + 2, closeReferenceIndex))
                    + value.substring(closeReferenceIndex + 2);
        }
    }
}
