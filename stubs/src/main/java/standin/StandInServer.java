// Stand-in for a Minecraft server, not the real one: it loads a plug-in from its plugin.yml, runs
// its timers at 20 ticks a second and console commands, both on one main thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements BukkitScheduler {

    /** Prints and keeps what it is sent; the console (no name) holds every permission. */
    public static class Sender implements Player {

        public final List<String> permissions = new ArrayList<>();
        public final List<String> received = new ArrayList<>();
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println(name == null ? message : name + ": " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return name == null || permissions.contains(permission);
        }
    }

    private static final class Task implements BukkitTask {

        Runnable runnable;
        long due;
        long period;
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public final Sender console;
    public final Map<String, Sender> players = new HashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public StandInServer(String... playerNames) {
        console = new Sender(null);
        for (String name : playerNames) {
            players.put(name, new Sender(name));
        }
        Bukkit.setServer(this);
    }

    /** Enables the plug-in in a jar or classes folder as its plugin.yml says. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File pluginFile, File dataFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        Map<String, Map<String, List<String>>> declared = (Map<String, Map<String, List<String>>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((name, details) -> {
            PluginCommand command = new PluginCommand();
            commands.put(name, command);
            details.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias, command));
        });
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                dataFolder == null ? new File("plugins", name) : dataFolder);
        plugin.onEnable();
        return plugin;
    }

    /** Runs a command line as the sender, or returns its completions when the line ends in a Tab. */
    public List<String> dispatch(CommandSender sender, String line) {
        String[] words = line.replace("\t", "").split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Bukkit lowercases the label before lookup; here the label must match as registered.
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (line.endsWith("\t")) {
            return command.tabComplete(sender, words[0], args);
        } else {
            command.execute(sender, words[0], args);
        }
        return List.of();
    }

    /** Runs the timers that fall due in the next ticks. */
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.cancelled && task.due <= currentTick) {
                    task.due += task.period;
                    task.runnable.run();
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        // The plugin argument is ignored here, while Bukkit rejects tasks from a disabled plug-in
        // and ties each task to its plug-in.
        Task task = new Task();
        task.runnable = runnable;
        task.due = currentTick + delay;
        task.period = period;
        tasks.add(task);
        return task;
    }

    public void disablePlugin(JavaPlugin plugin) {
        // Bukkit's disablePlugin also cancels the plug-in's tasks and unregisters it; this stub
        // only calls onDisable, so timers stop only if the plug-in cancels them.
        plugin.onDisable();
    }

    public StandInServer getPluginManager() {
        return this;
    }

    /** Arguments: the plug-in's jar, then the players. "Alice: sb next" runs as Alice, other lines as the console. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Arrays.copyOfRange(args, 1, args.length));
        JavaPlugin plugin = server.load(new File(args[0]), null);
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        mainThread.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            String[] parts = line.split(": ", 2);
            Sender player = parts.length == 2 ? server.players.get(parts[0]) : null;
            Sender sender = player == null ? server.console : player;
            String command = player == null ? line : parts[1];
            mainThread.execute(() -> {
                List<String> completions = server.dispatch(sender, command);
                if (command.endsWith("\t")) {
                    System.out.println("Tab completions: " + completions);
                }
            });
        }
        mainThread.submit(() -> server.disablePlugin(plugin)).get();
        mainThread.shutdown();
    }
}
