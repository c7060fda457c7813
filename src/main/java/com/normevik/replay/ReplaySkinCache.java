package com.normevik.replay;

import com.normevik.HexEncoding;
import com.normevik.core.HttpClientCompatibility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

/**
 * Skins de los jugadores para los replays: el PNG de la URL del perfil se descarga en segundo
 * plano, dentro de los límites de tamaño y tiempo, y se guarda como {@code <uuid>.png} en el
 * directorio, de donde se recupera en el siguiente arranque.
 */
public final class ReplaySkinCache {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /** The codec refuses smaller images. */
    static final int MIN_SKIN_BYTES = 24;

    private final Path directory;
    private final boolean enabled;
    private final int maxSkinBytes;
    private final Duration downloadTimeout;
    private final Logger logger;
    private final Map<UUID, ReplaySkin> skins = new ConcurrentHashMap<>();
    /** Last skin URL asked for each player, so an unchanged skin is never downloaded twice. */
    private final Map<UUID, String> requested = new ConcurrentHashMap<>();
    private HttpClient http;
    private ExecutorService downloads;

    public ReplaySkinCache(Path directory, boolean enabled, int maxSkinBytes, Duration downloadTimeout,
                           Logger logger) {
        this.directory = directory;
        this.enabled = enabled;
        this.maxSkinBytes = maxSkinBytes;
        this.downloadTimeout = downloadTimeout;
        this.logger = logger;
    }

    public void initialize() throws IOException {
        if (!enabled) return;
        Files.createDirectories(directory);
        // Skins kept by an earlier run are served until a new download replaces them.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.png")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    UUID uuid = UUID.fromString(name.substring(0, name.length() - ".png".length()));
                    byte[] png = Files.readAllBytes(file);
                    if (acceptable(png)) skins.put(uuid, skin(png));
                } catch (IllegalArgumentException ignored) {
                    // Un archivo ajeno en el directorio no impide el arranque.
                }
            }
        }
        http = HttpClient.newBuilder().connectTimeout(downloadTimeout)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        downloads = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "NormeVik-Skins");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Called on the main thread for every captured player. Only a new or changed skin URL queues a
     * download; everything else returns at once.
     */
    public void observe(Player player) {
        if (downloads == null) return;
        PlayerProfile profile = player.getPlayerProfile();
        URL skinUrl = profile == null || profile.getTextures() == null ? null : profile.getTextures().getSkin();
        if (skinUrl == null) return;
        UUID uuid = player.getUniqueId();
        String url = skinUrl.toString();
        if (url.equals(requested.put(uuid, url))) return;
        try {
            downloads.execute(() -> download(uuid, url));
        } catch (RejectedExecutionException ignored) {
            // Cache cerrada.
        }
    }

    /** The player's skin, or null when skins are off or none was downloaded. */
    public ReplaySkin get(UUID playerUuid) {
        return enabled ? skins.get(playerUuid) : null;
    }

    public void close() {
        if (downloads != null) downloads.shutdownNow();
        HttpClientCompatibility.close(http);
    }

    public static boolean isPng(byte[] data) {
        return data != null && data.length >= PNG_SIGNATURE.length
                && Arrays.equals(data, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
    }

    /** Lower-case hex SHA-256. */
    public static String sha256(byte[] data) {
        try {
            return HexEncoding.format(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 no está disponible", impossible);
        }
    }

    private void download(UUID uuid, String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                throw new IOException("URL no soportada");
            }
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(downloadTimeout).GET().build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            byte[] png;
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
                // One byte past the limit is enough to tell an oversized skin without reading it all.
                png = body.readNBytes(maxSkinBytes + 1);
            }
            if (png.length > maxSkinBytes) throw new IOException("supera " + maxSkinBytes + " bytes");
            if (!acceptable(png)) throw new IOException("no es un PNG valido");
            Path target = directory.resolve(uuid + ".png");
            Path temporary = directory.resolve(uuid + ".png.part");
            Files.write(temporary, png);
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            skins.put(uuid, skin(png));
        } catch (IOException | RuntimeException e) {
            // Se reintenta solo si la URL de la skin cambia.
            logger.warning("No se pudo obtener la skin de " + uuid + " ("
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ").");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean acceptable(byte[] png) {
        return png.length >= MIN_SKIN_BYTES && png.length <= maxSkinBytes && isPng(png);
    }

    private static ReplaySkin skin(byte[] png) {
        return new ReplaySkin("image/png", sha256(png), Base64.getEncoder().encodeToString(png));
    }
}
