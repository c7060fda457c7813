// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.permissions;

/** A permission declared in plugin.yml. */
public final class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
