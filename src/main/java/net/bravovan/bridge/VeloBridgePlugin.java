/*
 * Bukkit/Paper plugin (Folia-aware through Tasks) that exchanges JSON messages with a custom
 * client over one plugin channel. When a client's hello arrives, it records the player in Players,
 * pushes a series of setup messages built from config.yml, checks the reported mods against forbid
 * rules and feeds the join to an owner Panel. onEnable wires things in order: config, Tasks and
 * Protocol first, then channels and listeners, then the persisted UUID sets, then the static
 * Actions callbacks used by menus and cutscenes, then repeating timers for cosmetics, HUD, sound
 * zones, panel, presence and an HTTP heartbeat. Incoming messages are dispatched on their "t"
 * field, and the admin command sends one-off effects and writes cutscenes and sound zones into the
 * config. The welcomed and seen sets and a server id survive restarts as text files in the data
 * folder.
 */
package net.bravovan.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.bravovan.bridge.api.VeloBridge;
import net.bravovan.bridge.api.VeloModulesChangeEvent;
import net.bravovan.bridge.api.VeloPlayer;
import net.bravovan.bridge.api.VeloPlayerJoinEvent;
import net.bravovan.bridge.internal.Actions;
import net.bravovan.bridge.internal.Cutscenes;
import net.bravovan.bridge.internal.HudElements;
import net.bravovan.bridge.internal.Menus;
import net.bravovan.bridge.internal.ModLog;
import net.bravovan.bridge.internal.NpcCosmetics;
import net.bravovan.bridge.internal.Panel;
import net.bravovan.bridge.internal.Players;
import net.bravovan.bridge.internal.Presets;
import net.bravovan.bridge.internal.Protocol;
import net.bravovan.bridge.internal.ServerNotes;
import net.bravovan.bridge.internal.SoundZones;
import net.bravovan.bridge.internal.Tasks;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Vayxo Bridge - the Spigot/Paper (+Folia) side.
 *
 * Players who run the Vayxo Client on your server get a quiet "setup" over a plugin
 * channel: your mod rules, pre-caching, transfer targets, server-notes settings and
 * your server identity. Everything server-specific comes from config.yml. The same
 * player list feeds the owner panel.
 */
public final class VeloBridgePlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * One shared client for every heartbeat; the 8-second limit covers only connecting, and each
     * request adds its own 10-second timeout.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Players who have already had the welcome toast; kept across restarts via welcomed.txt, so
     * the toast fires once per player, not once per join.
     */
    private final Set<UUID> welcomed = ConcurrentHashMap.newKeySet();
    /**
     * Players who have ever sent a hello; add() returning true marks a first client join for the
     * panel and the first-join cutscene. liveStats reads its size during the panel tick, which
     * runs through Tasks.async, so a concurrent set is used.
     */
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    /**
     * Stable identity sent to the Panel and the heartbeat; read from or created in server-id.txt
     * at startup.
     */
    private String serverId;
    /**
     * Created near the end of onEnable, so onHello and onJoin, which call panel.joined, rely on
     * enable having finished.
     */
    private Panel panel;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so every getConfig() read below
        // sees either the operator's file or the defaults.
        saveDefaultConfig();
        // Tasks and Protocol are initialised before anything schedules work or sends a message,
        // since every later step uses them.
        Tasks.init(this);
        Protocol.init(this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, Protocol.CHANNEL);
        // Incoming messages on this channel arrive at onPluginMessageReceived, because this plugin
        // is passed as the listener.
        getServer().getMessenger().registerIncomingPluginChannel(this, Protocol.CHANNEL, this);
        getServer().getPluginManager().registerEvents(this, this);

        serverId = loadServerId();
        loadWelcomed();
        loadIds("seen.txt", seen);
        ServerNotes.load(getDataFolder().toPath());
        // The config section is fetched inside the lambda on every run, so a reload changes the
        // cosmetics without a restart.
        Tasks.globalRepeating(() -> NpcCosmetics.tick(getConfig().getConfigurationSection("npc-cosmetics")), 60, 200);
        // Notes are flushed through Tasks.async on a timer; onDisable does one final flush
        // directly.
        Tasks.globalRepeating(() -> Tasks.async(ServerNotes::flush), 100, 100);

        // Internal helpers reach back into the plugin through these static hooks; they are set
        // before the menu commands and the HUD and sound timers start, so those never see them
        // unset.
        Actions.openMenu = this::openConfigMenu;
        Actions.closeMenu = Menus::close;
        Actions.playCutscene = (p, id) -> Cutscenes.play(p, getConfig().getConfigurationSection("cutscenes"), id, serverName());
        Actions.music = SoundZones::manual;
        // The target is first looked up as a key under transfer-targets and, if absent, used
        // as-is. For example "host:25570" splits into host and port 25570, "host" gets 25565, and
        // "host:abc" falls back to 25565 through parseInt.
        Actions.transfer = (p, target) -> {
            String t = getConfig().getString("transfer-targets." + target, target);
            String[] hp = t.split(":");
            Tasks.forPlayer(p, () -> VeloBridge.transfer(p, hp[0], hp.length > 1 ? parseInt(hp[1], 25565) : 25565));
        };
        // Evaluated on every call rather than captured, so a config reload changes whether console
        // actions are allowed.
        Actions.consoleAllowed = () -> getConfig().getBoolean("menus.allow-console-actions", false);
        Actions.serverName = this::serverName;

        // Registered so messages on the proxy's standard channel can be sent from this plugin.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        registerMenuCommands();
        Tasks.globalRepeating(() -> HudElements.tick(getConfig().getConfigurationSection("hud"), this::serverName), 40, 20);
        Tasks.globalRepeating(() -> SoundZones.tick(getConfig().getConfigurationSection("sound-zones"),
                getConfig().getConfigurationSection("world-music")), 40, 10);

        // The panel gets the server id, a supplier of live stats, and a callback that re-sends
        // setup to everyone; that callback is routed through Tasks.global before resendAll runs.
        panel = new Panel(this, serverId, this::liveStats, () -> Tasks.global(this::resendAll));
        // panel.enabled is checked on each tick, so turning it off in config and reloading stops
        // the ticks without re-registering the timer.
        Tasks.globalRepeating(() -> Tasks.async(() -> {
            if (getConfig().getBoolean("panel.enabled", true)) panel.tick();
        }), 200, 100);

        // Presence text contains counts that change, so it is re-sent on a timer; these arguments
        // give the once-a-minute refresh described at sendPresence.
        Tasks.globalRepeating(this::refreshPresence, 1200, 1200);
        // Heartbeat HTTP calls go through Tasks.async; heartbeat itself returns early when no API
        // URL is set or stats is false.
        Tasks.globalRepeating(() -> Tasks.async(this::heartbeat), 600, 6000);
        getLogger().info("Vayxo Bridge " + getDescription().getVersion() + " ready"
                + (Tasks.folia() ? " (Folia)" : "") + " - https://bridge-client.example");
    }

    @Override
    public void onDisable() {
        // Persists both UUID sets and flushes pending notes directly, because the repeating flush
        // timer will not run again.
        saveWelcomed();
        saveIds("seen.txt", seen);
        ServerNotes.flush();
    }

    // ---- plugin messaging: join handshake and module reports ----------------

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Any other channel, a payload Protocol.parse cannot read (null), or a message without a
        // "t" type field is ignored silently.
        if (!Protocol.CHANNEL.equals(channel)) return;
        JsonObject m = Protocol.parse(message);
        if (m == null || !m.has("t")) return;
        switch (m.get("t").getAsString()) {
            case "hello" -> onHello(player, m);
            case "modules" -> onModules(player, m);
            case "ping_result" -> {
                // Builds the host-to-number map from the "results" object; if it is missing or not
                // an object, the map stays empty and completePings still gets the nonce.
                Map<String, Integer> results = new HashMap<>();
                if (m.has("results") && m.get("results").isJsonObject())
                    m.getAsJsonObject("results").entrySet().forEach(e -> results.put(e.getKey(), e.getValue().getAsInt()));
                VeloBridge.completePings(str(m, "nonce", ""), results);
            }
            // Only note_put is routed through Tasks.forPlayer; the other note messages are handled
            // right away in this callback.
            case "note_put" -> Tasks.forPlayer(player, () -> ServerNotes.put(player, m, getConfig()));
            case "note_check" -> ServerNotes.check(player, m, getConfig());
            case "note_delete" -> ServerNotes.delete(player, m);
            case "menu_action" -> Menus.action(player, m);
            case "menu_closed" -> Menus.closed(player, m);
            case "cutscene_done" -> {
                // done returns an action string to run when the cutscene ends, or null when there
                // is none; the action runs with no extra variables.
                String end = Cutscenes.done(player, str(m, "id", ""), getConfig().getConfigurationSection("cutscenes"));
                if (end != null) Actions.run(player, end, Map.of());
            }
            // Unknown message types are dropped so that newer clients can send types this plugin
            // does not know.
            default -> { }
        }
    }

    /**
     * Handles the client's first message: it stores the player record, sends setup, fires the API
     * event, informs the panel, then runs the cutscene, mod check and staff notices.
     */
    private void onHello(Player player, JsonObject m) {
        // Missing or non-primitive version fields become "?", and missing modules become an empty
        // set, so a partial hello still registers the player.
        VeloPlayer velo = new VeloPlayer(player.getUniqueId(), player.getName(),
                str(m, "version", "?"), str(m, "mc", "?"), strings(m, "modules"), System.currentTimeMillis());
        // The record is stored before setup is sent and the join event fires, so anything those
        // steps do that reads Players already finds this player.
        Players.put(velo);
        // true only the first time this UUID ever says hello on this server, including across
        // restarts through seen.txt.
        boolean first = this.seen.add(player.getUniqueId());
        sendSetup(player);
        Bukkit.getPluginManager().callEvent(new VeloPlayerJoinEvent(player, velo));
        // Operator feed.
        panel.joined(new Panel.Join(player.getName(), velo.veloVersion(), velo.minecraftVersion(),
                System.currentTimeMillis(), first));
        // First-join cutscene.
        String intro = getConfig().getString("on-first-join-cutscene", "");
        // Delayed by 40 scheduler ticks; the id is not checked here, so an unknown cutscene id is
        // left to Cutscenes.play.
        if (first && !intro.isBlank())
            Tasks.forPlayerLater(player, () -> Cutscenes.play(player,
                    getConfig().getConfigurationSection("cutscenes"), intro, serverName()), 40L);
        // Forbidden-mod detection from the mod list the client reports.
        modLog(player, velo, m);
        // Staff notifications.
        List<String> disabled = getConfig().getStringList("disabled-modules");
        // Intersection of the player's active modules with the server's disabled list; for example
        // active {a, b} and disabled [b, c] leave {b}.
        Set<String> clashing = new LinkedHashSet<>(velo.activeModules());
        clashing.retainAll(disabled);
        boolean everyJoin = getConfig().getBoolean("notify.on-join", false);
        boolean onClash = getConfig().getBoolean("notify.on-disabled-modules", false) && !clashing.isEmpty();
        // A notice goes out when every join is reported, or when clash notices are on and at least
        // one active module is switched off here.
        if (everyJoin || onClash) {
            notifyStaff(ChatColor.AQUA + "[Vayxo] " + ChatColor.WHITE + player.getName()
                    + ChatColor.GRAY + " joined with Vayxo " + velo.veloVersion()
                    + (clashing.isEmpty() ? "" : " - switched off here: " + String.join(", ", clashing)));
        }
        if (getConfig().getBoolean("notify.log-joins", false))
            getLogger().info(player.getName() + " joined with Vayxo " + velo.veloVersion());
    }

    /** Checks the reported mod list against the forbid rules, tells staff about detections and logs it async. */
    private void modLog(Player player, VeloPlayer velo, JsonObject hello) {
        // Skipped when the hello carries no "mods" field or mod-log.enabled is false; in both
        // cases nothing is logged.
        if (!hello.has("mods") || !getConfig().getBoolean("mod-log.enabled", true)) return;
        List<ModLog.Mod> mods = ModLog.parse(hello);
        List<String> detected = new ArrayList<>();
        // Each forbid rule is tested against every reported mod, and a label is added once however
        // many mods or rules match it.
        for (JsonElement e : forbidRules()) {
            JsonObject r = e.getAsJsonObject();
            String match = r.get("match").getAsString();
            // Rule values are lowercased; "id" and "modrinth" rules need an exact id match, while
            // any other match type is a substring test on the lowercased name or the id. For
            // example value "Mini" becomes "mini" and matches a mod named "MiniMapper".
            String value = r.get("value").getAsString().toLowerCase(Locale.ROOT);
            for (ModLog.Mod mod : mods) {
                boolean hit = switch (match) {
                    case "id", "modrinth" -> mod.id().equals(value);
                    default -> mod.name().toLowerCase(Locale.ROOT).contains(value)
                            || mod.id().contains(value);
                };
                if (hit && !detected.contains(r.get("label").getAsString()))
                    detected.add(r.get("label").getAsString());
            }
        }
        // The name is captured on this thread so the async logger does not need the Player object.
        String name = player.getName();
        // The full mod list is written for every checked join, even when nothing is detected.
        Tasks.async(() -> ModLog.log(getDataFolder().toPath(), name, velo.veloVersion(), mods, detected));
        if (!detected.isEmpty()) {
            String line = ChatColor.RED + "[Vayxo] " + ChatColor.WHITE + name + ChatColor.GRAY
                    + " joined with " + ChatColor.YELLOW + String.join(", ", detected)
                    + ChatColor.DARK_GRAY + " (reported by their Vayxo Client)";
            // Staff only see detections when notify.on-detection is true, but the console always
            // gets the line with its colour codes stripped.
            if (getConfig().getBoolean("notify.on-detection", false)) notifyStaff(line);
            getLogger().info(ChatColor.stripColor(line));
        }
    }

    /**
     * Replaces the stored module set and keeps the other fields; a report from a player who never
     * said hello is ignored because there is nothing to update.
     */
    private void onModules(Player player, JsonObject m) {
        VeloPlayer before = Players.get(player.getUniqueId());
        if (before == null) return;
        Set<String> now = strings(m, "modules");
        Players.put(new VeloPlayer(before.uuid(), before.name(), before.veloVersion(),
                before.minecraftVersion(), now, before.joinedAt()));
        // The event carries both the old and the new module sets, so listeners can compute what
        // turned on or off.
        Bukkit.getPluginManager().callEvent(new VeloModulesChangeEvent(player, before.activeModules(), now));
    }

    /** Pushes welcome info, mod rules, transfer targets and notes settings to one joining player. */
    private void sendSetup(Player player) {
        // Welcome: server name and color.
        JsonObject welcome = Protocol.message("welcome");
        // The protocol version and plugin version let the client check compatibility before it
        // reads the later messages.
        welcome.addProperty("protocol", Protocol.VERSION);
        welcome.addProperty("plugin", getDescription().getVersion());
        welcome.addProperty("name", getConfig().getString("server.name", "Server"));
        welcome.addProperty("color", getConfig().getString("server.color", "#5aa9ff"));
        Protocol.send(player, welcome);

        // Mod rules.
        JsonObject rules = Protocol.message("mod_rules");
        // Forbid rules come from the same builder that modLog uses, so what the client is told
        // matches what the server checks.
        JsonArray forbid = forbidRules();
        JsonArray recommend = new JsonArray();
        // Recommend presets are looked up in Presets.RECOMMEND, while forbid presets use
        // Presets.ALL; unknown preset names add nothing.
        for (String preset : getConfig().getStringList("mod-rules.recommend-presets"))
            for (String[] e : Presets.RECOMMEND.getOrDefault(preset, List.of()))
                recommend.add(rule(e[0], e[1], e[2]));
        addRules(recommend, getConfig().getMapList("mod-rules.recommend"));
        rules.add("forbid", forbid);
        rules.add("recommend", recommend);
        rules.addProperty("message", getConfig().getString("mod-rules.message", ""));
        // The rules message is only sent when there is at least one rule, so the client hears
        // nothing about rules on servers without them.
        if (!forbid.isEmpty() || !recommend.isEmpty()) Protocol.send(player, rules);

        // Modules switched off on this server.
        List<String> disabled = getConfig().getStringList("disabled-modules");
        // An empty disabled list sends nothing, which leaves the client's modules as they are.
        if (!disabled.isEmpty())
            VeloBridge.disableModules(player, disabled,
                    getConfig().getString("server.name", "This server") + " turned these off");

        // Presence: sent on join and refreshed every minute by the timer.
        sendPresence(player);

        // Resource-pack pre-cache.
        JsonArray packs = new JsonArray();
        // Each pack entry is copied field by field with String.valueOf, so a missing key becomes
        // the text "null", not an error.
        for (Map<?, ?> p : getConfig().getMapList("precache-packs")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(p.get("id")));
            o.addProperty("url", String.valueOf(p.get("url")));
            o.addProperty("sha1", String.valueOf(p.get("sha1")));
            packs.add(o);
        }
        if (!packs.isEmpty()) {
            JsonObject precache = Protocol.message("precache");
            precache.add("packs", packs);
            Protocol.send(player, precache);
        }

        // Transfer target hosts for the client to pre-connect to.
        ConfigurationSection targets = getConfig().getConfigurationSection("transfer-targets");
        // Only the host strings (the values) are sent; the keys are the names used by transfer
        // commands and actions.
        if (targets != null && !targets.getKeys(false).isEmpty()) {
            JsonObject preconnect = Protocol.message("preconnect");
            JsonArray hosts = new JsonArray();
            targets.getKeys(false).forEach(k -> hosts.add(targets.getString(k)));
            preconnect.add("hosts", hosts);
            Protocol.send(player, preconnect);
        }

        // Notes: limits, image support and blocked areas for this server.
        JsonObject notes = Protocol.message("notes");
        // This settings message is always sent, even when notes are disabled, so the client learns
        // the current state on every setup or re-send.
        notes.addProperty("enabled", getConfig().getBoolean("notes.enabled", true));
        notes.addProperty("maxPerPlayer", getConfig().getInt("notes.max-per-player", 20));
        notes.addProperty("images", getConfig().getBoolean("notes.images", true));
        notes.addProperty("whiteboards", getConfig().getBoolean("notes.whiteboards", true));
        JsonArray blocked = new JsonArray();
        for (Map<?, ?> b : getConfig().getMapList("notes.blocked-areas")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", String.valueOf(b.get("name")));
            o.addProperty("world", String.valueOf(b.get("world")));
            for (String k : new String[]{"x1", "z1", "x2", "z2"}) {
                Object v = b.get(k);
                // Coordinates given as numbers are sent as doubles and anything else becomes 0;
                // for example x1: 100 is sent as 100.0, and a text value or missing key as 0.
                o.addProperty(k, v instanceof Number n ? (Number) n.doubleValue() : Integer.valueOf(0));
            }
            blocked.add(o);
        }
        notes.add("blocked", blocked);
        Protocol.send(player, notes);
        // Server-wide notes for the player.
        ServerNotes.sendAll(player, getConfig());

        // NPC cosmetics.
        NpcCosmetics.send(player);

        // welcome-toast.enabled has no default here, so it is off unless configured; welcomed.add
        // returns false after the first toast, so re-sends and later joins skip it.
        if (getConfig().getBoolean("welcome-toast.enabled") && welcomed.add(player.getUniqueId()))
            VeloBridge.toast(player, getConfig().getString("welcome-toast.title", "Welcome!"),
                    getConfig().getString("welcome-toast.text", ""), 8);
    }

    /**
     * Forbid presets are expanded first and then the hand-written forbid entries are appended, so
     * presets come first in the array.
     */
    private JsonArray forbidRules() {
        JsonArray forbid = new JsonArray();
        for (String preset : getConfig().getStringList("mod-rules.forbid-presets"))
            for (String[] e : Presets.ALL.getOrDefault(preset, List.of()))
                forbid.add(rule(e[0], e[1], e[2]));
        addRules(forbid, getConfig().getMapList("mod-rules.forbid"));
        return forbid;
    }

    private String serverName() {
        return getConfig().getString("server.name", "Server");
    }

    /** Re-sends the full setup to every connected Vayxo player (config reload, panel changes). */
    private void resendAll() {
        // Re-registering here lets menu commands added or changed by a reload take effect without
        // a restart.
        registerMenuCommands(); // pick up menus added/changed in the config
        HudElements.resendAll();
        // Players.all() may still list someone who left, so Bukkit.getPlayer is checked for null;
        // each setup is scheduled through Tasks.forPlayer for that player.
        for (VeloPlayer v : Players.all()) {
            Player p = Bukkit.getPlayer(v.uuid());
            if (p != null) Tasks.forPlayer(p, () -> sendSetup(p));
        }
    }

    /** Opens a config-defined menu (menus.list.<id>) for a player, checking its optional permission. */
    private void openConfigMenu(Player p, String id) {
        // An unknown menu id does nothing, without a message to the player.
        ConfigurationSection s = getConfig().getConfigurationSection("menus.list." + id);
        if (s == null) return;
        String perm = s.getString("permission", "");
        // A blank or missing permission means anyone may open the menu.
        if (!perm.isBlank() && !p.hasPermission(perm)) {
            p.sendMessage(ChatColor.RED + "You can't open this.");
            return;
        }
        Menus.open(p, Menus.fromConfig(id, s, p, serverName()));
    }

    /** Registers or updates a command per menu that has a `command:` field. */
    private void registerMenuCommands() {
        // The command map is fetched by reflection on the server object; if that lookup fails,
        // menus stay reachable through the /vayxomenu command and a warning is logged.
        try {
            CommandMap map = (CommandMap)
                    Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            ConfigurationSection list = getConfig().getConfigurationSection("menus.list");
            if (list == null) return;
            for (String id : list.getKeys(false)) {
                String cmd = commandName(list, id);
                // Names must be 1 to 32 characters of lowercase letters, digits, underscore or
                // hyphen; others are skipped, since commandName has already stripped slashes and
                // lowercased.
                if (cmd.isEmpty() || !cmd.matches("[a-z0-9_-]{1,32}")) continue;
                Command existing = menuCommands.get(cmd);
                // A command that already exists only has its target menu swapped, so it is
                // registered in the command map just once.
                if (existing instanceof MenuCommand mc) { mc.menu = id; continue; }
                MenuCommand c = new MenuCommand(cmd, id);
                menuCommands.put(cmd, c);
                // Registered with the fallback prefix velobridge, so the command also answers as
                // velobridge:<name>.
                map.register("velobridge", c);
            }
            // Disarm commands whose menu lost or renamed its command, so it falls back to /vayxomenu.
            for (var e : menuCommands.entrySet())
                if (e.getValue() instanceof MenuCommand mc && !e.getKey().equals(commandName(list, mc.menu))) mc.menu = null;
        } catch (ReflectiveOperationException e) {
            getLogger().warning("Couldn't register menu commands (use /vayxomenu <id>): " + e.getMessage());
        }
    }

    /** The command name a menu asks for, as it is registered. */
    private static String commandName(ConfigurationSection list, String id) {
        // Normalises a configured command: " /Shop " becomes "shop"; a missing key gives "", which
        // the caller skips.
        return list.getString(id + ".command", "").replace("/", "").strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Commands created for menus, keyed by normalised name; entries are never removed, only
     * retargeted or disarmed through MenuCommand.menu.
     */
    private final Map<String, Command> menuCommands = new HashMap<>();

    /**
     * Command whose target menu can change after registration; a null menu makes it a no-op.
     */
    private final class MenuCommand extends Command {
        String menu; // null = disarmed (menu removed or lost its command)
        MenuCommand(String name, String menu) {
            super(name, "Opens the " + menu + " menu", "/" + name, List.of());
            this.menu = menu;
        }
        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Only players can open menus; console calls and disarmed commands are accepted
            // silently by returning true.
            if (sender instanceof Player p && menu != null) openConfigMenu(p, menu);
            return true;
        }
    }

    /** Live server stats for the owner panel. */
    private JsonObject liveStats() {
        // Built for the panel on each tick; every section is recomputed from current state rather
        // than cached.
        JsonObject l = new JsonObject();
        l.addProperty("online", Bukkit.getOnlinePlayers().size());
        l.addProperty("max", Bukkit.getMaxPlayers());
        l.addProperty("velo", Players.all().size());
        l.addProperty("plugin", getDescription().getVersion());
        l.addProperty("software", Bukkit.getName() + (Tasks.folia() ? " (Folia)" : ""));
        l.addProperty("minecraft", Bukkit.getMinecraftVersion());
        // The server's own clock offset, so the panel can show times in the server's timezone.
        l.addProperty("utcOffsetMinutes",
                ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
        // Three tallies built in one pass over client players: client versions, game versions and
        // active-module usage.
        Map<String, Integer> versions = new HashMap<>(), mc = new HashMap<>(), modules = new HashMap<>();
        JsonArray online = new JsonArray();
        for (VeloPlayer v : Players.all()) {
            versions.merge(v.veloVersion(), 1, Integer::sum);
            mc.merge(v.minecraftVersion(), 1, Integer::sum);
            v.activeModules().forEach(x -> modules.merge(x, 1, Integer::sum));
            JsonObject o = new JsonObject();
            o.addProperty("name", v.name());
            o.addProperty("v", v.veloVersion());
            o.addProperty("mc", v.minecraftVersion());
            o.addProperty("since", v.joinedAt());
            online.add(o);
        }
        l.add("versions", counts(versions));
        l.add("mcVersions", counts(mc));
        l.add("modules", counts(modules));
        l.add("players", online);
        l.add("mods", ModLog.top(40));
        l.add("detections", ModLog.detections());
        l.addProperty("seen", this.seen.size());
        l.addProperty("notes", ServerNotes.count());
        return l;
    }

    private static JsonObject counts(Map<String, Integer> m) {
        JsonObject o = new JsonObject();
        // Entries sorted by count from high to low and cut to the 60 largest; ties come in the
        // map's own order, so equal counts may swap places between calls.
        m.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(60)
                .forEach(e -> o.addProperty(e.getKey(), e.getValue()));
        return o;
    }

    /**
     * Shared shape for forbid and recommend rules; preset tuples and config entries both pass
     * through it.
     */
    private static JsonObject rule(String match, String value, String label) {
        JsonObject o = new JsonObject();
        o.addProperty("match", match);
        o.addProperty("value", value);
        o.addProperty("label", label);
        return o;
    }

    /**
     * Entries without a value are skipped; match defaults to "name" and label to the value. For
     * example {value: "xray"} becomes match name, value xray, label xray.
     */
    private static void addRules(JsonArray into, List<Map<?, ?>> list) {
        for (Map<?, ?> r : list) {
            Object value = r.get("value");
            if (value == null) continue;
            Object match = r.get("match");
            Object label = r.get("label");
            into.add(rule(match == null ? "name" : String.valueOf(match), String.valueOf(value),
                    label == null ? String.valueOf(value) : String.valueOf(label)));
        }
    }

    /** Re-evaluates presence placeholders (player count changes over time). */
    private void refreshPresence() {
        // Players no longer online are skipped; their records are removed by onQuit.
        for (VeloPlayer velo : Players.all()) {
            Player player = Bukkit.getPlayer(velo.uuid());
            if (player != null) sendPresence(player);
        }
    }

    /** Sends the configured presence to one player. */
    private void sendPresence(Player player) {
        // presence.enabled is checked on each send, so disabling it stops join and timer updates
        // after a reload.
        if (!getConfig().getBoolean("presence.enabled", true)) return;
        VeloBridge.presence(
                player,
                placeholders(getConfig().getString("presence.details", ""), player),
                placeholders(getConfig().getString("presence.state", ""), player));
    }

    private String placeholders(String text, Player player) {
        // Plain token replacement: for example "%online%/%max% on %world%" with 12 of 50 online in
        // "world" becomes "12/50 on world"; unknown tokens stay as written.
        return text
                .replace("%server%", getConfig().getString("server.name", "Server"))
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%world%", player.getWorld().getName());
    }

    /** Sends server stats to the configured Vayxo API every 5 minutes (opt-out: stats: false). */
    private void heartbeat() {
        // The API URL comes from the panel; an empty URL or stats: false sends nothing.
        String api = panel.apiUrl();
        if (api.isEmpty() || !getConfig().getBoolean("stats", true)) return;
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("name", getConfig().getString("server.name", "Server"));
        body.addProperty("plugin", getDescription().getVersion());
        body.addProperty("software", Bukkit.getName() + (Tasks.folia() ? " (Folia)" : ""));
        body.addProperty("minecraft", Bukkit.getMinecraftVersion());
        body.addProperty("online", Bukkit.getOnlinePlayers().size());
        body.addProperty("velo", Players.all().size());
        JsonObject versions = new JsonObject();
        // Players are tallied by client version, for example three on 1.2 and one on 1.3 give
        // {"1.2":3,"1.3":1}.
        Map<String, Integer> counts = new HashMap<>();
        Players.all().forEach(v -> counts.merge(v.veloVersion(), 1, Integer::sum));
        counts.forEach(versions::addProperty);
        body.add("versions", versions);
        try {
            // The response body is discarded and any failure, including timeouts, is swallowed, so
            // a down endpoint only means a missed heartbeat.
            HTTP.send(HttpRequest.newBuilder(URI.create(api + "/v1/bridge/heartbeat"))
                            .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) { /* best-effort */ }
    }

    // ---- players ------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Every join schedules this check; client players are filtered out later because their
        // hello already went to the panel.
        Player p = event.getPlayer();
        // The Velo client answers the hello soon after joining; if it never does,
        // this was an ordinary join for the operator feed.
        Tasks.forPlayerLater(p, () -> {
            // After 120 scheduler ticks, only a player who is still online and never registered
            // through hello is reported, with empty versions, and first join taken from Bukkit's
            // own play history rather than the seen set.
            if (p.isOnline() && !Players.isVelo(p.getUniqueId()))
                panel.joined(new Panel.Join(p.getName(), "", "", System.currentTimeMillis(), !p.hasPlayedBefore()));
        }, 120L);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        // Notes are resent on every world change, but only to players registered through hello.
        if (Players.isVelo(p.getUniqueId())) ServerNotes.sendAll(p, getConfig()); // new world, new notes
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears per-session state in each helper; seen and welcomed are kept on purpose because
        // they persist across sessions.
        var id = event.getPlayer().getUniqueId();
        Players.remove(id);
        Menus.forget(id);
        HudElements.forget(id);
        Cutscenes.forget(id);
        SoundZones.forget(id);
    }

    // ---- /vayxobridge --------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both commands share this handler; vayxomenu is served first, and every other command
        // goes to the subcommand switch.
        if (command.getName().equalsIgnoreCase("vayxomenu")) {
            if (sender instanceof Player p && args.length >= 1) openConfigMenu(p, args[0]);
            else sender.sendMessage(ChatColor.RED + "/vayxomenu <id>");
            return true;
        }
        // No arguments or "help" prints the usage list and stops.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(ChatColor.AQUA + "Vayxo Bridge " + getDescription().getVersion()
                    + ChatColor.GRAY + " - bridge-client.example");
            for (String line : new String[]{
                    "reload", "players",
                    "toast <player|*> <title> | <text>",
                    "countdown <player|*> <seconds> <label>",
                    "shake <player|*> [intensity 0-1]",
                    "tint <player|*> <#hex> <seconds>",
                    "vignette <player|*> <#hex> <seconds>",
                    "progress <player|*> <0-1> <label>",
                    "waypointat <player|*> <x> <y> <z> <label>",
                    "team <#hex> <seconds> <player> <player>...",
                    "waypoint <player|*> <label>  (at your position)",
                    "clear <player|*>",
                    "transfer <player> <target|host[:port]>",
                    "ping <player>",
                    "panel  (link to your owner panel)",
                    "menu <id> [player]",
                    "cutscene record <id> | point | save | play <id> [player|*] | stop [player|*] | list",
                    "zone pos1 | pos2 | create <id> <sound> [volume]",
                    "music <player|*> <sound> [volume] | stop",
                    "mods <player>",
                    "notes list [player] | remove <id> | clear <player>"}) {
                sender.sendMessage(ChatColor.GRAY + "/vayxobridge " + line);
            }
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                reloadConfig();
                resendAll();
                sender.sendMessage(ChatColor.GREEN + "Vayxo Bridge reloaded and re-sent to "
                        + Players.all().size() + " Vayxo players.");
            }
            case "players" -> {
                sender.sendMessage(ChatColor.AQUA + "" + Players.all().size() + " of "
                        + Bukkit.getOnlinePlayers().size() + " players use Vayxo:");
                for (VeloPlayer v : Players.all()) {
                    sender.sendMessage(ChatColor.GRAY + " " + v.name() + " - Vayxo " + v.veloVersion()
                            + " (" + v.minecraftVersion() + "), modules: "
                            + (v.activeModules().isEmpty() ? "-" : String.join(", ", v.activeModules())));
                }
            }
            case "toast" -> {
                // Everything after the target is one string split at the first "|": for example
                // "Hi | there" gives title "Hi" and text "there"; without a "|" the text is empty.
                String rest = join(args, 2);
                String[] parts = rest.split("\\|", 2);
                targets(sender, args, 1).forEach(p -> VeloBridge.toast(p, parts[0].strip(),
                        parts.length > 1 ? parts[1].strip() : "", 8));
            }
            case "countdown" -> {
                // A missing or non-numeric seconds value gives 10; the label is everything from
                // the fourth argument on.
                int seconds = args.length > 2 ? parseInt(args[2], 10) : 10;
                targets(sender, args, 1).forEach(p -> VeloBridge.countdown(p, join(args, 3), seconds));
            }
            case "shake" -> {
                double intensity = args.length > 2 ? parseDouble(args[2], 0.5) : 0.5;
                // The strength is passed through as typed, and the duration is fixed at 800.
                targets(sender, args, 1).forEach(p -> VeloBridge.shake(p, intensity, 800));
            }
            case "tint" -> {
                String color = args.length > 2 ? args[2] : "#ff3b3b";
                int seconds = args.length > 3 ? parseInt(args[3], 3) : 3;
                // Seconds are turned into milliseconds, so 3 becomes 3000, with the overlay
                // strength fixed at 0.35.
                targets(sender, args, 1).forEach(p -> VeloBridge.tint(p, color, 0.35, seconds * 1000));
            }
            case "team" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge team <#hex> <seconds> <player> <player>...");
                    return true;
                }
                List<Player> team = new ArrayList<>();
                // Unknown names are dropped silently; each found player is sent the whole list,
                // which includes themselves.
                for (String n : Arrays.copyOfRange(args, 3, args.length)) {
                    Player p = Bukkit.getPlayerExact(n);
                    if (p != null) team.add(p);
                }
                // A non-numeric duration becomes 0.
                int seconds = parseInt(args[2], 0);
                team.forEach(p -> VeloBridge.teammates(p, team, args[1], seconds));
                sender.sendMessage(ChatColor.GREEN + "Team of " + team.size() + " set.");
            }
            case "waypoint" -> {
                if (!(sender instanceof Player self)) {
                    sender.sendMessage(ChatColor.RED + "Run this in-game - the waypoint goes where you stand.");
                    return true;
                }
                // The waypoint id is built from the lowercased label, for example "Base Camp"
                // gives "cmd-base camp", and it is placed at the sender's location.
                String name = args.length > 2 ? join(args, 2) : "Here";
                targets(sender, args, 1).forEach(p -> VeloBridge.waypoint(p,
                        "cmd-" + name.toLowerCase(Locale.ROOT), self.getLocation(), name,
                        getConfig().getString("server.color", "#5aa9ff"), 0));
            }
            case "progress" -> {
                // A non-numeric value falls back to 0.5, the same as when it is omitted.
                double value = args.length > 2 ? parseDouble(args[2], 0.5) : 0.5;
                String text = args.length > 3 ? join(args, 3) : "Progress";
                targets(sender, args, 1).forEach(p -> VeloBridge.progress(p, "cmd", text, value));
            }
            case "vignette" -> {
                String color = args.length > 2 ? args[2] : "#ff3b3b";
                int seconds = args.length > 3 ? parseInt(args[3], 3) : 3;
                // Same argument handling as tint, with the strength fixed at 0.7.
                targets(sender, args, 1).forEach(p -> VeloBridge.vignette(p, color, 0.7, seconds * 1000));
            }
            case "waypointat" -> {
                // NaN is the fallback, so any coordinate that does not parse, or the literal
                // "NaN", rejects the command before any Double.parseDouble can throw.
                if (args.length < 6 || Arrays.stream(args, 2, 5).anyMatch(a -> Double.isNaN(parseDouble(a, Double.NaN)))) {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge waypointat <player|*> <x> <y> <z> <label>");
                    return true;
                }
                String name = args.length > 5 ? join(args, 5) : "Here";
                // The location uses each target's own world, so "*" places the marker at the same
                // coordinates in whatever world each player is in.
                targets(sender, args, 1).forEach(p -> VeloBridge.waypoint(p,
                        "cmd-" + name.toLowerCase(Locale.ROOT),
                        new Location(p.getWorld(), Double.parseDouble(args[2]),
                                Double.parseDouble(args[3]), Double.parseDouble(args[4])),
                        name, "#f4b82e", 0));
            }
            // Three resets in a row: effects, all waypoints, and the teammate list (empty list, 0
            // seconds).
            case "clear" -> targets(sender, args, 1).forEach(p -> {
                VeloBridge.clearEffects(p);
                Protocol.send(p, Protocol.message("waypoints_clear"));
                VeloBridge.teammates(p, List.of(), "#ffffff", 0);
            });
            case "transfer" -> {
                Player p = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (p == null || args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge transfer <player> <target|host[:port]>");
                    return true;
                }
                // Same lookup and host:port split as Actions.transfer, but run directly in the
                // command instead of through Tasks.forPlayer.
                String target = getConfig().getString("transfer-targets." + args[2], args[2]);
                String[] hp = target.split(":");
                VeloBridge.transfer(p, hp[0], hp.length > 1 ? parseInt(hp[1], 25565) : 25565);
            }
            case "ping" -> {
                Player p = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                ConfigurationSection targets = getConfig().getConfigurationSection("transfer-targets");
                // Without a transfer-targets section there are no hosts to ping, so the usage
                // message is shown.
                if (p == null || targets == null) {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge ping <player> (pings your transfer-targets)");
                    return true;
                }
                List<String> hosts = new ArrayList<>();
                targets.getKeys(false).forEach(k -> hosts.add(targets.getString(k)));
                // The reply comes when the future completes; an empty map means the client never
                // answered.
                VeloBridge.pings(p, hosts).thenAccept(r -> sender.sendMessage(
                        ChatColor.AQUA + p.getName() + " → " + (r.isEmpty()
                                ? "no answer (not on Vayxo?)" : String.valueOf(r))));
            }
            // Owner panel: make a short-lived, single-use link and show it to this sender only.
            case "panel" -> {
                // The panel switch is checked here as well, so no link is made while the panel is
                // disabled.
                if (!getConfig().getBoolean("panel.enabled", true)) {
                    sender.sendMessage(ChatColor.RED + "The owner panel is off (panel.enabled in config.yml).");
                    return true;
                }
                sender.sendMessage(ChatColor.GRAY + "Making a panel link...");
                // panel.link() goes through Tasks.async, and the reply, whether error, clickable
                // text or plain URL, is sent from that task.
                Tasks.async(() -> {
                    Panel.LinkResult link = panel.link();
                    if (link.url() == null) sender.sendMessage(ChatColor.RED + "Vayxo panel: " + link.error());
                    else if (sender instanceof Player p) {
                        // Clickable link for players.
                        TextComponent text = new TextComponent(
                                "[Vayxo] Open your owner panel (link works 15 minutes, only once)");
                        text.setColor(net.md_5.bungee.api.ChatColor.AQUA);
                        text.setUnderlined(true);
                        text.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, link.url()));
                        p.spigot().sendMessage(text);
                    }
                    else sender.sendMessage("Owner panel (15 minutes, once): " + link.url());
                });
            }
            case "menu" -> {
                // Targets are read from the third argument if present, otherwise the sender when
                // they are a player; the menu id is required.
                List<Player> ps = args.length > 2 ? targets(sender, args, 2)
                        : sender instanceof Player p ? List.of(p) : List.of();
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge menu <id> [player]");
                    return true;
                }
                ps.forEach(p -> openConfigMenu(p, args[1]));
            }
            case "cutscene" -> cutsceneCommand(sender, args);
            case "notes" -> {
                String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
                switch (sub) {
                    // Removes one note by id; a count of 0, or no id given, shows the "No note"
                    // message.
                    case "remove" -> sender.sendMessage(args.length > 2 && ServerNotes.remove(List.of(args[2])) > 0
                            ? ChatColor.GREEN + "Removed." : ChatColor.RED + "No note " + (args.length > 2 ? args[2] : ""));
                    case "clear" -> {
                        if (args.length < 3) {
                            sender.sendMessage(ChatColor.RED + "/vayxobridge notes clear <player>");
                            return true;
                        }
                        // Removes every note whose id ServerNotes.idsOf returns for the named
                        // player and reports the count.
                        sender.sendMessage(ChatColor.GREEN + "Removed "
                                + ServerNotes.remove(ServerNotes.idsOf(args[2])) + " notes of " + args[2] + ".");
                    }
                    default -> { // list [ownername]
                        var all = ServerNotes.summary();
                        sender.sendMessage(ChatColor.AQUA + "" + ServerNotes.count() + " server notes"
                                + (ServerNotes.enabled(getConfig()) ? "" : ChatColor.GRAY
                                        + " (server-wide notes are off: notes.server-wide.enabled)"));
                        int shown = 0;
                        for (var e : all) {
                            JsonObject n = e.getAsJsonObject();
                            // With an owner name given, only that owner's notes are listed
                            // (case-insensitive).
                            if (args.length > 2 && !n.get("ownerName").getAsString().equalsIgnoreCase(args[2])) continue;
                            // Prints at most 15 matching notes; the count in the header still
                            // covers all notes.
                            if (shown++ >= 15) break;
                            sender.sendMessage(ChatColor.GRAY + " " + n.get("id").getAsString() + ChatColor.WHITE + " "
                                    + n.get("title").getAsString() + ChatColor.GRAY + " by "
                                    + n.get("ownerName").getAsString() + " at " + n.get("bw").getAsString()
                                    + " " + n.get("x") + " " + n.get("y") + " " + n.get("z"));
                        }
                    }
                }
            }
            case "zone" -> zoneCommand(sender, args);
            case "music" -> {
                if (args.length > 1 && args[1].equalsIgnoreCase("stop")) {
                    // Stop sends an empty sound string; targets are read from the third argument
                    // because "stop" takes the second.
                    targets(sender, args, 2).forEach(p -> SoundZones.manual(p, ""));
                } else if (args.length > 2) {
                    // The value sent is "sound|volume|true"; a bad volume becomes 0.8, for example
                    // "loud" gives "0.8".
                    String vol = args.length > 3 ? String.valueOf(parseDouble(args[3], 0.8)) : "0.8";
                    targets(sender, args, 1).forEach(p -> SoundZones.manual(p, args[2] + "|" + vol + "|true"));
                } else {
                    sender.sendMessage(ChatColor.RED + "/vayxobridge music <player|*> <sound> [volume]  |  /vayxobridge music stop [player|*]");
                }
            }
            case "mods" -> {
                sender.sendMessage(ChatColor.GRAY
                        + "Mod lists are written to plugins/VeloBridge/mod-logs/<date>.log and shown in /vayxobridge panel.");
            }
            default -> sender.sendMessage(ChatColor.RED + "Unknown - /vayxobridge help");
        }
        return true;
    }

    /** /vb cutscene record <id> | point | save | play <id> [player|*] | stop | list */
    private void cutsceneCommand(CommandSender sender, String[] args) {
        // No subcommand, or an unknown one, falls through to the list branch.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        var all = getConfig().getConfigurationSection("cutscenes");
        switch (sub) {
            case "record", "point", "save" -> {
                // Recording uses the sender's own position and view, so these three steps need an
                // in-game player.
                if (!(sender instanceof Player p)) { sender.sendMessage(ChatColor.RED + "Run this in-game."); return; }
                if (sub.equals("record")) {
                    // Ids are limited to 1 to 32 letters, digits, underscores or hyphens, the same
                    // rule the zone command uses.
                    if (args.length < 3 || !args[2].matches("[a-zA-Z0-9_-]{1,32}")) {
                        sender.sendMessage(ChatColor.RED + "/vayxobridge cutscene record <id>"); return;
                    }
                    Cutscenes.record(p, args[2]);
                    sender.sendMessage(ChatColor.AQUA + "Recording " + args[2] + ChatColor.GRAY
                            + " - go to each camera spot, look where the camera should look and run "
                            + ChatColor.WHITE + "/vb cutscene point" + ChatColor.GRAY
                            + ". Finish with " + ChatColor.WHITE + "/vb cutscene save");
                } else if (sub.equals("point")) {
                    int n = Cutscenes.point(p);
                    // A negative count from Cutscenes.point means the player has no recording
                    // started.
                    sender.sendMessage(n < 0 ? ChatColor.RED + "Start with /vb cutscene record <id>"
                            : ChatColor.GREEN + "Point " + n + " added.");
                } else {
                    // Null means fewer than two points; otherwise the config now holds the
                    // cutscene and is written to disk below.
                    String id = Cutscenes.save(p, getConfig());
                    if (id == null) { sender.sendMessage(ChatColor.RED + "A cutscene needs at least 2 points."); return; }
                    saveConfig();
                    sender.sendMessage(ChatColor.GREEN + "Saved cutscene " + id + ". Try it: /vb cutscene play " + id
                            + " - fine-tune it in /vb panel.");
                }
            }
            case "play" -> {
                if (args.length < 3) { sender.sendMessage(ChatColor.RED + "/vayxobridge cutscene play <id> [player|*]"); return; }
                // Stops at the first player for whom the id is unknown and reports it once; with
                // no targets it does nothing.
                for (Player p : targets(sender, args, 3))
                    if (!Cutscenes.play(p, all, args[2], serverName())) {
                        sender.sendMessage(ChatColor.RED + "No cutscene " + args[2]);
                        return;
                    }
            }
            case "stop" -> targets(sender, args, 2).forEach(Cutscenes::stop);
            default -> {
                // The map comes from Cutscenes.list and is shown as its toString; an empty map
                // gives the hint to record one.
                Map<String, Integer> l = Cutscenes.list(all);
                sender.sendMessage(ChatColor.AQUA + "Cutscenes: " + ChatColor.GRAY
                        + (l.isEmpty() ? "none yet - /vb cutscene record <id>" : l.toString()));
            }
        }
    }

    /** /vb zone pos1 | pos2 | create <id> <sound> [volume] - your selection is two corner blocks. */
    private void zoneCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(ChatColor.RED + "Run this in-game."); return; }
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        // Each player keeps a two-slot selection, slot 0 for pos1 and slot 1 for pos2, created
        // empty on first use.
        double[][] sel = SoundZones.SELECTION.computeIfAbsent(p.getUniqueId(), k -> new double[2][]);
        Location l = p.getLocation();
        switch (sub) {
            case "pos1", "pos2" -> {
                // Block coordinates are stored as doubles, so standing at 10.7, 64, -3.2 stores
                // 10.0, 64.0, -4.0.
                sel[sub.equals("pos1") ? 0 : 1] = new double[]{l.getBlockX(), l.getBlockY(), l.getBlockZ()};
                sender.sendMessage(ChatColor.GREEN + sub + " set to " + l.getBlockX() + " " + l.getBlockY()
                        + " " + l.getBlockZ());
            }
            case "create" -> {
                // Needs an id, a sound, both corners set and a valid id before writing anything.
                if (args.length < 4 || sel[0] == null || sel[1] == null || !args[2].matches("[a-zA-Z0-9_-]{1,32}")) {
                    sender.sendMessage(ChatColor.RED + "Set /vb zone pos1 and pos2 first, then /vb zone create <id> <sound> [volume]");
                    return;
                }
                // The zone is written straight into the live config and saved, so the sound-zones
                // timer picks it up on its next run.
                String base = "sound-zones." + args[2];
                getConfig().set(base + ".world", p.getWorld().getName());
                getConfig().set(base + ".from", List.of(sel[0][0], sel[0][1], sel[0][2]));
                getConfig().set(base + ".to", List.of(sel[1][0], sel[1][1], sel[1][2]));
                getConfig().set(base + ".sound", args[3]);
                getConfig().set(base + ".volume", args.length > 4 ? parseDouble(args[4], 0.8) : 0.8);
                getConfig().set(base + ".loop", true);
                getConfig().set(base + ".priority", 0);
                saveConfig();
                // The selection is cleared after a create, so the next zone needs both corners set
                // again.
                SoundZones.SELECTION.remove(p.getUniqueId());
                sender.sendMessage(ChatColor.GREEN + "Sound zone " + args[2] + " created.");
            }
            default -> sender.sendMessage(ChatColor.RED + "/vayxobridge zone pos1 | pos2 | create <id> <sound> [volume]");
        }
    }

    private List<Player> targets(CommandSender sender, String[] args, int index) {
        // With no name given, the sender targets themselves if they are a player; console gets an
        // empty list and no message.
        if (args.length <= index) return sender instanceof Player p ? List.of(p) : List.of();
        // "*" gives a copy of the online players, so the list does not depend on later joins or
        // quits.
        if (args[index].equals("*")) return new ArrayList<>(Bukkit.getOnlinePlayers());
        Player p = Bukkit.getPlayerExact(args[index]);
        // An unknown name reports the error and gives an empty list, so the calling command then
        // does nothing.
        if (p == null) sender.sendMessage(ChatColor.RED + "No player " + args[index]);
        return p == null ? List.of() : List.of(p);
    }

    private void notifyStaff(String message) {
        // Only players with velobridge.notify receive staff notices.
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.hasPermission("velobridge.notify")) p.sendMessage(message);
    }

    // ---- persistence ---------------------------------------------------------

    private String loadServerId() {
        // Id created once and reused on every later start.
        Path file = getDataFolder().toPath().resolve("server-id.txt");
        try {
            if (Files.exists(file)) return Files.readString(file, StandardCharsets.UTF_8).strip();
            String id = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            Files.writeString(file, id, StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            return UUID.randomUUID().toString();
        }
    }

    private void loadIds(String name, Set<UUID> into) {
        try {
            Path file = getDataFolder().toPath().resolve(name);
            // A missing file leaves the set empty; malformed lines are skipped, and a read error
            // is ignored.
            if (Files.exists(file))
                for (String l : Files.readAllLines(file))
                    try { into.add(UUID.fromString(l.strip())); } catch (IllegalArgumentException ignored) { }
        } catch (IOException ignored) { }
    }

    private void saveIds(String name, Set<UUID> ids) {
        try {
            Files.createDirectories(getDataFolder().toPath());
            // Overwrites the file with the current set, one UUID per line.
            Files.write(getDataFolder().toPath().resolve(name),
                    ids.stream().map(UUID::toString).toList());
        } catch (IOException ignored) { }
    }

    private void loadWelcomed() {
        Path file = getDataFolder().toPath().resolve("welcomed.txt");
        try {
            // Same parsing as loadIds, kept separately for the welcome-toast file.
            if (Files.exists(file)) Files.readAllLines(file)
                    .forEach(l -> { try { welcomed.add(UUID.fromString(l.strip())); } catch (IllegalArgumentException ignored) { } });
        } catch (IOException ignored) { }
    }

    private void saveWelcomed() {
        try {
            Files.createDirectories(getDataFolder().toPath());
            // Overwrites welcomed.txt with the current set, one UUID per line.
            Files.write(getDataFolder().toPath().resolve("welcomed.txt"),
                    welcomed.stream().map(UUID::toString).toList());
        } catch (IOException ignored) { }
    }

    // ---- helpers -------------------------------------------------------------

    private static Set<String> strings(JsonObject m, String key) {
        // Entries are read in array order and duplicates collapse; the result is an unmodifiable
        // copy, and a missing or non-array key gives an empty set.
        Set<String> out = new LinkedHashSet<>();
        if (m.has(key) && m.get(key).isJsonArray())
            for (var e : m.getAsJsonArray(key)) out.add(e.getAsString());
        return Set.copyOf(out);
    }

    private static String str(JsonObject m, String key, String fallback) {
        // A missing key or a value that is an object, array or JSON null gives the fallback.
        return m.has(key) && m.get(key).isJsonPrimitive() ? m.get(key).getAsString() : fallback;
    }

    private static String join(String[] args, int from) {
        // Joins the arguments from the given index with spaces; an index past the end gives "".
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static int parseInt(String s, int fallback) {
        // Returns the fallback for any text Integer.parseInt rejects, such as "" or "12a".
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static double parseDouble(String s, double fallback) {
        // Returns the fallback when Double.parseDouble rejects the text; note that the text "NaN"
        // parses to NaN and is not treated as a failure.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return fallback; }
    }
}
