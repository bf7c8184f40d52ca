// Stand-in for the Paper server: a player's client drops a chunk.
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkEvent;

public class PlayerChunkUnloadEvent extends ChunkEvent {

    private final Player player;

    public PlayerChunkUnloadEvent(Chunk chunk, Player player) {
        super(chunk);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
