// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private volatile CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    /**
     * Hands the command to its executor. When there is none, or it returns false, the sender gets
     * the usage text (if plugin.yml gives one) and the result is false.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        CommandExecutor target = executor;
        boolean handled = target != null && target.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}
