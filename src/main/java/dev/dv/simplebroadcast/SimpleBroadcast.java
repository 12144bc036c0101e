/*
 * Sends configured chat messages to every online player, and optionally to the console, on a
 * repeating timer, and adds a command to send, step through, inspect or reload them. On enable,
 * the plugin binds itself as executor and tab completer for the command, then calls loadSettings.
 * loadSettings cancels any running timer, rereads the settings, rebuilds the message list and
 * schedules a new timer. The timer and the "next" subcommand both go through broadcastNext, which
 * picks a message by mode and hands it to broadcastMessage for coloring and delivery. The message
 * list and the two cursor indexes are shared by reloads, the timer and commands.
 */
package dev.dv.simplebroadcast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SimpleBroadcast extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Selection strategy used by broadcastNext, parsed case-insensitively from settings.mode and
     * falling back to SEQUENTIAL.
     */
    private enum BroadcastMode {
        SEQUENTIAL,
        RANDOM
    }

    /**
     * Non-blank raw messages, still holding & color codes. The list is cleared and refilled in
     * place on each load, so the cursor indexes below always refer to it.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Null whenever no timer is running, which lets cancelBroadcastTask be called any number of
     * times.
     */
    private BukkitTask broadcastTask;

    private boolean broadcastsEnabled;
    private boolean consoleLog;
    private boolean usePrefix;
    private boolean avoidRandomRepeat;

    private long intervalSeconds;
    private BroadcastMode mode = BroadcastMode.SEQUENTIAL;
    private String prefix = "";

    /**
     * Next position to send in SEQUENTIAL mode. It survives reloads and is reset to 0 only when it
     * falls outside a shorter list.
     */
    private int sequentialIndex = 0;
    /**
     * Index of the last random pick, or -1 when nothing has been picked yet.
     */
    private int lastRandomIndex = -1;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        PluginCommand command = getCommand("simplebroadcast");
        // Without the command, the plugin disables itself and returns before registering anything
        // or scheduling the timer.
        if (command == null) {
            getLogger().severe("Command 'simplebroadcast' is missing from plugin.yml. Disabling SimpleBroadcast.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        command.setExecutor(this);
        command.setTabCompleter(this);

        // false means the configuration already loaded by getConfig is used, with no reread from
        // disk.
        loadSettings(false);

        getLogger().info("SimpleBroadcast v" + getDescription().getVersion()
                + " enabled with " + broadcasts.size() + " broadcast message(s).");
    }

    @Override
    public void onDisable() {
        cancelBroadcastTask();
    }

    private void loadSettings(boolean reloadFromDisk) {
        if (reloadFromDisk) {
            reloadConfig();
        }

        // Cancelling first means a reload never leaves two timers running, and a config that is
        // now disabled or empty stops the old one.
        cancelBroadcastTask();

        FileConfiguration config = getConfig();

        broadcastsEnabled = config.getBoolean("settings.enabled", true);
        consoleLog = config.getBoolean("settings.console-log", true);
        usePrefix = config.getBoolean("settings.use-prefix", true);
        avoidRandomRepeat = config.getBoolean("settings.random-avoid-repeat", true);

        prefix = color(config.getString("settings.prefix", "&8[&6Broadcast&8] &r"));

        intervalSeconds = config.getLong("settings.interval-seconds", 300);
        // Values below the floor are raised, so 5 becomes 10 seconds.
        if (intervalSeconds < 10) {
            getLogger().warning("settings.interval-seconds was below 10. Using 10 seconds to prevent accidental spam.");
            intervalSeconds = 10;
        }

        String modeName = config.getString("settings.mode", "SEQUENTIAL");
        try {
            // Input is trimmed and upper-cased, so " random " selects RANDOM; a missing value is
            // treated as SEQUENTIAL.
            mode = BroadcastMode.valueOf(modeName == null ? "SEQUENTIAL" : modeName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown settings.mode '" + modeName + "'. Using SEQUENTIAL.");
            mode = BroadcastMode.SEQUENTIAL;
        }

        broadcasts.clear();
        for (String message : config.getStringList("broadcasts")) {
            // Entries that are empty or only whitespace are dropped, so a line of spaces is never
            // broadcast.
            if (message != null && !message.trim().isEmpty()) {
                broadcasts.add(message);
            }
        }

        // If the list shrank, for example from 5 to 3 messages with the cursor at 4, the cursor
        // restarts at 0.
        if (sequentialIndex >= broadcasts.size()) {
            sequentialIndex = 0;
        }
        if (lastRandomIndex >= broadcasts.size()) {
            lastRandomIndex = -1;
        }

        scheduleBroadcastTask();
    }

    private void scheduleBroadcastTask() {
        if (!broadcastsEnabled) {
            getLogger().info("Automatic broadcasts are disabled in config.yml.");
            return;
        }

        if (broadcasts.isEmpty()) {
            getLogger().warning("No broadcasts are configured. Automatic broadcasting will not start.");
            return;
        }

        // At 20 ticks per second, 300 seconds is 6000 ticks. The same value serves as the first
        // delay and the period, so the first message comes one interval after start.
        long intervalTicks = intervalSeconds * 20L;
        broadcastTask = Bukkit.getScheduler().runTaskTimer(this, this::broadcastNext, intervalTicks, intervalTicks);
    }

    private void cancelBroadcastTask() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    private void broadcastNext() {
        // Returning early here keeps the modulo below from dividing by zero.
        if (broadcasts.isEmpty()) {
            return;
        }

        String message;
        if (mode == BroadcastMode.RANDOM) {
            message = broadcasts.get(chooseRandomIndex());
        } else {
            message = broadcasts.get(sequentialIndex);
            // The cursor wraps, so 3 messages go out as 0, 1, 2, 0.
            sequentialIndex = (sequentialIndex + 1) % broadcasts.size();
        }

        broadcastMessage(message);
    }

    private int chooseRandomIndex() {
        // A single message is returned directly because nextInt(1, 1) below would throw.
        if (broadcasts.size() == 1) {
            lastRandomIndex = 0;
            return 0;
        }

        int selectedIndex = ThreadLocalRandom.current().nextInt(broadcasts.size());

        // Shift by a non-zero offset so the same message is not picked twice in a row
        if (avoidRandomRepeat && selectedIndex == lastRandomIndex) {
            // The offset lies between 1 and size - 1, so the result always differs. For example,
            // with 4 messages, last index 2, a new pick of 2 and an offset of 3, (2 + 3) % 4 gives
            // 1.
            int offset = ThreadLocalRandom.current().nextInt(1, broadcasts.size());
            selectedIndex = (selectedIndex + offset) % broadcasts.size();
        }

        lastRandomIndex = selectedIndex;
        return selectedIndex;
    }

    private void broadcastMessage(String rawMessage) {
        // The prefix was colored once at load, while the message is colored on each send, so &
        // codes also work in manually typed text.
        String fullMessage = (usePrefix ? prefix : "") + color(rawMessage);

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(fullMessage);
        }

        if (consoleLog) {
            Bukkit.getConsoleSender().sendMessage(fullMessage);
        }
    }

    private String color(String message) {
        // A null message becomes an empty string rather than throwing.
        if (message == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    private String pluginMessage(String path, String fallback) {
        // The text is looked up under plugin-messages.<path> on every call, so a reload takes
        // effect at once; the fallback is used when the key is absent.
        return color(getConfig().getString("plugin-messages." + path, fallback));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Only the first word is lower-cased for matching, so "RELOAD" works. A message whose
        // first word equals a subcommand runs that subcommand instead of being broadcast.
        String subcommand = args[0].toLowerCase(Locale.ROOT);

        switch (subcommand) {
            case "reload":
                if (!sender.hasPermission("simplebroadcast.reload")) {
                    sender.sendMessage(pluginMessage("no-permission", "&cYou do not have permission to do that."));
                    return true;
                }

                // Rereads config.yml from disk and restarts the timer with the new interval and
                // list.
                loadSettings(true);
                sender.sendMessage(pluginMessage("reloaded", "&aSimpleBroadcast reloaded successfully."));
                return true;

            case "status":
                if (!sender.hasPermission("simplebroadcast.status")) {
                    sender.sendMessage(pluginMessage("no-permission", "&cYou do not have permission to do that."));
                    return true;
                }

                sender.sendMessage(color("&6SimpleBroadcast Status"));
                sender.sendMessage(color("&7Enabled: &f" + broadcastsEnabled));
                sender.sendMessage(color("&7Messages: &f" + broadcasts.size()));
                sender.sendMessage(color("&7Interval: &f" + intervalSeconds + "s"));
                sender.sendMessage(color("&7Mode: &f" + mode.name()));
                return true;

            case "next":
                if (!sender.hasPermission("simplebroadcast.next")) {
                    sender.sendMessage(pluginMessage("no-permission", "&cYou do not have permission to do that."));
                    return true;
                }

                if (broadcasts.isEmpty()) {
                    sender.sendMessage(pluginMessage("no-broadcasts", "&cThere are no broadcasts configured."));
                    return true;
                }

                // This advances the same cursors the timer uses, so the timer's next message is
                // the one after this.
                broadcastNext();
                sender.sendMessage(pluginMessage("next-sent", "&aSent the next configured broadcast."));
                return true;

            case "help":
                sendUsage(sender, label);
                return true;

            default:
                if (!sender.hasPermission("simplebroadcast.send")) {
                    sender.sendMessage(pluginMessage("no-permission", "&cYou do not have permission to do that."));
                    return true;
                }

                // All arguments, the first word included, are joined with spaces and sent as the
                // broadcast; args is non-empty here.
                broadcastMessage(String.join(" ", args));
                return true;
        }
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(color("&6SimpleBroadcast &7- commands"));

        // Each line is shown only for a permission the sender holds, while the header is always
        // sent.
        if (sender.hasPermission("simplebroadcast.send")) {
            sender.sendMessage(color("&e/" + label + " <message> &7- send a broadcast"));
        }
        if (sender.hasPermission("simplebroadcast.next")) {
            sender.sendMessage(color("&e/" + label + " next &7- send the next configured broadcast"));
        }
        if (sender.hasPermission("simplebroadcast.status")) {
            sender.sendMessage(color("&e/" + label + " status &7- show plugin status"));
        }
        if (sender.hasPermission("simplebroadcast.reload")) {
            sender.sendMessage(color("&e/" + label + " reload &7- reload config.yml"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed; words of a free-text message get no suggestions.
        if (args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();

        addIfPermitted(sender, suggestions, input, "next", "simplebroadcast.next");
        addIfPermitted(sender, suggestions, input, "status", "simplebroadcast.status");
        addIfPermitted(sender, suggestions, input, "reload", "simplebroadcast.reload");

        // "help" is offered without a permission check, matching onCommand, where help needs none.
        if ("help".startsWith(input)) {
            suggestions.add("help");
        }

        return suggestions;
    }

    private void addIfPermitted(CommandSender sender, List<String> suggestions, String input, String subcommand, String permission) {
        // Matching is by prefix against the lower-cased input, so "re" suggests reload.
        if (sender.hasPermission(permission) && subcommand.startsWith(input)) {
            suggestions.add(subcommand);
        }
    }
}
