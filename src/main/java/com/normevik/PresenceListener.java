package com.normevik;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Emite join/quit al stream de presencia. Solo al join espera {@link #BRAND_DELAY_TICKS}
 * antes de enviar, para que el brand del cliente ya este registrado.
 *
 * <p>El quit va siempre despues de su join: si el join aun estaba pendiente,
 * se envia antes que el quit.
 */
final class PresenceListener implements Listener {

    /** Delay de join para capturar el brand ya registrado. */
    static final long BRAND_DELAY_TICKS = 40L;

    private record PendingJoin(BukkitTask task, long at) {}

    private final Plugin plugin;
    private final PresenceClient client;
    private final boolean sendIp;
    /** Permiso de exencion (vacio = sin exenciones). */
    private final String exemptPermission;
    /** Fuente de tiempo del evento. */
    private final LongSupplier clock;
    /** UUIDs de jugadores con join registrado. */
    private final Set<UUID> tracked = new HashSet<>();
    private final Map<UUID, PendingJoin> pendingJoins = new HashMap<>();

    PresenceListener(Plugin plugin, PresenceClient client, boolean sendIp,
                     String exemptPermission, LongSupplier clock) {
        this.plugin = plugin;
        this.client = client;
        this.sendIp = sendIp;
        // Null is turned into "" so isExempt can call isBlank without a null check.
        this.exemptPermission = exemptPermission == null ? "" : exemptPermission;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A false from add means this UUID already has a registered join, so a repeated join sends
        // nothing. Exempt players are never tracked, so their quit is also dropped in onQuit.
        if (isExempt(player) || !tracked.add(player.getUniqueId())) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The time is taken now, not when the task runs. The join keeps its real moment even
        // though it goes out BRAND_DELAY_TICKS later.
        long at = clock.getAsLong();
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task drops its own pending entry first, so a later quit cannot send this join a
            // second time.
            pendingJoins.remove(uuid);
            client.enqueue(PresenceEvent.join(snapshot(player), at));
        }, BRAND_DELAY_TICKS);
        // The task runs no earlier than BRAND_DELAY_TICKS later, so this entry is always in place
        // before it can run.
        pendingJoins.put(uuid, new PendingJoin(task, at));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Only a player with a registered join gets a quit. A second quit, or an exempt or
        // untracked player, stops here.
        if (!tracked.remove(player.getUniqueId())) {
            return;
        }
        // El join aun no salio: entra ahora para no romper el emparejamiento,
        // y recien despues el quit (FIFO).
        flushPendingJoin(player);
        client.enqueue(PresenceEvent.quit(snapshot(player), clock.getAsLong()));
    }

    /** Manda la instantánea de los jugadores online no exentos. */
    void syncOnline() {
        List<PresenceEvent.Player> online = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isExempt(player)) {
                continue;
            }
            // Reconcilia quits/joins perdidos: los online quedan trackeados.
            tracked.add(player.getUniqueId());
            online.add(snapshot(player));
        }
        // Players were already added to tracked above, even when the sync itself is skipped here.
        if (online.size() > PresenceProtocol.MAX_SYNC_PLAYERS) {
            // Con más del maximo no se manda sync.
            plugin.getLogger().warning("Hay " + online.size() + " jugadores conectados"
                    + " (maximo " + PresenceProtocol.MAX_SYNC_PLAYERS + " por sync); no se"
                    + " sincronizan las sesiones abiertas.");
            return;
        }
        client.enqueue(PresenceEvent.sync(online, clock.getAsLong()));
    }

    /** Emite el quit de los jugadores trackeados aun conectados (con su join
     * pendiente antes, si lo hay) y limpia el tracking. */
    void quitAll() {
        for (UUID uuid : new ArrayList<>(tracked)) {
            Player player = Bukkit.getPlayer(uuid);
            // Tracked players who are no longer online get no quit and are simply cleared below.
            if (player == null) {
                continue;
            }
            flushPendingJoin(player);
            client.enqueue(PresenceEvent.quit(snapshot(player), clock.getAsLong()));
        }
        tracked.clear();
    }

    /** Cancela los joins pendientes y suelta el estado. */
    void stop() {
        // Cancelled joins are never sent. Call quitAll first if pending joins must still go out.
        pendingJoins.values().forEach(p -> p.task().cancel());
        pendingJoins.clear();
        tracked.clear();
    }

    private void flushPendingJoin(Player player) {
        PendingJoin pending = pendingJoins.remove(player.getUniqueId());
        if (pending != null) {
            // Cancel before enqueueing, so the scheduled task cannot send a duplicate join. The
            // join keeps its original time from pending.at().
            pending.task().cancel();
            client.enqueue(PresenceEvent.join(snapshot(player), pending.at()));
        }
    }

    private boolean isExempt(Player player) {
        // A blank permission means no exemptions, and hasPermission is never called.
        return !exemptPermission.isBlank() && player.hasPermission(exemptPermission);
    }

    private PresenceEvent.Player snapshot(Player player) {
        String ip = null;
        InetSocketAddress address = player.getAddress();
        // With sendIp off, or with no resolved address, ip stays null and the serializer omits the
        // field.
        if (sendIp && address != null && address.getAddress() != null) {
            ip = address.getAddress().getHostAddress();
        }
        return new PresenceEvent.Player(
                player.getUniqueId().toString(),
                player.getName(),
                ip,
                ServerCompatibility.clientBrand(player),
                // Dato del propio cliente (settings), no derivado de la IP.
                player.getLocale());
    }
}
