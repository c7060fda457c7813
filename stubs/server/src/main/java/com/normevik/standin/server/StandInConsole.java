// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import org.bukkit.command.CommandSender;

/** The console: has every permission; its messages print as "-> consola: text". */
final class StandInConsole implements CommandSender {
    private final Output out;

    StandInConsole(Output out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.message("consola", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
