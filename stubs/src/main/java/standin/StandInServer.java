/*
 * Loads the plug-in class named by plugin.yml on the class path and enables it with a data folder
 * under the given root. Typed lines are played as op, join, xp, die, quit or "as" actions, and any
 * other line is sent as a console command. Events go to every registered EventHandler method whose
 * parameter type accepts them. All output, including log records from the "Minecraft" logger, goes
 * to one print stream with colour codes removed.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server, not the real host: it loads the plug-in that plugin.yml on the
 * class path names and plays the server's part from lines typed on standard input (see the
 * README).
 */
public class StandInServer implements Server, PluginManager {
    private final PrintStream out;
    /** plugin.yml as read. */
    private final Map<String, Object> description;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;
    private JavaPlugin plugin;
    /** Every player who has joined, by name: they keep their experience across quit and join. */
    private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
    private final List<Player> online = new ArrayList<Player>();
    private final Set<String> operators = new HashSet<String>();
    /** Pairs of a listener and one of its EventHandler methods. */
    private final List<Object[]> handlers = new ArrayList<Object[]>();
    /** Holds every permission and is not a Player. */
    private final CommandSender console = new CommandSender() {
	public void sendMessage(final String message) {
	    print(message);
	}

	public boolean hasPermission(final String node) {
	    return true;
	}
    };

    public static void main(final String[] args) throws Exception {
	new StandInServer(System.out).run(new InputStreamReader(System.in),
		new File("."));
    }

    @SuppressWarnings("unchecked")
    public StandInServer(final PrintStream out) {
	this.out = out;
	description = new Yaml().load(getClass().getClassLoader()
		.getResourceAsStream("plugin.yml"));
	commands = (Map<String, Map<String, Object>>) description.get("commands");
	permissions = (Map<String, Map<String, Object>>) description
		.get("permissions");
    }

    /**
     * Enables the plug-in with its data folder under folder, plays the lines of input until "stop"
     * or the end, then disables it.
     */
    public void run(final Reader input, final File folder) throws Exception {
	// The server's console shows what plug-ins log.
	final Logger log = Logger.getLogger("Minecraft");
	final Handler toConsole = new Handler() {
	    public void publish(final LogRecord record) {
		print(record.getLevel() + ": " + record.getMessage());
	    }

	    public void flush() {
	    }

	    public void close() {
	    }
	};
	log.setUseParentHandlers(false);
	log.addHandler(toConsole);
	try {
	    final String name = (String) description.get("name");
	    plugin = (JavaPlugin) Class.forName((String) description.get("main"))
		    .getDeclaredConstructor().newInstance();
	    plugin.init(this, new PluginDescriptionFile(name,
		    String.valueOf(description.get("version"))), new File(folder,
		    "plugins" + File.separator + name));
	    plugin.onEnable();
	    final BufferedReader lines = new BufferedReader(input);
	    String line;
	    while ((line = lines.readLine()) != null
		    && !(line = line.trim()).equals("stop")) {
		if (!line.isEmpty()) {
		    try {
			play(line.split("\\s+"));
		    } catch (final RuntimeException e) {
			// A real server reports a failing line and goes on.
			print("Error: " + e);
		    }
		}
	    }
	    plugin.onDisable();
	} finally {
	    log.removeHandler(toConsole);
	}
    }

    private void play(final String[] words) {
	final String verb = words[0];
	final StandInPlayer player = words.length > 1 ? (StandInPlayer) getPlayer(words[1])
		: null;
	if (verb.equals("op") && words.length == 2) {
	    operators.add(words[1]);
	} else if (verb.equals("join") && words.length == 2) {
	    if (player == null) {
		if (!players.containsKey(words[1])) {
		    players.put(words[1], new StandInPlayer(words[1]));
		}
		final StandInPlayer joined = players.get(words[1]);
		online.add(joined);
		fire(new PlayerJoinEvent(joined));
	    }
	} else if (verb.matches("xp|die|quit|as") && words.length > 1
		&& player == null) {
	    print(words[1] + " is not online");
	} else if (verb.equals("xp") && words.length == 3) {
	    fire(new PlayerExpChangeEvent(player));
	    player.giveExp(Integer.parseInt(words[2]));
	} else if (verb.equals("die") && words.length == 2) {
	    fire(new PlayerDeathEvent(player));
	    player.level = 0;
	    player.total = 0;
	} else if (verb.equals("quit") && words.length == 2) {
	    fire(new PlayerQuitEvent(player));
	    online.remove(player);
	} else if (verb.equals("as") && words.length > 2) {
	    command(player, Arrays.copyOfRange(words, 2, words.length));
	} else {
	    command(console, words);
	}
    }

    private void command(final CommandSender sender, final String[] words) {
	for (final Map.Entry<String, Map<String, Object>> entry : commands
		.entrySet()) {
	    if (entry.getKey().equalsIgnoreCase(words[0])) {
		final Command command = new Command(entry.getKey(),
			(String) entry.getValue().get("permission"));
		if (!plugin.onCommand(sender, command, words[0],
			Arrays.copyOfRange(words, 1, words.length))) {
		    sender.sendMessage(String.valueOf(
			    entry.getValue().get("usage")).replace(
			    "<command>", words[0]));
		}
		return;
	    }
	}
	sender.sendMessage("Unknown command");
    }

    private void fire(final Object event) {
	for (final Object[] handler : handlers) {
	    final Method method = (Method) handler[1];
	    if (method.getParameterTypes()[0].isInstance(event)) {
		try {
		    method.invoke(handler[0], event);
		} catch (final IllegalAccessException e) {
		    throw new IllegalStateException(e);
		} catch (final InvocationTargetException e) {
		    throw new IllegalStateException(e.getCause());
		}
	    }
	}
    }

    /** Colour codes are stripped, as on a plain console. */
    private void print(final String message) {
	out.println(message.replaceAll("\u00a7.", ""));
    }

    public PluginManager getPluginManager() {
	return this;
    }

    public Player[] getOnlinePlayers() {
	return online.toArray(new Player[online.size()]);
    }

    public Player getPlayer(final String name) {
	for (final Player player : online) {
	    if (player.getName().equalsIgnoreCase(name)) {
		return player;
	    }
	}
	return null;
    }

    public void registerEvents(final Listener listener, final Plugin owner) {
	for (final Method method : listener.getClass().getMethods()) {
	    if (method.isAnnotationPresent(EventHandler.class)) {
		handlers.add(new Object[] { listener, method });
	    }
	}
    }

    private class StandInPlayer implements Player {
	private final String name;
	private int level;
	private int total;

	StandInPlayer(final String name) {
	    this.name = name;
	}

	/** The level follows the total by the game's curve. */
	void giveExp(final int amount) {
	    total += amount;
	    level = 0;
	    int left = total;
	    while (left >= pointsToPass(level)) {
		left -= pointsToPass(level);
		level++;
	    }
	}

	private int pointsToPass(final int from) {
	    if (from < 16) {
		return 2 * from + 7;
	    }
	    return from < 31 ? 5 * from - 38 : 9 * from - 158;
	}

	public String getName() {
	    return name;
	}

	public int getLevel() {
	    return level;
	}

	public int getTotalExperience() {
	    return total;
	}

	public void sendMessage(final String message) {
	    print("[" + name + "] " + message);
	}

	/**
	 * Follows the node's default in plugin.yml. A node it does not list is for operators only.
	 */
	public boolean hasPermission(final String node) {
	    final Map<String, Object> info = permissions.get(node);
	    final String given = info == null ? "op" : String.valueOf(info
		    .get("default"));
	    final boolean op = operators.contains(name);
	    return given.equals("true") || given.equals("op") && op
		    || given.equals("not op") && !op;
	}
    }
}
