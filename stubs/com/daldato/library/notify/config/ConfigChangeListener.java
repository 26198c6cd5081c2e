/* Stand-in for the config library's listener: told when a remote config id gets a new value. */
package com.daldato.library.notify.config;

public interface ConfigChangeListener {
    void onConfigChanged(String key, String cacheValue);
}
