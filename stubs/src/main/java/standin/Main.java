// Stand-in server (stubs/): its start. Run it in a folder holding plugins/; every console line from standard input
// runs on the main thread between ticks (20 a second). End of input stops the server. With --folia it starts as Folia.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandinServer server = new StandinServer(new File("."), Arrays.asList(args).contains("--folia"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.isBlank()) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        server.loadPlugins();
        server.enablePlugins();
        reader.start();
        System.out.println("Stand-in server ready - join <name>, send <name> <json>, as <name> <command>, stop");
        while (server.running()) {
            long start = System.currentTimeMillis();
            for (String l; server.running() && (l = lines.poll()) != null; ) server.run(l);
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }
}
