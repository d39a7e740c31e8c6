/*
 * Runs the built plugin as a server would. Server packs target/classes into a jar in a temporary
 * plugins folder, and can add a second jar holding ApiUser with a plugin.yml that depends on
 * VeloBridge. It then loads the server class from its own jar through a URLClassLoader whose
 * parent is the platform loader, and drives it only by reflection. Console lines go in through
 * run, which ticks three times, and the messages Alex received are parsed by Harness.msgs. A
 * handler on the root logger captures log messages for the startup and ordering checks, and close
 * removes it.
 */
package net.bravovan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.bravovan.bridge.api.VeloBridge;
import net.bravovan.bridge.api.VeloMenu;
import net.bravovan.bridge.api.VeloPlayerJoinEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/**
 * Start, hello, effects and presence on Folia, and another plugin that uses the public API: the plugins as jars in plugins/ of the
 * server jar that the README starts, each in a class loader of its own. Only the server's Folia option lets them see
 * Folia, and only the server's loaders let one plugin see the classes of another.
 */
class PluginJarsTest {

    /**
     * Console line that sends a hello for Alex with version 1.0 and no modules.
     */
    static final String HELLO = "send Alex {\"t\":\"hello\",\"version\":\"1.0\",\"mc\":\"1.21\",\"modules\":[]}";

    /** Another plugin, with depend: [VeloBridge]: a menu for each Velo player. */
    public static final class ApiUser extends JavaPlugin implements Listener {
        @Override
        public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

        @EventHandler
        public void onVelo(VeloPlayerJoinEvent e) {
            // The menu title uses the client player's name, so the test sees "Hi Alex" only if the
            // join event reached this plugin.
            VeloBridge.openMenu(e.getPlayer(), VeloMenu.create("hi", "Hi " + e.getVelo().name()));
        }
    }

    @Test
    void startedAsFoliaTheSetupEffectsAndPresenceReachThePlayerThroughTheFoliaSchedulers() throws Exception {
        try (Server s = new Server(true, false)) {
            // With the folia flag set, the ready line carries the (Folia) mark.
            assertTrue(s.log.contains("Vayxo Bridge 1.0.0 ready (Folia) - https://bridge-client.example"), s.log::toString);
            s.run("join Alex");
            s.run(HELLO);
            s.run("vb toast * Hi | there");
            assertEquals("Server", s.last("welcome").get("name").getAsString());
            assertEquals("Hi there", s.last("toast").get("title").getAsString() + " " + s.last("toast").get("text").getAsString());
            s.tick(1200);
            // After 1200 ticks Alex has exactly two presence messages.
            assertEquals(2, s.msgs("presence").size());
        }
    }

    @Test
    void aPluginThatDependsOnVeloBridgeStartsAfterItAndGetsItsJoinEvent() throws Exception {
        try (Server s = new Server(false, true)) {
            // ApiUser's depend makes the server enable VeloBridge first, which the test checks by
            // the order of their log lines.
            assertTrue(s.log.indexOf("Enabling VeloBridge v1.0.0") < s.log.indexOf("Enabling ApiUser v1"), s.log::toString);
            assertTrue(s.log.contains("Vayxo Bridge 1.0.0 ready - https://bridge-client.example"), s.log::toString);
            s.run("join Alex");
            s.run(HELLO);
            assertEquals("Hi Alex", s.last("menu").get("title").getAsString());
        }
    }

    /** The stand-in server from its jar, over a plugins/ folder with VeloBridge's jar and ApiUser's, named to sort first. */
    static final class Server implements AutoCloseable {
        /**
         * A thread-safe list, because any thread that logs may call the handler while the test
         * reads.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        private final Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        private final Object server;

        Server(boolean folia, boolean apiUser) throws Exception {
            Path dir = Files.createTempDirectory("velobridge");
            Path plugins = Files.createDirectories(dir.resolve("plugins"));
            // The plugin jar is rebuilt from the compiled main classes on every run.
            jar(Path.of("target/classes"), plugins.resolve("VeloBridge-1.0.0.jar"));
            if (apiUser) {
                // Copies ApiUser's class file under its package path, next to a plugin.yml that
                // names it as main.
                Path classes = Files.createDirectories(dir.resolve("api/net/bravovan/bridge"));
                Files.copy(Path.of("target/test-classes/net/bravovan/bridge/PluginJarsTest$ApiUser.class"),
                        classes.resolve("PluginJarsTest$ApiUser.class"));
                Files.writeString(dir.resolve("api/plugin.yml"),
                        "{name: ApiUser, version: 1, main: net.bravovan.bridge.PluginJarsTest$ApiUser, depend: [VeloBridge]}");
                jar(dir.resolve("api"), plugins.resolve("ApiUser.jar"));
            }
            // A handler on the root logger catches every record that reaches the root logger,
            // including the server's.
            Logger.getLogger("").addHandler(handler);
            // The parent is the platform loader, so nothing from the test class path is visible to
            // the server.
            ClassLoader serverJar = new URLClassLoader(new URL[]{Path.of("stubs/target/standin-server-1.0-server.jar").toUri().toURL()},
                    ClassLoader.getPlatformClassLoader());
            // Reflection is used because this StandinServer class comes from another loader than
            // the one the test compiled against. The constructor takes the folder and the folia
            // flag.
            server = serverJar.loadClass("standin.StandinServer").getConstructor(File.class, boolean.class)
                    .newInstance(dir.toFile(), folia);
            // Plugins must be loaded before they are enabled.
            call(server, "loadPlugins");
            call(server, "enablePlugins");
        }

        /** Runs a console line, then the ticks that deliver what it sent. */
        void run(String line) throws Exception {
            call(server, "run", line);
            tick(3);
        }

        void tick(int n) throws Exception {
            for (int i = 0; i < n; i++) call(server, "tick");
        }

        /** Alex's velo:bridge messages of that type, oldest first. */
        @SuppressWarnings("unchecked")
        List<JsonObject> msgs(String type) throws Exception {
            // received gives the raw strings Alex got, and Harness.msgs filters them by type.
            return Harness.msgs((List<String>) call(call(server, "getPlayerExact", "Alex"), "received"), type);
        }

        JsonObject last(String type) throws Exception {
            List<JsonObject> l = msgs(type);
            // Fails with an index error when no message of that type has arrived.
            return l.get(l.size() - 1);
        }

        private static Object call(Object on, String method, Object... args) throws Exception {
            // Picks the first public method with a matching name and argument count, without
            // checking argument types.
            for (Method m : on.getClass().getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(on, args);
            throw new NoSuchMethodException(method);
        }

        private static void jar(Path folder, Path jar) throws Exception {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(folder)) {
                for (Path f : files.filter(Files::isRegularFile).toList()) {
                    // Entry names use forward slashes whatever the system separator is, as jar
                    // entry names require.
                    out.putNextEntry(new JarEntry(folder.relativize(f).toString().replace(File.separatorChar, '/')));
                    Files.copy(f, out);
                }
            }
        }

        @Override
        public void close() throws Exception {
            // The server stops before the handler is removed, so log messages from the shutdown
            // still reach log.
            call(server, "stop");
            Logger.getLogger("").removeHandler(handler);
        }
    }
}
