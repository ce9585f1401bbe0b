/*
 * Mutable holder for one enabled flag, false until it is set.
 */
package com.welvodor.breader.commonlib.data;

public class ToggleHolder {
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
