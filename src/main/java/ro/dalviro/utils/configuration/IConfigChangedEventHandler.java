package ro.dalviro.utils.configuration;

/**
 * It should be implemented by all objects which listen for changes in ConfigHolder object
 */
public interface IConfigChangedEventHandler {

    /**
     * Will be called each time when the ConfigHolder object changes
     *
     */
    public void onConfigurationChanged();
}
