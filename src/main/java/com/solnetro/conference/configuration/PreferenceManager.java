/*
 * Stores app settings as key-value pairs in the per-user java.util.prefs node named after the
 * Application class, reached through one lazily created shared instance. Values go in through put,
 * which picks the typed store call by the value's runtime type. They come out through typed
 * getters that fall back to a caller default. The remember-me flag is also cached in memory at
 * construction and kept in step by setRememberMe.
 */
package com.solnetro.conference.configuration;

import com.solnetro.conference.Application;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceManager {

    private static PreferenceManager instance = null;

    private final java.util.prefs.Preferences preferences;
    private boolean rememberMe;
    private final Logger logger;

    private PreferenceManager() {

        preferences = java.util.prefs.Preferences.userRoot().node(Application.class.getName());
        // Defaults to true when the key was never stored.
        rememberMe = getBoolean(PreferenceConstants.REMEMBER_ME, true);
        logger = LoggerFactory.getLogger(PreferenceManager.class);
    }


    public static PreferenceManager getInstance() {

        if (instance == null) {
            instance = new PreferenceManager();
        }

        return instance;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
        put(PreferenceConstants.REMEMBER_ME, rememberMe);
    }

    /**
     * Null removes the key; only String, Boolean and Integer values are written, and any other
     * type leaves the store unchanged.
     */
    public void put(String key, Object value) {
        if (value == null) {
            preferences.remove(key);
            return;
        }

        if (value instanceof String valueStr) {
            preferences.put(key, valueStr);
        } else if (value instanceof Boolean valueBoolean) {
            preferences.putBoolean(key, valueBoolean);
        } else if (value instanceof Integer valueInt) {
            preferences.putInt(key, valueInt);
        }
    }

    public String get(String key, String def) {
        return preferences.get(key, def);
    }

    public Boolean getBoolean(String key, Boolean def) {
        return preferences.getBoolean(key, def);
    }

    public Integer getInt(String key, Integer def) {
        return preferences.getInt(key, def);
    }

    public void remove(String key) {
        preferences.remove(key);
    }

    /**
     * Removes every key in this node, including the stored remember-me entry, while the cached
     * rememberMe field keeps its value.
     */
    public void clear() {
        try {
            preferences.clear();
            logger.debug("preference clear method is being called");
        } catch (BackingStoreException e) {
            logger.error("couldn't clear preference manager while updating versions..!!", e);
        }
    }

    public boolean isRememberMe() {
        return rememberMe;
    }
}
