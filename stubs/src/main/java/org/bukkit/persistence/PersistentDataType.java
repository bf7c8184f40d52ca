// Stand-in for the Paper server: a type of persistent data.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<long[], long[]> LONG_ARRAY = () -> long[].class;

    Class<C> getComplexType();
}
