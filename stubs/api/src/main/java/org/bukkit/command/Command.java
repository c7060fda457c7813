// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
    }

    /** Usage text from plugin.yml; "<command>" stands for the label typed. */
    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
    }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
