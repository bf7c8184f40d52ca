// Stand-in for the Paper server: an online player, its Netty connection and what its client shows.
package org.bukkit.entity;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.event.packet.PlayerChunkLoadEvent;
import io.papermc.paper.event.packet.PlayerChunkUnloadEvent;
import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements HumanEntity {

    /** A chunk as the client decoded it, with the block entities it was told of (y << 8 | x << 4 | z). */
    private record ClientChunk(Chunk chunk, LevelChunkSection[] sections, Set<Long> blockEntities) {
    }

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final ServerPlayer handle;
    private final EntityScheduler scheduler;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private volatile Component actionBar = Component.empty();
    private final InventoryView crafting = new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
    private volatile InventoryView view = crafting;
    private final Map<Long, ClientChunk> client = new HashMap<>();
    private volatile Location location;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        // The UUID hashes the name alone, so it matches neither a Mojang account nor Paper's
        // offline-mode UUID, which hashes "OfflinePlayer:" followed by the name.
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
        Connection connection = new Connection(channel);
        channel.pipeline().addLast("packet_handler", connection);
        this.handle = new ServerPlayer(new ServerGamePacketListenerImpl(connection));
        this.scheduler = new EntityScheduler(server, this);
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions granted through setPermission count here; Paper also grants them from
        // operator status and from plug-in defaults.
        return permissions.contains(permission);
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public Location getEyeLocation() {
        // The eye height stays 1.62 in every pose, where Paper lowers it for sneaking, swimming
        // and similar poses.
        return location.clone().add(0, 1.62, 0);
    }

    /** Moves the player; the client gets the chunks that come into view and drops the others. */
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired and the move always succeeds, unlike Paper, where a
        // handler can cancel it.
        location = to.clone();
        sendChunks();
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        // The message is only recorded as plain text and nothing goes over the connection, as it
        // would in Paper.
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar = message;
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public Iterable<? extends BossBar> activeBossBars() {
        return Set.copyOf(bossBars);
    }

    public void sendMultiBlockChange(Map<? extends Position, BlockData> changes) {
        changes.forEach((p, data) -> show(p.blockX(), p.blockY(), p.blockZ(), data.getMaterial(), false));
    }

    public void sendBlockUpdate(Location location, TileState state) {
        // Only marks a block entity as shown at the position, ignoring the state's contents and
        // the block type; nothing is recorded when the client lacks the chunk.
        ClientChunk chunk = chunkAt(location.getBlockX(), location.getBlockZ());
        if (chunk != null) {
            chunk.blockEntities.add(entityKey(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
        }
    }

    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so a handler cannot cancel the opening as it can in
        // Paper.
        view = new InventoryView(this, inventory);
        return view;
    }

    public void closeInventory() {
        // No InventoryCloseEvent is fired, unlike Paper.
        view = crafting;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    // --- the host's actions and what the client shows -----------------------------

    public void setPermission(String permission, boolean value) {
        if (value) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    /** What the player has been sent, as plain text. */
    public List<String> messages() {
        return messages;
    }

    public String actionBar() {
        return PlainTextComponentSerializer.plainText().serialize(actionBar);
    }

    /** The block the client shows at a position, or null when it has not received that chunk. */
    public Material seenType(int x, int y, int z) {
        ClientChunk chunk = chunkAt(x, z);
        return chunk == null ? null : chunk.sections[(y - getWorld().getMinHeight()) >> 4]
                .getBlockState(x & 15, y & 15, z & 15).getBlock().material;
    }

    public boolean seesBlockEntity(int x, int y, int z) {
        ClientChunk chunk = chunkAt(x, z);
        return chunk != null && chunk.blockEntities.contains(entityKey(x, y, z));
    }

    /** Clicks a slot of the open inventory; a click that no one cancels takes the item out of the slot. */
    public void click(int rawSlot, ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && rawSlot < view.getTopInventory().getSize()) {
            view.getTopInventory().setItem(rawSlot, null);
        }
    }

    /** Damages, then breaks the block unless a handler cancels it. */
    public void breakBlock(Block block) {
        BlockDamageEvent damage = new BlockDamageEvent(this, block);
        server.getPluginManager().callEvent(damage);
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /** Places the block; a cancelled placement puts the old block back. */
    public void placeBlock(Block block, Material type) {
        Material old = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(old);
        }
    }

    /** Sends the chunks in view that the client lacks, and drops those out of view. */
    public void sendChunks() {
        channel.runPendingTasks();
        World world = getWorld();
        int radius = world.getViewDistance();
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        for (ClientChunk chunk : List.copyOf(client.values())) {
            Chunk c = chunk.chunk;
            if (c.getWorld() != world || Math.abs(c.getX() - cx) > radius || Math.abs(c.getZ() - cz) > radius) {
                unloadClientChunk(c);
            }
        }
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                if (!client.containsKey(key(x, z))) {
                    Chunk chunk = world.getChunkAt(x, z);
                    channel.writeOutbound(new ClientboundLevelChunkWithLightPacket(chunk.getHandle()));
                    flushChannel();
                    server.getPluginManager().callEvent(new PlayerChunkLoadEvent(chunk, this));
                }
            }
        }
    }

    public void unloadClientChunk(Chunk chunk) {
        if (client.remove(key(chunk.getX(), chunk.getZ())) != null) {
            server.getPluginManager().callEvent(new PlayerChunkUnloadEvent(chunk, this));
        }
    }

    /** Runs the channel's queued work and lets the client decode what reached it. */
    public void flushChannel() {
        channel.runPendingTasks();
        for (Object message; (message = channel.readOutbound()) != null; ) {
            if (message instanceof ClientboundLevelChunkWithLightPacket packet) {
                ClientboundLevelChunkPacketData data = packet.getChunkData();
                World world = getWorld();
                FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(data.buffer));
                LevelChunkSection[] sections = new LevelChunkSection[(world.getMaxHeight() - world.getMinHeight()) >> 4];
                for (int i = 0; i < sections.length; i++) {
                    sections[i] = new LevelChunkSection(PalettedContainerFactory.INSTANCE);
                    sections[i].read(in);
                }
                Set<Long> entities = new HashSet<>();
                data.blockEntitiesData.forEach(info -> entities.add((long) info.y << 8 | info.packedXZ));
                Chunk chunk = world.getChunkAt(packet.getX(), packet.getZ());
                client.put(key(packet.getX(), packet.getZ()), new ClientChunk(chunk, sections, entities));
            }
        }
    }

    /** A server block update: the block, and its block entity when it carries one. */
    public void blockUpdate(int x, int y, int z, Material type) {
        show(x, y, z, type, true);
    }

    private void show(int x, int y, int z, Material type, boolean withEntity) {
        ClientChunk chunk = chunkAt(x, z);
        if (chunk == null) {
            return;
        }
        chunk.sections[(y - getWorld().getMinHeight()) >> 4].setBlockState(x & 15, y & 15, z & 15,
                type.createBlockData().getState(), false);
        boolean entity = net.minecraft.world.level.block.Block.of(type).isEntityBlock();
        if (!entity) {
            chunk.blockEntities.remove(entityKey(x, y, z));
        } else if (withEntity) {
            chunk.blockEntities.add(entityKey(x, y, z));
        }
    }

    /** The client's chunk holding a block position, or null. */
    private ClientChunk chunkAt(int x, int z) {
        return client.get(key(x >> 4, z >> 4));
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    private static long entityKey(int x, int y, int z) {
        return (long) y << 8 | (x & 15) << 4 | z & 15;
    }
}
