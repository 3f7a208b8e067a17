/*
 * Holds one installed app's package name, selection flag and display details. copy fills only the
 * package name and the system flag from an ApplicationInfo, so label, icon and selection must be
 * set afterwards. Gson stores all of these fields, the private ones included.
 */
package com.garleria.vpn.adapters;

import android.content.pm.ApplicationInfo;

/**
 * An installed app the user can route through the VPN or keep out of it; stored as JSON.
 */
public class BeanApps {
    public String packageName;
    public boolean isSelected;
    private String label;
    private int icon;
    private boolean system;

    public static BeanApps copy(ApplicationInfo info) {
        BeanApps app = new BeanApps();
        app.packageName = info.packageName;
        // True when the FLAG_SYSTEM bit is set in the flags mask.
        app.system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return app;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
