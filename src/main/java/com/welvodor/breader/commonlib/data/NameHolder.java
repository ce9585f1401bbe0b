/*
 * Mutable holder for one name string, null until it is set.
 */
package com.welvodor.breader.commonlib.data;

public class NameHolder {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
