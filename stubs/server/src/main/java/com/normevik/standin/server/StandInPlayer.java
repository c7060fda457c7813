// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.Vector;

/** A player who joined with a typed "join" line. Public for the plug-in's reflective reads. */
public final class StandInPlayer implements Player {
    static final double MAX_HEALTH = 20D;

    /** Base values of a player's attributes; no modifiers are ever applied. */
    private static final Map<Attribute, Double> ATTRIBUTE_BASES = Map.of(
            Attribute.GENERIC_ARMOR, 0D,
            Attribute.GENERIC_ARMOR_TOUGHNESS, 0D,
            Attribute.GENERIC_ATTACK_DAMAGE, 1D,
            Attribute.GENERIC_ATTACK_KNOCKBACK, 0D,
            Attribute.GENERIC_ATTACK_SPEED, 4D,
            Attribute.GENERIC_ENTITY_INTERACTION_RANGE, 3D,
            Attribute.GENERIC_KNOCKBACK_RESISTANCE, 0D,
            Attribute.GENERIC_MOVEMENT_SPEED, 0.1D,
            Attribute.GENERIC_SCALE, 1D,
            Attribute.GENERIC_STEP_HEIGHT, 0.6D);

    private static final ItemStack EMPTY_HAND = new ItemStack(Material.AIR);

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final boolean bedrock;
    private final URL skin;
    private final InetSocketAddress address;
    private final String locale;
    private final String brand;
    private final Set<String> granted;
    private final PlayerInventory inventory = new EmptyInventory();
    private final Spigot spigot;

    private volatile boolean online = true;
    private volatile StandInWorld world;
    private volatile double x = 0.5D;
    private volatile double y = 64D;
    private volatile double z = 0.5D;
    private volatile double health = MAX_HEALTH;
    private volatile Player killer;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op, boolean bedrock, URL skin,
                  InetSocketAddress address, StandInWorld world, String locale, String brand,
                  Set<String> granted) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.bedrock = bedrock;
        this.skin = skin;
        this.address = address;
        this.world = world;
        this.locale = locale;
        this.brand = brand;
        this.granted = Set.copyOf(granted);
        this.spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                if (online) {
                    server.output().message(name, Output.flatten(components));
                }
            }
        };
    }

    // ---- stand-in state, set by the server ----

    boolean isOp() {
        return op;
    }

    boolean isBedrock() {
        return bedrock;
    }

    /** Permission nodes granted with perm=, lower case. */
    Set<String> granted() {
        return granted;
    }

    void setOffline() {
        online = false;
    }

    void moveTo(StandInWorld newWorld, double newX, double newY, double newZ) {
        world = newWorld;
        x = newX;
        y = newY;
        z = newZ;
    }

    void setHealth(double value) {
        health = value;
    }

    void setKiller(Player player) {
        killer = player;
    }

    /** The client brand the player's client reported (brand=, vanilla by default). */
    public String getClientBrandName() {
        return brand;
    }

    // ---- OfflinePlayer / CommandSender ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Printed as "-> name: text"; dropped once the player is offline. */
    @Override
    public void sendMessage(String message) {
        if (online) {
            server.output().message(name, message);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    // ---- Entity ----

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Vector getVelocity() {
        // Always a zero vector, unlike Bukkit, which reports the player's current velocity.
        return new Vector();
    }

    /** Standing on the top of a non-air block. */
    @Override
    public boolean isOnGround() {
        double feet = y;
        // Unlike Bukkit, where the flag comes from the client, it is derived here: feet at a whole
        // y with a non-air block below. For example, y 64.0 checks block 63, while y 64.5 is never
        // on ground.
        return feet == Math.floor(feet) && !StandInWorld.materialAt((int) feet - 1).isAir();
    }

    @Override
    public Pose getPose() {
        return Pose.STANDING;
    }

    @Override
    public boolean isValid() {
        // Stays true at zero health, whereas Bukkit reports a dead player as not valid.
        return online;
    }

    @Override
    public int getFireTicks() {
        return 0;
    }

    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    @Override
    public String getCustomName() {
        return null;
    }

    /** Other online players in the same world within the box. */
    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        // Unlike Bukkit, which returns every kind of entity in the box, this scans only the online
        // players.
        for (StandInPlayer other : server.onlinePlayers()) {
            if (other != this && other.world == world && Math.abs(other.x - x) <= dx
                    && Math.abs(other.y - y) <= dy && Math.abs(other.z - z) <= dz) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    // ---- LivingEntity ----

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public double getAbsorptionAmount() {
        return 0D;
    }

    @Override
    public int getRemainingAir() {
        return 300;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.of();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only the listed attributes exist. Any other, GENERIC_MAX_HEALTH included, gives null
        // here, whereas a Bukkit player has that attribute.
        Double base = ATTRIBUTE_BASES.get(attribute);
        if (base == null) {
            return null;
        }
        return new AttributeInstance() {
            @Override
            public double getBaseValue() {
                return base;
            }

            @Override
            public double getValue() {
                return base;
            }

            @Override
            public Collection<AttributeModifier> getModifiers() {
                return List.of();
            }
        };
    }

    // ---- Player ----

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isSprinting() {
        // Sprinting, sneaking, game mode, food, saturation and attack charge are fixed here, where
        // Bukkit reports the player's current state.
        return false;
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public float getSaturation() {
        return 5F;
    }

    @Override
    public float getAttackCooldown() {
        return 1F;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The profile's skin is the skin= URL of the join line; null without one. */
    @Override
    public PlayerProfile getPlayerProfile() {
        return () -> () -> skin;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }

    /** Nobody carries anything: both hands hold air, every slot is empty. */
    private static final class EmptyInventory implements PlayerInventory {
        private static final int SIZE = 41;

        @Override
        public ItemStack getItemInMainHand() {
            return EMPTY_HAND;
        }

        @Override
        public ItemStack getItemInOffHand() {
            return EMPTY_HAND;
        }

        @Override
        public int getHeldItemSlot() {
            return 0;
        }

        @Override
        public ItemStack getHelmet() {
            return null;
        }

        @Override
        public ItemStack getChestplate() {
            return null;
        }

        @Override
        public ItemStack getLeggings() {
            return null;
        }

        @Override
        public ItemStack getBoots() {
            return null;
        }

        @Override
        public ItemStack[] getContents() {
            // A fresh array of 41 null slots on each call, so nothing is ever held.
            return new ItemStack[SIZE];
        }
    }
}
