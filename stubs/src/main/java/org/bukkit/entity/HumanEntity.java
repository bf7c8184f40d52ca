// Stand-in for the Paper server: a human entity, such as a player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
