/*
 * Holds an optional class instantiated once by reflection; isAvailable tells callers whether they
 * can use it.
 */
package app.locale;

import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

/**
 * An optional extension class, loaded once by its hidden name. When it is there, PageLoader asks it
 * by reflection for user agents, file names and line rewrites.
 */
public class ExtensionBridge {
    public static ExtensionBridge instance;

    public Class<?> bridgeClass;
    public Object bridgeInstance;

    public static ExtensionBridge getInstance() {
        if (instance == null) instance = new ExtensionBridge();
        return instance;
    }

    public ExtensionBridge() {
        try {
            // Any failure to find or instantiate the class leaves both fields null, so isAvailable
            // is false and callers go on without it.
            bridgeClass = Class.forName(ObfuscatedStrings.getInstance().decode(""));
            bridgeInstance = bridgeClass.newInstance();
        } catch (Exception e) {
            bridgeClass = null;
            bridgeInstance = null;
        }
    }

    public boolean isAvailable() {
        return bridgeInstance != null;
    }
}
