// Stand-in for the Paper server: a command with its permission.
package org.bukkit.command;

public abstract class Command {

    private final String permission;

    protected Command(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
