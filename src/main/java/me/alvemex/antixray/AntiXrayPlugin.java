package me.alvemex.antixray;

import java.io.File;
import java.security.SecureRandom;
import java.util.Set;
import java.util.logging.Level;

import me.alvemex.antixray.command.AntiXrayCommand;
import me.alvemex.antixray.config.Messages;
import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.config.SettingsLoader;
import me.alvemex.antixray.engine.Engine;
import me.alvemex.antixray.engine.api.ApiEngine;
import me.alvemex.antixray.engine.packet.PacketEngine;
import me.alvemex.antixray.gui.MenuListener;
import me.alvemex.antixray.metrics.Metrics;
import me.alvemex.antixray.monitor.LiveMonitor;
import me.alvemex.antixray.obfuscation.ChunkObfuscator;
import me.alvemex.antixray.obfuscation.MaterialProfile;
import me.alvemex.antixray.placed.PlacedBlockTracker;
import me.alvemex.antixray.player.BypassService;
import me.alvemex.antixray.player.PlayerListener;
import me.alvemex.antixray.reveal.BlockUpdateListener;
import me.alvemex.antixray.reveal.RevealService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AntiXray plugin entry point.
 * <p>
 * {@link #onEnable()} loads settings and messages, selects the engine (packet or api),
 * starts the reveal service and live monitor, and registers listeners and the command.
 */
public final class AntiXrayPlugin extends JavaPlugin {

    /** True when running on Folia. */
    public static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private final Metrics metrics = new Metrics();
    private final BypassService bypass = new BypassService();
    private final ChunkObfuscator obfuscator = new ChunkObfuscator(new SecureRandom().nextLong());

    private SettingsLoader settingsLoader;
    private Messages messages;
    private RevealService reveal;
    private LiveMonitor monitor;
    private PlacedBlockTracker placed;

    /**
     * Volatile so readers on other threads see the newly published reference after a reload.
     */
    private volatile Settings settings;
    private volatile MaterialProfile profile;

    /** Volatile so joins and commands on other threads see the engine a reload or fallback swapped in. */
    private volatile Engine engine;
    /** Non-null when the packet engine was wanted but could not start, with the reason why. */
    private String engineFallbackReason;

    @Override
    public void onEnable() {
        // Checked before anything is built; returning early leaves every service null, which is
        // why onDisable null-checks each one.
        if (!isPaper()) {
            getLogger().severe("AntiXray requires Paper (or a fork: Purpur, Pufferfish...). Spigot/CraftBukkit is not supported.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        settingsLoader = new SettingsLoader(this);
        messages = new Messages(this);
        messages.load();

        // Settings must be in place before the services and selectEngine, because engine choice
        // and the test world both read them.
        applySettings(settingsLoader.load());

        placed = new PlacedBlockTracker(this);
        reveal = new RevealService(this);
        monitor = new LiveMonitor(this);
        bypass.refreshAll();

        // The engine is chosen before PlayerListener is registered, so handleJoin never meets a
        // null engine.
        selectEngine();

        reveal.start();
        monitor.start();

        getServer().getPluginManager().registerEvents(placed, this);
        // Listener first, then already-loaded chunks: chunks loaded after registration arrive as
        // events, and earlier ones are picked up here.
        placed.loadLoadedChunks();
        getServer().getPluginManager().registerEvents(new BlockUpdateListener(reveal), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // Metrics sampling, once per second.
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> metrics.sample(), 20L, 20L);

        PluginCommand command = getCommand("antixray");
        // Null when the command is not declared in plugin.yml; the plugin then runs without it.
        if (command != null) {
            AntiXrayCommand executor = new AntiXrayCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        warnAboutPaperAntiXray();

        // The engine is never null here, since every path through selectEngine assigns one.
        getLogger().info("AntiXray v" + getDescription().getVersion() + " enabled — engine: " + engine.name()
                + " (" + engine.description() + "), server: " + Bukkit.getName() + " " + Bukkit.getMinecraftVersion()
                + (FOLIA ? " (Folia mode)" : ""));
    }

    @Override
    public void onDisable() {
        // Any of these may be null if onEnable stopped at the Paper check.
        if (monitor != null) {
            monitor.stop();
        }
        if (reveal != null) {
            reveal.stop();
            reveal.clear();
        }
        if (engine != null) {
            engine.disable();
            engine = null;
        }
    }

    /** Picks the engine from settings, falling back to the api engine if packets are unavailable. */
    private void selectEngine() {
        Settings.EngineType wanted = settings.engineType;
        // Cleared so a reload that now gets the packet engine does not report an old fallback.
        engineFallbackReason = null;

        // Every type other than API tries the packet engine first.
        if (wanted != Settings.EngineType.API) {
            // A null reason means the server supports packets.
            String reason = PacketEngine.unsupportedReason();
            if (reason == null) {
                PacketEngine packet = new PacketEngine(this, obfuscator);
                try {
                    packet.enable();
                    // On Folia the self-test runs on a region thread, asynchronously; everywhere
                    // else it runs right here and gates the engine before it is trusted with chunks.
                    if (FOLIA) {
                        // On Folia the engine goes live untested; fallbackToApi may replace it
                        // once the async test reports.
                        engine = packet;
                        scheduleStartupTest(packet);
                        return;
                    }
                    Engine.SelfTestResult test = runStartupTest(packet);
                    // Null means no enabled world to test, and the packet engine is accepted
                    // untested.
                    if (test == null || test.success()) {
                        engine = packet;
                        return;
                    }
                    reason = "self-test: " + test.reason();
                    // Disabled before the api engine is built, so two engines are never active
                    // together.
                    packet.disable();
                } catch (Throwable t) {
                    reason = t.getClass().getSimpleName() + ": " + t.getMessage();
                    // The stack trace goes to FINE; the warnings below carry the short reason.
                    getLogger().log(Level.FINE, "Packet engine failed to start", t);
                    packet.disable();
                }
            }
            engineFallbackReason = reason;
            getLogger().warning("Packet engine is not available on this server (" + reason + ").");
            getLogger().warning("Using the \"api\" engine — it works, but gives weaker protection than full packet obfuscation.");
        }

        // Reached when API is configured and after any packet failure.
        engine = new ApiEngine(this, obfuscator);
        engine.enable();
    }

    /** Runs the self-test synchronously on the test world's spawn chunk. */
    private Engine.SelfTestResult runStartupTest(Engine candidate) {
        World world = testWorld();
        if (world == null) {
            return null;
        }
        Location spawn = world.getSpawnLocation();
        // Shifting by 4 floors to the chunk: block 37 is chunk 2, block -1 is chunk -1.
        Engine.SelfTestResult result = candidate.selfTest(world, spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4);
        logStartupTest(world, result);
        return result;
    }

    /** Folia variant: run the test on a region thread and fall back asynchronously on failure. */
    private void scheduleStartupTest(PacketEngine packet) {
        World world = testWorld();
        if (world == null) {
            return; // packet engine stays active without a test
        }
        Location spawn = world.getSpawnLocation();
        // The test runs on the thread that owns the spawn chunk's region.
        Bukkit.getRegionScheduler().run(this, world, spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4, task -> {
            Engine.SelfTestResult result = packet.selfTest(world, spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4);
            logStartupTest(world, result);
            if (!result.success()) {
                // The swap is handed to the global region thread instead of running on the region
                // thread.
                Bukkit.getGlobalRegionScheduler().execute(this, () ->
                        fallbackToApi(packet, "self-test: " + result.reason()));
            }
        });
    }

    /** Swaps a failed packet engine for the api engine, unless already replaced; locked like reload. */
    private synchronized void fallbackToApi(Engine failed, String reason) {
        // A reload may have replaced the engine while the test was queued; a stale failure must
        // not disable the new one.
        if (engine != failed) {
            return; // already replaced
        }
        failed.disable();
        engineFallbackReason = reason;
        getLogger().warning("Packet engine is not available on this server (" + reason + ").");
        getLogger().warning("Using the \"api\" engine — it works, but gives weaker protection than full packet obfuscation.");
        engine = new ApiEngine(this, obfuscator);
        engine.enable();
    }

    /** First loaded, enabled world is the self-test subject. */
    private World testWorld() {
        for (World world : getServer().getWorlds()) {
            // The first enabled world in getWorlds order; null when none is enabled.
            if (settings.isWorldEnabled(world.getName())) {
                return world;
            }
        }
        return null;
    }

    /** Logs a passed startup self-test. */
    private void logStartupTest(World world, Engine.SelfTestResult result) {
        // Failures are not logged here; callers report them through the result's reason.
        if (result.success()) {
            getLogger().info(String.format("Packet engine self-test OK (%s, %d ores, %d obfuscated, %.2f ms).",
                    world.getName(), result.totalOres(), result.hidden(), result.millis()));
        }
    }

    /** Reloads messages and settings, re-creates the profile and rebuilds or reselects the engine. */
    public synchronized void reload() {
        messages.load();
        Settings previous = settings;
        applySettings(settingsLoader.load());

        // With the type unchanged, only a packet engine is rebuilt with the new profile; an api
        // engine is left running as is.
        if (previous.engineType != settings.engineType) {
            // Engine changed — tear down the old one and bring up the new one
            engine.disable();
            selectEngine();
        } else if (engine instanceof PacketEngine packet) {
            packet.rebuild(profile);
        }

        reveal.start();
        monitor.start();
    }

    /** Writes a single setting to the config and applies it without a manual reload. */
    public synchronized void updateSetting(String path, Object value) {
        // Written first, then applied through the same load path as a manual reload.
        settingsLoader.set(path, value);
        reload();
    }

    private void applySettings(Settings newSettings) {
        // The profile is built from the new settings before either field is replaced.
        this.profile = new MaterialProfile(newSettings);
        this.settings = newSettings;
    }

    public void handleJoin(Player player) {
        bypass.refresh(player);
        engine.attach(player);
        reveal.attach(player);
    }

    public void handleQuit(Player player) {
        // Quit does not detach the player from the engine.
        bypass.forget(player.getUniqueId());
        reveal.forgetPlayer(player.getUniqueId());
        monitor.remove(player);
    }

    private boolean isPaper() {
        // All three must exist; the region scheduler is used on plain Paper as well as on Folia.
        return classExists("io.papermc.paper.event.packet.PlayerChunkLoadEvent")
                && classExists("net.kyori.adventure.text.minimessage.MiniMessage")
                && classExists("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /** Paper itself obfuscates chunks; having both active doubles the cost for no benefit. */
    private void warnAboutPaperAntiXray() {
        // Relative path, resolved against the working directory.
        File paperWorldDefaults = new File("config", "paper-world-defaults.yml");
        if (!paperWorldDefaults.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(paperWorldDefaults);
        // Only the defaults file is read; per-world overrides are not inspected.
        if (config.getBoolean("anticheat.anti-xray.enabled", false)) {
            getLogger().warning("Paper's built-in anti-xray is enabled (config/paper-world-defaults.yml)."
                    + " Disable it so chunks are not obfuscated twice.");
        }
    }

    // --- Accessors ---

    public Settings settings() {
        return settings;
    }

    public MaterialProfile profile() {
        return profile;
    }

    public Messages messages() {
        return messages;
    }

    public Metrics metrics() {
        return metrics;
    }

    public BypassService bypass() {
        return bypass;
    }

    public RevealService reveal() {
        return reveal;
    }

    public LiveMonitor monitor() {
        return monitor;
    }

    public PlacedBlockTracker placedBlocks() {
        return placed;
    }

    /** Player-placed block keys in a chunk, or null when show-player-placed is off. */
    public Set<Long> playerPlaced(World world, int chunkX, int chunkZ) {
        // Also null before the tracker is created.
        return settings.showPlayerPlaced && placed != null ? placed.get(world.getUID(), chunkX, chunkZ) : null;
    }

    public Engine engine() {
        return engine;
    }

    /** Why the packet engine fell back to api, or null when the configured engine is running. */
    public String engineFallbackReason() {
        return engineFallbackReason;
    }
}
