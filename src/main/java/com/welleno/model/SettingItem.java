package com.welleno.model;

/**
 * One row of the settings list: icon is a drawable name, key names the screen it opens.
 */
public class SettingItem {
    private String icon;
    private String name;
    private String key;

    public String getIcon() {
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
}
