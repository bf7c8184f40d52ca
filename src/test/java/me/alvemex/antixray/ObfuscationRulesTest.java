package me.alvemex.antixray;

import static me.alvemex.antixray.obfuscation.MaterialProfile.*;
import static org.bukkit.Material.*;
import static org.bukkit.Material.DEEPSLATE;
import static org.bukkit.Material.END_STONE;
import static org.bukkit.Material.NETHERRACK;
import static org.bukkit.Material.STONE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.alvemex.antixray.obfuscation.ChunkObfuscator;
import me.alvemex.antixray.obfuscation.ChunkView;
import me.alvemex.antixray.obfuscation.MaterialProfile;
import me.alvemex.antixray.obfuscation.ObfuscationOutput;

import org.bukkit.Material;
import org.bukkit.World.Environment;
import org.junit.jupiter.api.Test;

class ObfuscationRulesTest {

    /** The profile of a running plug-in in mode 2 where every candidate becomes a fake ore. */
    static MaterialProfile profile() throws Exception {
        // The try-with-resources shuts the server down and deletes its folder on return, so the
        // profile has to stay usable after its server is gone.
        try (TestServer t = new TestServer("engine.mode", 2, "engine.fake-ore-density", 1.0,
                "engine.replaceable-blocks", List.of("STONE", "DEEPSLATE", "TUFF", "GLASS"))) {
            return t.start().profile();
        }
    }

    /** Runs the obfuscator over a grid of sections (index section << 12 | y << 8 | z << 4 | x); records "R", "B", "P" calls. */
    static Set<String> obfuscate(MaterialProfile profile, Material[] grid) {
        Set<String> calls = new HashSet<>();
        ChunkView view = new ChunkView() {
            // Each section holds 4096 blocks, so the section count is the grid length shifted
            // right by 12; for example 8192 entries give 2.
            public int sectionCount() { return grid.length >> 12; }
            public boolean isSectionEmpty(int s) { return false; }
            // Answering false and true here means no section is ever declared empty or ruled out
            // by a flag mask.
            public boolean mayContain(int s, byte mask) { return true; }
            public void loadFlags(int s, byte[] out) {
                for (int i = 0; i < 4096; i++) out[i] = profile.flags(grid[s << 12 | i]);
            }
        };
        new ChunkObfuscator(7).obfuscate(view, profile, Environment.NORMAL, 0, 0, 0, null, new ObfuscationOutput() {
            // replace ignores the section and kind arguments, so a tag records only where a block
            // was replaced, not what replaced it.
            public void replace(int s, int x, int y, int z, int kind) { calls.add("R" + x + "," + y + "," + z); }
            public void borderCandidate(int x, int y, int z) { calls.add("B" + x + "," + y + "," + z); }
            public void proximityCandidate(int x, int y, int z) { calls.add("P" + x + "," + y + "," + z); }
        });
        return calls;
    }

    static Material[] grid(int sections, Material fill) {
        Material[] grid = new Material[sections << 12];
        Arrays.fill(grid, fill);
        return grid;
    }

    /**
     * y above 15 carries into the section bits; for example at(5, 31, 5) = 31*256 + 5*16 + 5 =
     * 8021, which is section 1 at local y 15.
     */
    static int at(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    @Test
    void exposureDecidesHidingTrackingAndBorderCandidates() throws Exception {
        Material[] grid = grid(2, DIRT);
        // In order, the ores are buried, under air, under air in the next section, on the x 0
        // edge, at the top of the two sections and at the bottom.
        for (int[] p : new int[][] {{5, 5, 5}, {5, 10, 5}, {7, 15, 7}, {0, 5, 8}, {5, 31, 5}, {9, 0, 9}}) {
            grid[at(p[0], p[1], p[2])] = DIAMOND_ORE;
        }
        grid[at(5, 11, 5)] = AIR;
        grid[at(7, 16, 7)] = AIR;
        // Every ore is replaced. The two next to air and the one at y 31, the top of the grid, are
        // also proximity candidates. The ore at x 0 gets a border candidate instead, and the ore
        // at y 0 gets neither.
        assertEquals(Set.of("R5,5,5", "R5,10,5", "P5,10,5", "R7,15,7", "P7,15,7", "R0,5,8", "B0,5,8",
                "R5,31,5", "P5,31,5", "R9,0,9"), obfuscate(profile(), grid));
    }

    @Test
    void fakeOresOnlyOnEnclosedOccludingReplaceableBlocks() throws Exception {
        Material[] grid = grid(1, STONE);
        // Fills from at(0,2,0) up to at(0,3,0) exclusive, which is the whole layer y 2; the next
        // line does the same with air at y 8.
        Arrays.fill(grid, at(0, 2, 0), at(0, 3, 0), DIRT);
        Arrays.fill(grid, at(0, 8, 0), at(0, 9, 0), AIR);
        grid[at(7, 12, 7)] = GLASS;
        Set<String> expected = new HashSet<>();
        // Layer 2 is dirt, which is not replaceable but still encloses its neighbours. The air at
        // 8 removes layers 7 to 9. Layer 15, the top edge, is left out, while layer 0 stays.
        for (int y : new int[] {0, 1, 3, 4, 5, 6, 10, 11, 12, 13, 14}) {
            for (int i = 0; i < 196; i++) {
                // Only x and z from 1 to 14 qualify, because the chunk's outer ring gets no fake
                // ores here; for example i 195 gives x 14, z 14.
                int x = 1 + i % 14, z = 1 + i / 14;
                // Glass is listed as replaceable but is not occluding. It takes no fake ore and
                // leaves its six face neighbours unenclosed, hence the distance check.
                if (Math.abs(x - 7) + Math.abs(y - 12) + Math.abs(z - 7) > 1) expected.add("R" + x + "," + y + "," + z);
            }
        }
        Set<String> calls = obfuscate(profile(), grid);
        assertTrue(calls.equals(expected), calls.size() + " calls");
    }

    @Test
    void materialFlagsReplacementsAndFakeOrePicks() throws Exception {
        MaterialProfile profile = profile();
        assertEquals(OCCLUDING | HIDDEN | STONE_ORE, profile.flags(DIAMOND_ORE));
        assertEquals(OCCLUDING | HIDDEN | MaterialProfile.DEEPSLATE, profile.flags(DEEPSLATE_IRON_ORE));
        assertEquals(OCCLUDING | HIDDEN | NETHER, profile.flags(NETHER_QUARTZ_ORE));
        assertEquals(PROXIMITY, profile.flags(CHEST));
        assertEquals(OCCLUDING | REPLACEABLE | MaterialProfile.DEEPSLATE, profile.flags(TUFF));

        // With an ore flag, the ore's own kind decides the cover: iron ore below 0 still gets
        // stone and deepslate iron ore above 0 still gets deepslate. The chest has no such flag,
        // so it follows the height: deepslate below 0, stone above.
        assertEquals(MaterialProfile.STONE, baseReplacement(profile.flags(IRON_ORE), -30, Environment.NORMAL));
        assertEquals(DEEPSLATE_BLOCK, baseReplacement(profile.flags(DEEPSLATE_IRON_ORE), 30, Environment.NORMAL));
        assertEquals(DEEPSLATE_BLOCK, baseReplacement(profile.flags(CHEST), -10, Environment.NORMAL));
        assertEquals(MaterialProfile.STONE, baseReplacement(profile.flags(CHEST), 10, Environment.NORMAL));
        // Outside the overworld the dimension decides, whatever base the ore itself has.
        assertEquals(MaterialProfile.NETHERRACK, baseReplacement(profile.flags(DIAMOND_ORE), 30, Environment.NETHER));
        assertEquals(MaterialProfile.END_STONE, baseReplacement(profile.flags(DIAMOND_ORE), 30, Environment.THE_END));

        // At y -56 every deepslate ore except emerald can be picked. Emerald can be picked from y
        // -16 upward, but not at -17.
        assertEquals(Set.of(DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE,
                DEEPSLATE_REDSTONE_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE), picks(profile, DEEPSLATE, -56));
        assertTrue(picks(profile, DEEPSLATE, -16).contains(DEEPSLATE_EMERALD_ORE)
                && !picks(profile, DEEPSLATE, -17).contains(DEEPSLATE_EMERALD_ORE));
        assertEquals(Set.of(COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, EMERALD_ORE), picks(profile, STONE, 100));
        // Stone in the End has no fake ore, which pickFakeOre reports as -1.
        assertEquals(-1, profile.pickFakeOre(profile.flags(STONE), Environment.THE_END, 30, 1));
    }

    static Set<Material> picks(MaterialProfile profile, Material base, int y) {
        Set<Material> picked = new HashSet<>();
        // Sweeping hashes 0 to 4999 collects the ores pickFakeOre returns for that base and
        // height, looked up in replacements().
        for (int hash = 0; hash < 5000; hash++) {
            picked.add(profile.replacements()[profile.pickFakeOre(profile.flags(base), Environment.NORMAL, y, hash)]);
        }
        return picked;
    }
}
