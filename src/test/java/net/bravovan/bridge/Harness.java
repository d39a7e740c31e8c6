package net.bravovan.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinPlayer;
import standin.StandinServer;

/** The stand-in server with the plugin from target/classes loaded and enabled, in a fresh folder. */
final class Harness implements AutoCloseable {
    final Path dir;
    final Path data;
    StandinServer server;
    VeloBridgePlugin plugin;

    /** config: the config.yml to start with, or null for the default one. */
    Harness(String config) throws Exception {
        dir = Files.createTempDirectory("velobridge");
        data = dir.resolve("plugins/VeloBridge");
        if (config != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.yml"), config);
        }
        start();
    }

    /** Starts a server over the same folder, as after a restart. */
    void start() throws Exception {
        server = new StandinServer(dir.toFile());
        plugin = (VeloBridgePlugin) server.load(new File("target/classes"));
        server.enablePlugins();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /** A player who joins and says hello with these modules. */
    StandinPlayer velo(String name, String... modules) {
        StandinPlayer p = server.join(name);
        hello(p, "\"modules\":" + new com.google.gson.Gson().toJson(modules));
        return p;
    }

    void hello(StandinPlayer p, String extra) {
        send(p, "{\"t\":\"hello\",\"version\":\"1.0\",\"mc\":\"1.21\"" + (extra.isEmpty() ? "" : "," + extra) + "}");
    }

    void send(StandinPlayer p, String json) {
        server.send(p, "velo:bridge", json);
        tick(3);
    }

    /** Runs a console line, then the ticks that deliver what it sent. */
    void run(String line) {
        server.run(line);
        tick(3);
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Ticks (faster than real time) until the condition holds, at most 10 seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            tick(5);
            Thread.sleep(20);
        }
    }

    /** The velo:bridge messages of that type the player received, oldest first; null type for all. */
    static List<JsonObject> msgs(StandinPlayer p, String type) {
        return msgs(p.received(), type);
    }

    /** The velo:bridge messages of that type among these received lines. */
    static List<JsonObject> msgs(List<String> received, String type) {
        return received.stream().filter(l -> l.startsWith("velo:bridge "))
                .map(l -> JsonParser.parseString(l.substring(12)).getAsJsonObject())
                .filter(o -> type == null || o.get("t").getAsString().equals(type)).toList();
    }

    /** The last message of that type, or null. */
    static JsonObject last(StandinPlayer p, String type) {
        List<JsonObject> l = msgs(p, type);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** The chat lines the player received. */
    static List<String> chat(StandinPlayer p) {
        return p.received().stream().filter(l -> l.startsWith("chat: ")).map(l -> l.substring(6)).toList();
    }

    String console() {
        return String.join("\n", server.consoleMessages());
    }

    String file(String name) throws Exception {
        return Files.readString(data.resolve(name));
    }

    @Override
    public void close() {
        server.stop();
    }
}
