// Stand-in for the Paper server: the example; loads the plug-in jar as Paper would and plays one short session.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class Example {

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("target/example-server"));
        World world = server.createWorld("world", World.Environment.NORMAL);
        server.loadPlugin(new File(args[0]));
        Player player = server.join("Alex");
        server.tick();

        // Ores of the spawn chunk: what the world holds against what the client shows.
        List<Block> hidden = new ArrayList<>();
        for (int y = world.getMinHeight(); y < 64 && hidden.size() < 5; y++) {
            for (int i = 0; i < 256; i++) {
                Block block = world.getBlockAt(i & 15, y, i >> 4);
                if (block.getType().name().endsWith("_ORE") && hidden.size() < 5) {
                    Material seen = player.seenType(block.getX(), y, block.getZ());
                    System.out.printf("%s at %d %d %d: the client shows %s%n", block.getType(), block.getX(), y, block.getZ(), seen);
                    if (seen != block.getType()) {
                        hidden.add(block);
                    }
                }
            }
        }

        // The player digs down beside a hidden ore and breaks the block above it.
        Block ore = hidden.get(0);
        Block above = world.getBlockAt(ore.getX(), ore.getY() + 1, ore.getZ());
        world.getBlockAt(ore.getX(), ore.getY() + 2, ore.getZ()).setType(Material.AIR);
        world.getBlockAt(ore.getX(), ore.getY() + 3, ore.getZ()).setType(Material.AIR);
        player.teleport(above.getLocation().add(0.5, 1, 0.5));
        player.breakBlock(above);
        server.tick();
        System.out.printf("After breaking the block above the %s at %d %d %d, the client shows %s%n",
                ore.getType(), ore.getX(), ore.getY(), ore.getZ(), player.seenType(ore.getX(), ore.getY(), ore.getZ()));

        // Console commands from standard input, until it ends.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                server.dispatch(server.getConsoleSender(), line);
                server.tick();
            }
        }
        server.shutdown();
    }
}
