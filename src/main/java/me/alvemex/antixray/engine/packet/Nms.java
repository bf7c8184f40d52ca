/*
 * Resolves, during class initialization, the Minecraft server classes, methods and fields the
 * packet engine uses, and exposes them as small static helpers that take and return plain Object.
 * Method handles are adapted with asType to Object-based signatures, so callers use invokeExact
 * without server types at compile time; fields are opened with setAccessible. A failed lookup
 * makes the static initializer throw, so the first use of the class, such as ensureLoaded, fails
 * with ExceptionInInitializerError carrying an IllegalStateException. Bukkit handles, the section
 * argument, the chunk-data constructor and the player channel are resolved per call, the channel
 * path cached per handle class.
 */
package me.alvemex.antixray.engine.packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * The single seam between the engine and Minecraft's internals.
 *
 * <p>Everything that depends on the shape of the server lives here: the packet classes, the
 * chunk payload, the section codec and the two argument shapes a {@code LevelChunkSection}
 * constructor may take.</p>
 *
 * <p>Resolution is eager and total. A server this does not fit fails during class
 * initialization with a complete message.</p>
 */
final class Nms {

    private Nms() {}

    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    // ---------------------------------------------------------------------------- classes

    static final Class<?> CHUNK_PACKET;
    static final Class<?> CHUNK_DATA;
    static final Class<?> SECTION;

    // -------------------------------------------------------------------------------- calls

    private static final MethodHandle PACKET_X;
    private static final MethodHandle PACKET_Z;
    private static final MethodHandle PACKET_DATA;

    private static final Field DATA_BUFFER;
    private static final Field DATA_BLOCK_ENTITIES;

    private static final Field BE_PACKED_XZ;
    private static final Field BE_Y;

    private static final MethodHandle NEW_FRIENDLY_BUF;
    private static final MethodHandle SECTION_READ;
    private static final MethodHandle SECTION_WRITE;
    private static final MethodHandle SECTION_GET;
    private static final MethodHandle SECTION_SET;
    private static final MethodHandle SECTION_ONLY_AIR;
    private static final MethodHandle SECTION_MAYBE_HAS;

    private static final MethodHandle STATE_GET_BLOCK;
    private static final MethodHandle BLOCK_STATE_DEFINITION;
    private static final MethodHandle DEFINITION_POSSIBLE_STATES;
    private static final MethodHandle LEVEL_GET_CHUNK;

    // ----------------------------------------------------------------------------- argument

    /** The object a {@code LevelChunkSection} constructor needs, resolved against a live level. */
    private interface SectionArgument {

        Object resolve(Object level) throws ReflectiveOperationException;
    }

    private static final Constructor<?> SECTION_CTOR;
    private static final SectionArgument SECTION_ARGUMENT;

    static {
        try {
            CHUNK_PACKET = Class.forName("net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket");
            CHUNK_DATA = Class.forName("net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData");
            SECTION = Class.forName("net.minecraft.world.level.chunk.LevelChunkSection");
            Class<?> friendlyByteBuf = Class.forName("net.minecraft.network.FriendlyByteBuf");
            Class<?> blockEntityInfo = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData$BlockEntityInfo"
            );
            Class<?> blockState = Class.forName("net.minecraft.world.level.block.state.BlockState");
            Class<?> block = Class.forName("net.minecraft.world.level.block.Block");
            Class<?> level = Class.forName("net.minecraft.world.level.Level");

            // Each accessor is found under either name given, so both getX and x are accepted; the
            // handle takes Object and returns the stated type.
            PACKET_X = virtual(CHUNK_PACKET, int.class, "getX", "x");
            PACKET_Z = virtual(CHUNK_PACKET, int.class, "getZ", "z");
            PACKET_DATA = virtual(CHUNK_PACKET, Object.class, "getChunkData", "chunkData");

            // field uses getDeclaredField, so these fields must be declared on the named class
            // itself, not inherited.
            DATA_BUFFER = field(CHUNK_DATA, "buffer");
            DATA_BLOCK_ENTITIES = field(CHUNK_DATA, "blockEntitiesData");

            BE_PACKED_XZ = field(blockEntityInfo, "packedXZ");
            BE_Y = field(blockEntityInfo, "y");

            NEW_FRIENDLY_BUF = LOOKUP.unreflectConstructor(friendlyByteBuf.getConstructor(ByteBuf.class))
                    .asType(MethodType.methodType(Object.class, ByteBuf.class));
            SECTION_READ = LOOKUP.unreflect(SECTION.getMethod("read", friendlyByteBuf))
                    .asType(MethodType.methodType(void.class, Object.class, Object.class));
            SECTION_WRITE = LOOKUP.unreflect(SECTION.getMethod("write", friendlyByteBuf))
                    .asType(MethodType.methodType(void.class, Object.class, Object.class));
            SECTION_GET = LOOKUP.unreflect(SECTION.getMethod("getBlockState", int.class, int.class, int.class))
                    .asType(MethodType.methodType(Object.class, Object.class, int.class, int.class, int.class));
            // The setter returns the previous state; the adapted handle types it as Object so
            // setBlockState can discard it.
            SECTION_SET = LOOKUP.unreflect(
                            SECTION.getMethod("setBlockState", int.class, int.class, int.class, blockState, boolean.class)
                    )
                    .asType(MethodType.methodType(
                            Object.class, Object.class, int.class, int.class, int.class, Object.class, boolean.class
                    ));
            SECTION_ONLY_AIR = LOOKUP.unreflect(SECTION.getMethod("hasOnlyAir"))
                    .asType(MethodType.methodType(boolean.class, Object.class));

            // A missing maybeHas(Predicate) only means every section is scanned.
            MethodHandle maybeHas = null;
            try {
                maybeHas = LOOKUP.unreflect(SECTION.getMethod("maybeHas", Predicate.class))
                        .asType(MethodType.methodType(boolean.class, Object.class, Predicate.class));
            } catch (NoSuchMethodException ignored) {
                // Optional; handled in maybeHas().
            }
            // Null marks the method absent; maybeHas() then answers true for every section.
            SECTION_MAYBE_HAS = maybeHas;

            STATE_GET_BLOCK = LOOKUP.unreflect(blockState.getMethod("getBlock"))
                    .asType(MethodType.methodType(Object.class, Object.class));
            // The definition class is taken from this method's return type, so its
            // getPossibleStates can be found without naming that class.
            Method stateDefinition = block.getMethod("getStateDefinition");
            BLOCK_STATE_DEFINITION = LOOKUP.unreflect(stateDefinition)
                    .asType(MethodType.methodType(Object.class, Object.class));
            DEFINITION_POSSIBLE_STATES = LOOKUP.unreflect(
                    stateDefinition.getReturnType().getMethod("getPossibleStates")).asType(MethodType.methodType(Object.class, Object.class)
            );
            LEVEL_GET_CHUNK = LOOKUP.unreflect(level.getMethod("getChunk", int.class, int.class))
                    .asType(MethodType.methodType(Object.class, Object.class, int.class, int.class));

            // Resolve the section constructor by the single parameter we know how to supply;
            // a palette factory wins over a biome registry.
            Constructor<?> sectionCtor = null;
            SectionArgument argument = null;
            // Only one-parameter public constructors count. A palette-factory constructor ends the
            // search at once; a Registry constructor is remembered but the loop goes on, so a
            // later factory constructor still replaces it, and among several Registry ones the
            // last seen wins.
            for (Constructor<?> candidate : SECTION.getConstructors()) {
                if (candidate.getParameterCount() != 1) {
                    continue;
                }
                Class<?> type = candidate.getParameterTypes()[0];
                if (type.getName().endsWith("PalettedContainerFactory")) {
                    // Looked up here, so a level without this getter fails class initialization
                    // instead of a later section creation.
                    Method factory = level.getMethod("palettedContainerFactory");
                    sectionCtor = candidate;
                    argument = new FactoryArgument(factory);
                    break;
                }
                if (type.getName().equals("net.minecraft.core.Registry")) {
                    sectionCtor = candidate;
                    argument = new BiomeRegistryArgument(level, type);
                }
            }
            if (sectionCtor == null) {
                throw new IllegalStateException("LevelChunkSection constructor not found");
            }
            SECTION_CTOR = sectionCtor;
            SECTION_ARGUMENT = argument;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This server version does not support the packet engine: " + e, e);
        }
    }

    /** Forces resolution. Throws if the server is unsupported. */
    static void ensureLoaded() {
        // The static initializer above is the whole job.
    }

    // --------------------------------------------------------------------------------- use

    static int packetX(Object packet) throws Throwable {
        // invokeExact needs the cast to match the adapted return type exactly, int here; another
        // type would throw WrongMethodTypeException.
        return (int) PACKET_X.invokeExact(packet);
    }

    static int packetZ(Object packet) throws Throwable {
        return (int) PACKET_Z.invokeExact(packet);
    }

    static Object packetData(Object packet) throws Throwable {
        return PACKET_DATA.invokeExact(packet);
    }

    static byte[] buffer(Object data) throws IllegalAccessException {
        return (byte[]) DATA_BUFFER.get(data);
    }

    static void setBuffer(Object data, byte[] bytes) throws IllegalAccessException {
        DATA_BUFFER.set(data, bytes);
    }

    @SuppressWarnings("unchecked")
    static List<Object> blockEntities(Object data) throws IllegalAccessException {
        return (List<Object>) DATA_BLOCK_ENTITIES.get(data);
    }

    static void setBlockEntities(Object data, List<Object> value) throws IllegalAccessException {
        DATA_BLOCK_ENTITIES.set(data, value);
    }

    static int blockEntityPackedXZ(Object info) throws IllegalAccessException {
        // Read as int and masked to the low eight bits, where the x and z nibbles sit.
        return BE_PACKED_XZ.getInt(info) & 0xFF;
    }

    static int blockEntityY(Object info) throws IllegalAccessException {
        return BE_Y.getInt(info);
    }

    static Object friendlyBuf(ByteBuf buf) throws Throwable {
        return NEW_FRIENDLY_BUF.invokeExact(buf);
    }

    /**
     * Exceptions thrown by the section constructor arrive wrapped in InvocationTargetException.
     */
    static Object newSection(Object argument) throws ReflectiveOperationException {
        return SECTION_CTOR.newInstance(argument);
    }

    /**
     * The argument depends on the live level, so it is resolved per call from the strategy chosen
     * at initialization.
     */
    static Object sectionArgument(Object level) throws ReflectiveOperationException {
        return SECTION_ARGUMENT.resolve(level);
    }

    static void read(Object section, Object friendlyBuf) throws Throwable {
        SECTION_READ.invokeExact(section, friendlyBuf);
    }

    static void write(Object section, Object friendlyBuf) throws Throwable {
        SECTION_WRITE.invokeExact(section, friendlyBuf);
    }

    static Object getBlockState(Object section, int x, int y, int z) throws Throwable {
        return SECTION_GET.invokeExact(section, x, y, z);
    }

    static void setBlockState(Object section, int x, int y, int z, Object state) throws Throwable {
        // Assigning to an Object local makes the call site return Object, matching the adapted
        // handle as invokeExact requires.
        Object ignored = SECTION_SET.invokeExact(section, x, y, z, state, false);
    }

    static boolean hasOnlyAir(Object section) throws Throwable {
        return (boolean) SECTION_ONLY_AIR.invokeExact(section);
    }

    static boolean maybeHas(Object section, Predicate<Object> predicate) throws Throwable {
        return SECTION_MAYBE_HAS == null || (boolean) SECTION_MAYBE_HAS.invokeExact(section, predicate);
    }

    static Object nmsState(BlockData data) throws ReflectiveOperationException {
        // Looked up on the BlockData implementation class each call; a class without getState
        // gives NoSuchMethodException.
        Method getState = data.getClass().getMethod("getState");
        return getState.invoke(data);
    }

    static Collection<?> possibleStates(Object state) throws Throwable {
        Object block = STATE_GET_BLOCK.invokeExact(state);
        Object definition = BLOCK_STATE_DEFINITION.invokeExact(block);
        // The inner cast to Object keeps the invokeExact site typed as returning Object before the
        // Collection cast.
        return (Collection<?>) (Object) DEFINITION_POSSIBLE_STATES.invokeExact(definition);
    }

    static Object level(World world) throws ReflectiveOperationException {
        return world.getClass().getMethod("getHandle").invoke(world);
    }

    static Object levelChunk(Object level, int chunkX, int chunkZ) throws Throwable {
        return LEVEL_GET_CHUNK.invokeExact(level, chunkX, chunkZ);
    }

    /**
     * A {@code ClientboundLevelChunkPacketData} for {@code levelChunk}, built through the first
     * public constructor whose first parameter accepts it; any further parameters are passed as
     * {@code null}.
     */
    static Object newChunkData(Object levelChunk) throws ReflectiveOperationException {
        // getConstructors returns constructors in no fixed order; the first whose first parameter
        // accepts the chunk is used, and every further argument stays null.
        for (Constructor<?> candidate : CHUNK_DATA.getConstructors()) {
            Class<?>[] parameters = candidate.getParameterTypes();
            if (parameters.length < 1 || !parameters[0].isInstance(levelChunk)) {
                continue;
            }
            Object[] args = new Object[parameters.length];
            args[0] = levelChunk;
            return candidate.newInstance(args);
        }
        throw new NoSuchMethodException("No ClientboundLevelChunkPacketData(LevelChunk) constructor");
    }

    // --------------------------------------------------------------------------------- netty

    /** The field path from a player handle to its Netty channel, searched once per handle class. */
    private static final Map<Class<?>, Field[]> CHANNEL_PATHS = new ConcurrentHashMap<>();

    static Channel channel(Player player) throws ReflectiveOperationException {
        // CraftPlayer -> ServerPlayer -> packetListener -> connection -> channel
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        // Two threads meeting a new handle class may both search and both store; the later put
        // overwrites the earlier.
        Field[] path = CHANNEL_PATHS.get(handle.getClass());
        if (path == null) {
            path = findChannelPath(handle);
            CHANNEL_PATHS.put(handle.getClass(), path);
        }
        // Only the field path is cached; the listener, connection and channel objects are read
        // fresh for each player.
        Object listener = path[0].get(handle);
        Object connection = path[1].get(listener);
        return (Channel) path[2].get(connection);
    }

    private static Field[] findChannelPath(Object handle) throws ReflectiveOperationException {
        // Searches for a non-null field typed in a net.minecraft package, then a non-null
        // ChannelHandler-typed field on that object, then the first Channel-typed field on the
        // connection; the first complete chain wins and dead ends are skipped.
        for (Field listenerField : instanceFields(handle.getClass())) {
            if (!listenerField.getType().getName().startsWith("net.minecraft")) {
                continue;
            }
            listenerField.setAccessible(true);
            Object listener = listenerField.get(handle);
            if (listener == null) {
                continue;
            }
            for (Field connectionField : instanceFields(listener.getClass())) {
                if (!ChannelHandler.class.isAssignableFrom(connectionField.getType())) {
                    continue;
                }
                connectionField.setAccessible(true);
                Object connection = connectionField.get(listener);
                if (connection == null) {
                    continue;
                }
                for (Field channelField : instanceFields(connection.getClass())) {
                    if (Channel.class.isAssignableFrom(channelField.getType())) {
                        channelField.setAccessible(true);
                        return new Field[] {listenerField, connectionField, channelField};
                    }
                }
            }
        }
        throw new NoSuchFieldException("Player Netty channel not found");
    }

    /**
     * Gathers non-static, non-primitive fields from the class and each superclass up to but
     * excluding Object, subclass fields first.
     */
    private static List<Field> instanceFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    // ----------------------------------------------------------------------- helpers (setup)

    private static MethodHandle virtual(Class<?> owner, Class<?> returnType, String... names)
            throws ReflectiveOperationException {
        // getMethod(name) finds only public zero-argument methods, including inherited ones; the
        // first name that exists wins.
        for (String name : names) {
            try {
                return LOOKUP.unreflect(owner.getMethod(name)).asType(MethodType.methodType(returnType, Object.class));
            } catch (NoSuchMethodException ignored) {
                // Try the next name.
            }
        }
        // The message lists every tried name, for example the packet class name followed by
        // .getX|x().
        throw new NoSuchMethodException(owner.getName() + "." + String.join("|", names) + "()");
    }

    /**
     * getDeclaredField ignores superclasses and finds private fields, which setAccessible then
     * opens.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The biome {@code Registry} argument, obtained from the {@code RegistryAccess} on the {@code Level}. */
    private record BiomeRegistryArgument(Class<?> level, Class<?> registryType) implements SectionArgument {

        @Override
        public Object resolve(Object levelInstance) throws ReflectiveOperationException {
            // Per call: registryAccess on the level, the Registries.BIOME key, then any public
            // one-argument registryOrThrow, and failing that lookupOrThrow, whose result is an
            // instance of the constructor's Registry type.
            Object access = level.getMethod("registryAccess").invoke(levelInstance);
            Object biomeKey = Class.forName("net.minecraft.core.registries.Registries").getField("BIOME").get(null);
            for (String name : new String[] {"registryOrThrow", "lookupOrThrow"}) {
                for (Method method : access.getClass().getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 1) {
                        Object result = method.invoke(access, biomeKey);
                        if (registryType.isInstance(result)) {
                            return result;
                        }
                    }
                }
            }
            throw new NoSuchMethodException("RegistryAccess#lookupOrThrow / registryOrThrow");
        }
    }

    /** The palette factory argument, taken from the {@code Level}. */
    private record FactoryArgument(Method getter) implements SectionArgument {

        @Override
        public Object resolve(Object levelInstance) throws ReflectiveOperationException {
            // Calls palettedContainerFactory on the given level each time a section argument is
            // needed.
            return getter.invoke(levelInstance);
        }
    }
}
