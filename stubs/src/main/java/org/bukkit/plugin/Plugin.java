// Stand-in for the Paper server: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    Logger getLogger();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
