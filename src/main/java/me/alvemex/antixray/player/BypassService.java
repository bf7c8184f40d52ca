package me.alvemex.antixray.player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Caches which players hold the {@value #PERMISSION} permission, so it can be
 * checked by UUID without calling {@link Player#hasPermission}.
 */
public final class BypassService {

    public static final String PERMISSION = "antixray.bypass";

    private final Set<UUID> bypassing = ConcurrentHashMap.newKeySet();

    /**
     * hasBypass reflects only the permission seen at the last refresh of that player.
     */
    public void refresh(Player player) {
        if (player.hasPermission(PERMISSION)) {
            bypassing.add(player.getUniqueId());
        } else {
            bypassing.remove(player.getUniqueId());
        }
    }

    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
    }

    /**
     * False for players never refreshed or removed by forget.
     */
    public boolean hasBypass(UUID uuid) {
        return bypassing.contains(uuid);
    }

    /**
     * Drops the entry without checking the permission; a later refresh adds it back if the
     * permission is still held.
     */
    public void forget(UUID uuid) {
        bypassing.remove(uuid);
    }
}
