// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * A stand-in server that loads one plug-in and takes typed lines, one action each:
 *
 * <pre>
 * join &lt;name&gt; [op] [bedrock] [uuid=&lt;uuid&gt;] [skin=&lt;url&gt;] [ip=&lt;ip&gt;] [world=&lt;world&gt;] [locale=&lt;es_es&gt;] [brand=&lt;vanilla&gt;] [perm=&lt;a,b&gt;]
 * quit &lt;name&gt;
 * chat &lt;name&gt; &lt;message...&gt;
 * cmd &lt;name&gt; &lt;command line...&gt;
 * move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world]
 * hit &lt;attacker&gt; &lt;victim&gt; &lt;damage&gt;
 * form &lt;name&gt; &lt;answer&gt;|&lt;answer&gt;|...
 * stop
 * anything else: a console command
 * </pre>
 *
 * <p>Run: {@code java -jar standin-server-1.0.0-all.jar --plugin <jar or classes dir> --dir <server folder> [--floodgate] [--port 25565]}.
 * Tests use {@link #start}, {@link #line} and {@link #stop}.
 */
public final class StandInServer implements Server {
    public static final String NAME = "StandIn";
    public static final String VERSION = "1.0.0";
    public static final String MINECRAFT_VERSION = "1.21.4";
    public static final String BUKKIT_VERSION = MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    public static final int DEFAULT_PORT = 25565;

    private static final String UNKNOWN_COMMAND = "Comando desconocido.";
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final AtomicInteger CLIENT_PORTS = new AtomicInteger(50000);

    private final Path serverDir;
    private final boolean floodgate;
    private final int port;
    private final Output out;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInConsole console;
    private final StandInFloodgate floodgateApi;
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PermissionDefault> permissionDefaults = new HashMap<>();
    private volatile JavaPlugin plugin;
    private PluginClassLoader loader;
    private volatile boolean stopping;

    private StandInServer(Path serverDir, boolean floodgate, int port, Consumer<String> output) {
        this.serverDir = serverDir;
        this.floodgate = floodgate;
        this.port = port;
        this.out = new Output(output);
        this.scheduler = new StandInScheduler(out);
        this.pluginManager = new StandInPluginManager(this, out);
        this.console = new StandInConsole(out);
        this.floodgateApi = new StandInFloodgate(this, out);
    }

    // ======================================================================== entry points

    public static void main(String[] args) {
        Path pluginPath = null;
        Path dir = null;
        boolean floodgate = false;
        int port = DEFAULT_PORT;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--plugin" -> pluginPath = Path.of(args[++i]);
                    case "--dir" -> dir = Path.of(args[++i]);
                    case "--floodgate" -> floodgate = true;
                    case "--port" -> port = Integer.parseInt(args[++i]);
                    default -> throw new IllegalArgumentException("Argumento desconocido: " + args[i]);
                }
            }
            if (pluginPath == null || dir == null) {
                throw new IllegalArgumentException("Faltan --plugin o --dir");
            }
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.err.println("Uso: java -jar standin-server-1.0.0-all.jar --plugin <jar o carpeta de clases>"
                    + " --dir <carpeta del servidor> [--floodgate] [--port 25565]");
            System.exit(2);
            return;
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server;
        try {
            server = start(dir, pluginPath, floodgate, port, stdout::println);
        } catch (RuntimeException e) {
            System.err.println("No se pudo arrancar el servidor: " + e.getMessage());
            System.exit(1);
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String typed;
            while ((typed = in.readLine()) != null && !typed.strip().equalsIgnoreCase("stop")) {
                server.line(typed);
            }
        } catch (IOException e) {
            server.out.server("Error leyendo la entrada: " + e.getMessage());
        }
        server.stop();
        System.exit(0);
    }

    /** Same as {@link #start(Path, Path, boolean, int, Consumer)} on port 25565. */
    public static StandInServer start(Path serverDir, Path plugin, boolean floodgate, Consumer<String> output) {
        return start(serverDir, plugin, floodgate, DEFAULT_PORT, output);
    }

    /**
     * Lays out the server folder, loads the plug-in (a jar or a classes folder with plugin.yml)
     * and enables it on the main thread; returns once onEnable returned. An exception from
     * onEnable is printed and leaves the plug-in disabled. IllegalArgumentException when the
     * plug-in cannot be loaded at all.
     */
    public static StandInServer start(Path serverDir, Path plugin, boolean floodgate, int port,
                                      Consumer<String> output) {
        StandInServer server = new StandInServer(serverDir.toAbsolutePath(), floodgate, port, output);
        HandlerList.unregisterAll();
        Bukkit.setServer(server);
        FloodgateApi.setInstance(floodgate ? server.floodgateApi : null);
        server.scheduler.startMainThread();
        server.out.server("Servidor " + NAME + " " + VERSION + " (Minecraft " + MINECRAFT_VERSION + ") en "
                + server.serverDir + ", puerto " + port + (floodgate ? ", con Floodgate" : "") + ".");
        server.world("world");
        try {
            server.scheduler.callOnMain(() -> server.loadAndEnable(plugin));
        } catch (RuntimeException e) {
            server.out.server("No se pudo cargar el plugin: " + e.getMessage());
            server.stop();
            throw e;
        }
        server.scheduler.beginTicking();
        server.out.server("Listo.");
        return server;
    }

    /**
     * Does what the same typed line does; returns once the action has run on the main thread
     * ({@code chat}: once its event was handled; {@code stop}: once stopped).
     */
    public void line(String typed) {
        String text = typed == null ? "" : typed.strip();
        if (text.isEmpty()) {
            return;
        }
        if (stopping) {
            out.server("El servidor esta detenido.");
            return;
        }
        String[] words = text.split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> stop();
                case "chat" -> chat(words, text);
                default -> scheduler.callOnMain(() -> perform(words, text));
            }
        } catch (RuntimeException e) {
            out.error("Error con \"" + text + "\": " + e, e);
        }
    }

    /**
     * Like typing stop: disables the plug-in (onDisable), cancels its tasks, unregisters its
     * listeners, gives running async tasks 5 s to finish and resets the static holders.
     */
    public void stop() {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        out.server("Deteniendo el servidor...");
        try {
            scheduler.callOnMain(this::disablePlugin);
        } catch (RuntimeException e) {
            out.error("Error al deshabilitar el plugin: " + e, e);
        }
        scheduler.stopMainThread();
        if (!scheduler.shutdownAsync(5_000L)) {
            out.server("Quedaban tareas asincronas en curso; se interrumpen.");
        }
        players.forEach(StandInPlayer::setOffline);
        players.clear();
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        if (FloodgateApi.getInstance() == floodgateApi) {
            FloodgateApi.setInstance(null);
        }
        out.server("Servidor detenido.");
    }

    // ======================================================================== plug-in

    private void loadAndEnable(Path pluginPath) {
        URL url;
        try {
            if (!Files.exists(pluginPath)) {
                throw new IllegalArgumentException("No existe " + pluginPath);
            }
            url = pluginPath.toAbsolutePath().toUri().toURL();
            Files.createDirectories(serverDir.resolve("plugins"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loader = new PluginClassLoader(url, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(pluginPath + " no tiene plugin.yml");
        }
        PluginDescriptionFile description;
        try {
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            try (InputStream stream = connection.getInputStream()) {
                description = new PluginDescriptionFile(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Permission permission : description.getPermissions()) {
            permissionDefaults.put(permission.getName().toLowerCase(Locale.ROOT), permission.getDefault());
        }
        JavaPlugin instance;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException(description.getMain() + " no extiende JavaPlugin");
            }
            instance = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalArgumentException("No se pudo crear " + description.getMain() + ": " + e, e);
        }
        File dataFolder = serverDir.resolve("plugins").resolve(description.getName()).toFile();
        dataFolder.mkdirs();
        instance.initStandIn(this, description, dataFolder, out.logHandler());
        plugin = instance;
        out.server("Cargando " + description.getName() + " v" + description.getVersion()
                + (description.getSoftDepend().isEmpty() ? "" : " (softdepend: "
                + String.join(", ", description.getSoftDepend()) + ")"));
        out.server("Habilitando " + description.getName() + " v" + description.getVersion());
        try {
            instance.setEnabled(true);
        } catch (Throwable failure) {
            out.error("Error al habilitar " + description.getName() + ": " + failure, failure);
            disablePlugin();
        }
    }

    /** onDisable (the plug-in counts as disabled already), then its tasks and listeners go. */
    private void disablePlugin() {
        JavaPlugin current = plugin;
        if (current == null) {
            return;
        }
        if (current.isEnabled()) {
            out.server("Deshabilitando " + current.getName() + " v" + current.getDescription().getVersion());
            try {
                current.setEnabled(false);
            } catch (Throwable failure) {
                out.error("Error al deshabilitar " + current.getName() + ": " + failure, failure);
            }
        }
        scheduler.cancelTasks(current);
        HandlerList.unregisterAll(current);
    }

    boolean isPluginEnabled(String name) {
        if (name == null) {
            return false;
        }
        if (name.equalsIgnoreCase("floodgate")) {
            // Floodgate is reported as enabled whenever the flag is set, though no such plug-in is
            // loaded; a Bukkit server answers true only for a loaded, enabled plug-in of that
            // name.
            return floodgate;
        }
        JavaPlugin current = plugin;
        return current != null && current.getName().equalsIgnoreCase(name) && current.isEnabled();
    }

    /** Granted with perm=; else the plug-in's declared default; else operators only. */
    boolean hasPermission(StandInPlayer player, String permission) {
        if (permission == null) {
            return false;
        }
        String node = permission.toLowerCase(Locale.ROOT);
        if (player.granted().contains(node)) {
            return true;
        }
        PermissionDefault declared = permissionDefaults.get(node);
        // Only the named node is looked at, so children of a granted or declared permission are
        // not granted along with it, as Bukkit's permission attachments would grant them.
        return declared != null ? declared.getValue(player.isOp()) : player.isOp();
    }

    private PluginCommand findCommand(String label) {
        JavaPlugin current = plugin;
        if (current == null) {
            return null;
        }
        PluginCommand command = current.getCommand(label);
        if (command != null) {
            return command;
        }
        for (String name : current.getDescription().getCommands().keySet()) {
            PluginCommand candidate = current.getCommand(name);
            if (candidate != null && candidate.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                return candidate;
            }
        }
        return null;
    }

    // ======================================================================== typed actions

    private void perform(String[] words, String text) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words);
            case "quit" -> {
                if (words.length != 2) {
                    out.server("Uso: quit <nombre>");
                    return;
                }
                StandInPlayer player = requirePlayer(words[1]);
                if (player != null) {
                    out.server(player.getName() + " sale del servidor.");
                    disconnect(player);
                }
            }
            case "cmd" -> {
                if (words.length < 3) {
                    out.server("Uso: cmd <nombre> <comando...>");
                    return;
                }
                StandInPlayer player = requirePlayer(words[1]);
                if (player != null) {
                    String command = rest(text, 2);
                    out.server(player.getName() + " ejecuta: /" + (command.startsWith("/") ? command.substring(1) : command));
                    runCommand(player, command, false);
                }
            }
            case "move" -> move(words);
            case "hit" -> hit(words);
            case "form" -> form(words, text);
            default -> runCommand(console, text, false);
        }
    }

    private void join(String[] words) {
        if (words.length < 2) {
            out.server("Uso: join <nombre> [op] [bedrock] [uuid=<uuid>] [skin=<url>] [ip=<ip>] [world=<mundo>]"
                    + " [locale=<es_es>] [brand=<vanilla>] [perm=<a,b>]");
            return;
        }
        String name = words[1];
        boolean op = false;
        boolean bedrock = false;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        URL skin = null;
        String ip = "127.0.0.1";
        String worldName = "world";
        String locale = "es_es";
        String brand = "vanilla";
        Set<String> granted = new HashSet<>();
        for (int i = 2; i < words.length; i++) {
            String option = words[i];
            int equals = option.indexOf('=');
            String key = equals < 0 ? option.toLowerCase(Locale.ROOT) : option.substring(0, equals).toLowerCase(Locale.ROOT);
            String value = equals < 0 ? null : option.substring(equals + 1);
            try {
                switch (key) {
                    case "op" -> op = true;
                    case "bedrock" -> bedrock = true;
                    case "uuid" -> uuid = UUID.fromString(value);
                    case "skin" -> skin = URI.create(value).toURL();
                    case "ip" -> ip = value;
                    case "world" -> worldName = value;
                    case "locale" -> locale = value;
                    case "brand" -> brand = value;
                    case "perm" -> Arrays.stream(value.split(","))
                            .map(String::strip).filter(node -> !node.isEmpty())
                            .forEach(node -> granted.add(node.toLowerCase(Locale.ROOT)));
                    default -> throw new IllegalArgumentException("opcion desconocida");
                }
                if (value != null && value.isEmpty()) {
                    throw new IllegalArgumentException("valor vacio");
                }
                if ((key.equals("op") || key.equals("bedrock")) && value != null) {
                    throw new IllegalArgumentException("no lleva valor");
                }
            } catch (IllegalArgumentException | NullPointerException | MalformedURLException e) {
                out.server("join: opcion no valida \"" + option + "\"" + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
                return;
            }
        }
        if (getPlayerExact(name) != null || onlinePlayer(uuid) != null) {
            out.server(name + " ya esta conectado.");
            return;
        }
        InetSocketAddress address;
        try {
            if (!IPV4.matcher(ip).matches() && !ip.contains(":")) {
                throw new UnknownHostException(ip);
            }
            address = new InetSocketAddress(InetAddress.getByName(ip), CLIENT_PORTS.incrementAndGet());
        } catch (UnknownHostException e) {
            out.server("join: ip no valida \"" + ip + "\" (una direccion IPv4 o IPv6)");
            return;
        }
        StandInWorld world = world(worldName);
        StandInPlayer player = new StandInPlayer(this, name, uuid, op, bedrock, skin, address, world, locale,
                brand, granted);
        players.add(player);
        out.server(name + " entra al servidor (uuid=" + uuid + ", ip=" + ip + ", mundo=" + worldName
                + (op ? ", op" : "") + (bedrock ? ", bedrock" : "") + ").");
        // Only PlayerJoinEvent is called, while a Bukkit server calls AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent before it, so listeners of those two never run here.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void chat(String[] words, String text) {
        if (words.length < 3) {
            out.server("Uso: chat <nombre> <mensaje...>");
            return;
        }
        StandInPlayer player = requirePlayer(words[1]);
        if (player == null) {
            return;
        }
        String message = rest(text, 2);
        scheduler.callAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // The line is built from the name and the message alone, while a Bukkit server
                // prints the event's format, which listeners may change.
                out.line("<" + player.getName() + "> " + event.getMessage());
            }
        });
    }

    private void move(String[] words) {
        if (words.length != 5 && words.length != 6) {
            out.server("Uso: move <nombre> <x> <y> <z> [mundo]");
            return;
        }
        StandInPlayer player = requirePlayer(words[1]);
        if (player == null) {
            return;
        }
        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(words[2]);
            y = Double.parseDouble(words[3]);
            z = Double.parseDouble(words[4]);
        } catch (NumberFormatException e) {
            out.server("move: coordenadas no validas");
            return;
        }
        World from = player.getWorld();
        StandInWorld to = words.length == 6 ? world(words[5]) : (StandInWorld) from;
        // As on a server, a change of world is a teleport: the event comes before the move.
        if (to != from) {
            // The event's outcome is not read, so a cancelled teleport or a changed destination
            // still moves the player to x, y, z, unlike on a Bukkit server.
            pluginManager.callEvent(new PlayerTeleportEvent(player, player.getLocation(),
                    new Location(to, x, y, z), PlayerTeleportEvent.TeleportCause.COMMAND));
        }
        // A move within one world calls no PlayerMoveEvent, which a Bukkit server calls as a
        // player moves.
        player.moveTo(to, x, y, z);
        if (to != from) {
            pluginManager.callEvent(new PlayerChangedWorldEvent(player, from));
        }
    }

    private void hit(String[] words) {
        if (words.length != 4) {
            out.server("Uso: hit <atacante> <victima> <dano>");
            return;
        }
        StandInPlayer attacker = requirePlayer(words[1]);
        StandInPlayer victim = attacker == null ? null : requirePlayer(words[2]);
        if (victim == null) {
            return;
        }
        double damage;
        try {
            damage = Double.parseDouble(words[3]);
        } catch (NumberFormatException e) {
            damage = -1D;
        }
        if (!(damage >= 0D) || Double.isInfinite(damage)) {
            out.server("hit: dano no valido \"" + words[3] + "\"");
            return;
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            out.server("El golpe de " + attacker.getName() + " a " + victim.getName() + " fue cancelado.");
            return;
        }
        double health = Math.max(0D, victim.getHealth() - event.getFinalDamage());
        victim.setHealth(health);
        victim.setKiller(attacker);
        out.server(attacker.getName() + " golpea a " + victim.getName() + ": " + number(event.getFinalDamage())
                + " de dano (vida " + number(health) + ").");
        if (health <= 0D) {
            out.server(victim.getName() + " muere a manos de " + attacker.getName() + ".");
            // The victim gets full health at once and no PlayerRespawnEvent is called, while on a
            // Bukkit server the player stays dead until respawning.
            pluginManager.callEvent(new PlayerDeathEvent(victim, 0));
            victim.setHealth(StandInPlayer.MAX_HEALTH);
            victim.setKiller(null);
        }
    }

    private void form(String[] words, String text) {
        if (words.length < 2) {
            out.server("Uso: form <nombre> <respuesta>|<respuesta>|...");
            return;
        }
        StandInPlayer player = requirePlayer(words[1]);
        if (player == null) {
            return;
        }
        CustomForm form = floodgateApi.openForm(player.getUniqueId());
        if (form == null) {
            out.server(player.getName() + " no tiene ningun formulario abierto.");
            return;
        }
        List<CustomForm.Component> questions = form.components().stream()
                .filter(component -> component.type() != CustomForm.ComponentType.LABEL).toList();
        String raw = words.length < 3 ? "" : rest(text, 2);
        List<String> answers = questions.isEmpty() && raw.isEmpty()
                ? List.of() : Arrays.stream(raw.split("\\|", -1)).map(String::strip).toList();
        if (answers.size() != questions.size()) {
            out.server("El formulario \"" + form.title() + "\" espera " + questions.size()
                    + " respuestas separadas por | (hay " + answers.size() + ").");
            return;
        }
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            CustomForm.Component question = questions.get(i);
            String answer = answers.get(i);
            if (question.type() == CustomForm.ComponentType.INPUT) {
                values.add(answer);
                continue;
            }
            int index = dropdownIndex(question.options(), answer);
            if (index < 0) {
                out.server("Respuesta no valida para \"" + question.text() + "\": \"" + answer
                        + "\" (un numero de 0 a " + (question.options().size() - 1) + " o el texto de una opcion).");
                return;
            }
            values.add(index);
        }
        if (!floodgateApi.close(player.getUniqueId(), form)) {
            out.server(player.getName() + " ya no tiene ese formulario abierto.");
            return;
        }
        out.server(player.getName() + " envia el formulario \"" + form.title() + "\".");
        if (form.validResultHandler() != null) {
            try {
                form.validResultHandler().accept(new CustomFormResponse(values));
            } catch (Throwable failure) {
                out.error("Error en la respuesta del formulario \"" + form.title() + "\": " + failure, failure);
            }
        }
    }

    private static int dropdownIndex(List<String> options, String answer) {
        if (answer.matches("\\d{1,9}")) {
            int index = Integer.parseInt(answer);
            return index < options.size() ? index : -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (Output.strip(options.get(i)).equalsIgnoreCase(answer) || options.get(i).equalsIgnoreCase(answer)) {
                return i;
            }
        }
        return -1;
    }

    // ======================================================================== commands

    /**
     * Runs a command line. Plug-in commands go to their executor; the console also has
     * kick &lt;player&gt; [reason], and any other console command is printed as run. Players get
     * "Comando desconocido." for anything else. With echo, the line is printed first as
     * "[consola ejecuta] ..." (or "[name ejecuta] ...").
     */
    private boolean runCommand(CommandSender sender, String commandLine, boolean echo) {
        String line = commandLine.strip();
        if (line.startsWith("/")) {
            line = line.substring(1).strip();
        }
        if (line.isEmpty()) {
            return false;
        }
        String who = sender == console ? "consola" : sender.getName();
        if (echo) {
            out.line("[" + who + " ejecuta] " + line);
        }
        String[] parts = line.split("\\s+");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = findCommand(label);
        if (command != null) {
            if (!command.getPlugin().isEnabled()) {
                sender.sendMessage("El plugin " + command.getPlugin().getName() + " esta deshabilitado.");
                return false;
            }
            try {
                return command.execute(sender, label, args);
            } catch (Throwable failure) {
                out.error("Error al ejecutar /" + line + " de " + command.getPlugin().getName() + ": " + failure,
                        failure);
                sender.sendMessage("Se produjo un error interno al ejecutar el comando.");
                return false;
            }
        }
        if (sender != console) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        if (!echo) {
            out.line("[consola ejecuta] " + line);
        }
        if (label.equalsIgnoreCase("kick")) {
            kick(args);
        }
        // A console line that matches no plug-in command still counts as run and returns true,
        // though only kick does anything; CraftBukkit's dispatchCommand returns false for an
        // unknown command.
        return true;
    }

    private void kick(String[] args) {
        if (args.length == 0) {
            console.sendMessage("Uso: kick <jugador> [motivo]");
            return;
        }
        StandInPlayer player = (StandInPlayer) getPlayerExact(args[0]);
        if (player == null) {
            console.sendMessage("No hay ningun jugador conectado llamado " + args[0] + ".");
            return;
        }
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "Expulsado del servidor";
        out.server(player.getName() + " expulsado: " + reason);
        // A kick goes straight to PlayerQuitEvent, while a Bukkit server calls PlayerKickEvent
        // first, and cancelling that event keeps the player online.
        disconnect(player);
    }

    /** PlayerQuitEvent (the player still online meanwhile), then the player is gone. */
    private void disconnect(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOffline();
        floodgateApi.forget(player.getUniqueId());
    }

    // ======================================================================== helpers

    Output output() {
        return out;
    }

    List<StandInPlayer> onlinePlayers() {
        return List.copyOf(players);
    }

    StandInPlayer onlinePlayer(UUID uuid) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    private StandInPlayer requirePlayer(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            out.server("No hay ningun jugador conectado llamado " + name + ".");
        }
        return player;
    }

    private StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** The text after the first count words, spacing kept. */
    private static String rest(String text, int count) {
        String[] parts = text.strip().split("\\s+", count + 1);
        return parts.length > count ? parts[count] : "";
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    // ======================================================================== Server

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    /** Read by the plug-in through reflection. */
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    /** Mean milliseconds of work in the last 100 ticks of the main thread; read through reflection. */
    public double getAverageTickTime() {
        return scheduler.averageTickMillis();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes; read through reflection. */
    public double[] getTPS() {
        return scheduler.tps();
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy, so players who join or quit later do not show in it, while
        // CraftBukkit returns a live, unmodifiable view of its player list.
        return onlinePlayers();
    }

    @Override
    public Player getPlayer(UUID id) {
        return onlinePlayer(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        if (name == null) {
            return null;
        }
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive and covers only worlds made on demand by join and move,
        // while CraftBukkit matches world names without regard to case.
        return name == null ? null : worlds.get(name);
    }

    @Override
    public Entity getEntity(UUID id) {
        // Only online players are found and any other entity id gives null, unlike a Bukkit
        // server, which looks through the entities of its loaded worlds.
        return onlinePlayer(id);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Printed as "[consola ejecuta] command", then run like a typed console line. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return runCommand(sender, commandLine, true);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }
}
