/*
 * Loads the plug-in compiled into target/classes on a StandInServer and checks its commands, timer
 * and config handling by the messages each sender collects. Each test calls start first, which may
 * write config.yml before loading, because load enables the plug-in at once. Commands go through
 * run, which empties the sender's list first, so the returned list holds only that command's
 * replies. The other sender's list keeps growing for the whole test, which is why some assertions
 * index past earlier messages. Timer tests advance time with tick, at 20 ticks a second.
 */
package dev.dv.simplebroadcast;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInServer.Sender;

class SimpleBroadcastTest {

    /**
     * Turns the prefix off so broadcasts arrive verbatim, and sets a 10-second interval, which the
     * timer test expects as 200 ticks; tests append a broadcasts line to it.
     */
    private static final String PLAIN = "settings: {use-prefix: false, interval-seconds: 10}\n";

    /**
     * JUnit gives each test a new empty folder as the plug-in's data folder, so no config.yml
     * carries over between tests.
     */
    @TempDir
    File folder;
    StandInServer server;
    Sender console;
    Sender alice;

    /**
     * With a null config nothing is written, so the plug-in has to create config.yml itself, as
     * the first test checks.
     */
    JavaPlugin start(String config) throws Exception {
        if (config != null) {
            write(config);
        }
        server = new StandInServer("Alice");
        console = server.console;
        alice = server.players.get("Alice");
        // Reads plugin.yml and the main class from the compiled classes folder, so the main code
        // must be built before these tests run.
        return server.load(new File("target/classes"), folder);
    }

    void write(String config) throws IOException {
        Files.writeString(new File(folder, "config.yml").toPath(), config);
    }

    /**
     * The returned list is the sender's live list, not a copy, so anything sent to that sender
     * later also shows up in it.
     */
    List<String> run(Sender sender, String line) {
        sender.received.clear();
        server.dispatch(sender, line);
        return sender.received;
    }

    @Test
    void enableSavesDefaultConfigAndAnswersUnderBothLabels() throws Exception {
        start(null);
        assertTrue(new File(folder, "config.yml").isFile());
        // Index 2 is the messages line, so the default config.yml is expected to hold three
        // broadcasts.
        assertEquals("§7Messages: §f3", run(console, "simplebroadcast status").get(2));
        assertEquals(5, run(console, "sb status").size());
    }

    @Test
    void timerBroadcastsOncePerIntervalAlsoAfterReload() throws Exception {
        start(PLAIN + "broadcasts: [one, two]");
        // At 10 seconds the first broadcast falls due on tick 200, so after 199 ticks nothing has
        // been sent.
        server.tick(199);
        assertEquals(List.of(), alice.received);
        server.tick(1);
        assertEquals(List.of("one"), alice.received);
        assertEquals(List.of("one"), console.received);
        // After reload, 400 ticks must give exactly two more broadcasts, continuing with two and
        // wrapping to one, so only one timer may be running.
        run(console, "sb reload");
        server.tick(400);
        assertEquals(List.of("one", "two", "one"), alice.received);
    }

    @Test
    void sendAddsPrefixAndColoursForEveryoneUnlessTurnedOff() throws Exception {
        start(null);
        run(console, "sb hello &cworld");
        assertEquals(List.of("§8[§6Broadcast§8] §rhello §cworld"), alice.received);
        assertEquals(alice.received, console.received);
        // console-log false is expected to keep broadcasts off the console, so the reply list of
        // the next send stays empty.
        write("settings: {use-prefix: false, console-log: false}");
        run(console, "sb reload");
        assertEquals(List.of(), run(console, "sb hi"));
        // Index 1 because alice's list still holds the first, prefixed message; run cleared only
        // the console's list.
        assertEquals("hi", alice.received.get(1));
    }

    @Test
    void nextSendsInOrderAndWraps() throws Exception {
        start(PLAIN + "broadcasts: [one, two]");
        // console-log is not set here, and the console still receives the broadcast before the
        // confirmation.
        assertEquals(List.of("one", "§aSent the next configured broadcast."), run(console, "sb next"));
        run(console, "sb next");
        run(console, "sb next");
        assertEquals(List.of("one", "two", "one"), alice.received);
    }

    @Test
    void statusShowsConfiguredValues() throws Exception {
        start("settings: {enabled: false, interval-seconds: 60, mode: RANDOM}\nbroadcasts: [one, two]");
        assertEquals(List.of("§6SimpleBroadcast Status", "§7Enabled: §ffalse", "§7Messages: §f2", "§7Interval: §f60s",
                "§7Mode: §fRANDOM"), run(console, "sb status"));
    }

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        start(PLAIN + "broadcasts: [one]");
        write(PLAIN + "broadcasts: [two]\nplugin-messages: {reloaded: Done}");
        // plugin-messages.reloaded replaces the reply, and the next send must come from the new
        // list.
        assertEquals(List.of("Done"), run(console, "sb reload"));
        run(console, "sb next");
        assertEquals(List.of("two"), alice.received);
    }

    @Test
    void helpAndBareCommandListWhatTheSenderMayUse() throws Exception {
        start(null);
        assertEquals(5, run(console, "sb help").size());
        // With only the next permission, a reply of two lines, header plus next, shows that lines
        // for other subcommands are left out.
        alice.permissions.add("simplebroadcast.next");
        assertEquals("§e/sb next §7- send the next configured broadcast", run(alice, "sb").get(1));
        assertEquals(2, alice.received.size());
    }

    @Test
    void tabCompletesPermittedSubcommandsAndAlwaysHelp() throws Exception {
        start(null);
        // A trailing Tab asks for completions; splitting "sb " leaves one empty argument, so every
        // permitted name is offered, in this order.
        assertEquals(List.of("next", "status", "reload", "help"), server.dispatch(console, "sb \t"));
        // Matching ignores case: RE gives reload.
        assertEquals(List.of("reload"), server.dispatch(console, "sb RE\t"));
        assertEquals(List.of("help"), server.dispatch(alice, "sb \t"));
        // No completions are offered past the first argument.
        assertEquals(List.of(), server.dispatch(console, "sb next \t"));
    }

    @Test
    void disableStopsTheTimer() throws Exception {
        JavaPlugin plugin = start(PLAIN + "broadcasts: [one]");
        // StandInServer.disablePlugin only calls onDisable, so this passes only if the plug-in
        // cancels its own timer.
        server.disablePlugin(plugin);
        server.tick(400);
        assertEquals(List.of(), alice.received);
    }

    @Test
    void lowIntervalAndModeAreNormalised() throws Exception {
        start("settings: {interval-seconds: 3, mode: sideways}");
        // subList(3, 5) takes the interval and mode lines: 3 seconds is raised to 10, and an
        // unknown mode falls back to SEQUENTIAL.
        assertEquals(List.of("§7Interval: §f10s", "§7Mode: §fSEQUENTIAL"), run(console, "sb status").subList(3, 5));
        // Mode is matched regardless of case: random gives RANDOM.
        write("settings: {mode: random}");
        run(console, "sb reload");
        assertEquals("§7Mode: §fRANDOM", run(console, "sb status").get(4));
    }

    @Test
    void blankBroadcastsAreSkippedAndShrunkListStartsOver() throws Exception {
        // The empty and whitespace-only entries are skipped, so the second next sends b.
        start(PLAIN + "broadcasts: [a, '', '  ', b, c]");
        run(console, "sb next");
        run(console, "sb next");
        write(PLAIN + "broadcasts: [x, y]");
        run(console, "sb reload");
        // The test expects the shrunk list to start over at x rather than continue.
        run(console, "sb next");
        assertEquals(List.of("a", "b", "x"), alice.received);
    }

    @Test
    void randomNeverRepeatsAndWorksWithOneMessage() throws Exception {
        start("settings: {use-prefix: false, mode: RANDOM}\nbroadcasts: [a, b]");
        run(console, "sb next");
        // 41 sends in all, each differing from the one before, so with two messages they must
        // alternate.
        for (int i = 0; i < 40; i++) {
            run(console, "sb next");
            assertNotEquals(alice.received.get(i), alice.received.get(i + 1));
        }
        write("settings: {use-prefix: false, mode: RANDOM}\nbroadcasts: [a]");
        run(console, "sb reload");
        run(console, "sb next");
        // Index 41 is the 42nd send; with one message random mode must still send it, though it
        // repeats the last.
        assertEquals("a", alice.received.get(41));
    }

    @Test
    void eachSubcommandNeedsItsPermissionAndNextNeedsBroadcasts() throws Exception {
        start("broadcasts: []\nplugin-messages: {no-permission: Nope, no-broadcasts: None}");
        for (String line : List.of("sb reload", "sb status", "sb next", "sb hello")) {
            // alice holds no permissions, so each subcommand and plain sending answers Nope.
            assertEquals(List.of("Nope"), run(alice, line));
        }
        // No refused command broadcast anything, since the console's list was never cleared and
        // stays empty.
        assertEquals(List.of(), console.received);
        // The console holds every permission, so next gets past the permission check to the
        // empty-list reply.
        assertEquals(List.of("None"), run(console, "sb next"));
    }
}
