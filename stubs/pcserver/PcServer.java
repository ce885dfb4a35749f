// Stand-in for the PC server program that the phone app drives, which can't be had here. Written
// from the app's client code: it answers the WiFi handshake, prints what it would do on the PC for
// each pointer, key and player command (it moves no real pointer and drives no real player), lists
// real folders for the media explorer and streams real files to the phone's player. JDK only; not
// part of the app.
//
// Run: java stubs/pcserver/PcServer.java [--name NAME] [--password PASSWORD] FOLDER...
// A line typed on its console is sent to the connected phones as one message ("k" asks for the
// phone's keyboard).
package pcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PcServer {
	public static final int PORT = 4579;
	/** The phone's audio buffer: one "a" chunk never runs past its end. */
	static final int PHONE_BUFFER = 8192;

	final String name;
	final String password;
	final List<File> favourites;
	final Consumer<String> log;
	final List<Phone> phones = new CopyOnWriteArrayList<>();
	private ServerSocket listener;

	/**
	 * @param password null when none is asked
	 * @param log receives one readable line for each thing the server does
	 */
	public PcServer(String name, String password, List<File> favourites, Consumer<String> log) {
		this.name = name;
		this.password = password;
		this.favourites = favourites;
		this.log = log;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String name = "PC", password = null;
		List<File> folders = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--name")) name = args[++i];
			else if (args[i].equals("--password")) password = args[++i];
			else folders.add(new File(args[i]));
		}
		PcServer server = new PcServer(name, password, folders, System.out::println);
		server.listen(PORT);
		System.out.println("Listening on port " + PORT + " as " + name);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; )
			server.broadcast(line);
		Thread.currentThread().join(); // no console: serve until stopped
	}

	/** Accepts connections on every local address, each served on its own thread. */
	public void listen(int port) throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(port));
		Thread accepter = new Thread(() -> {
			try {
				while (true) {
					Socket s = listener.accept();
					s.setTcpNoDelay(true);
					daemon(() -> {
						try {
							serve(s.getInputStream(), s.getOutputStream(), true);
						} catch (IOException e) {
						} finally {
							try { s.close(); } catch (IOException e) {}
						}
					});
				}
			} catch (IOException closed) {
			}
		});
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Stops the server: no new connections, and the connected phones are dropped. */
	public void close() throws IOException {
		if (listener != null)
			listener.close();
		for (Phone phone : phones)
			phone.out.close();
	}

	/** Sends one message to every connected phone. */
	public void broadcast(String msg) throws IOException {
		for (Phone phone : phones)
			phone.send(msg);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Serves one phone until it logs out or closes the connection. WiFi starts with the handshake;
	 * Bluetooth (handshake false) has none.
	 */
	public void serve(InputStream in, OutputStream out, boolean handshake) throws IOException {
		BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_16LE));
		Phone phone = new Phone(out);
		try {
			if (handshake && !handshake(lines, phone))
				return;
			phones.add(phone);
			for (String line; (line = lines.readLine()) != null; ) {
				if (line.equals("d")) {
					log.accept("phone logged out");
					return;
				}
				phone.handle(line);
			}
			log.accept("phone closed the connection");
		} finally {
			phones.remove(phone);
			phone.streamer = null;
		}
	}

	private boolean handshake(BufferedReader lines, Phone phone) throws IOException {
		for (String line; (line = lines.readLine()) != null; ) {
			if (line.equals("ping")) {
				phone.raw(("\u0006" + name).getBytes(StandardCharsets.UTF_16LE));
				phone.raw(new byte[] {4});
			} else if (line.equals("Connect")) {
				if (password != null) {
					phone.raw(new byte[] {5});
					if (!password.equals(lines.readLine())) {
						log.accept("wrong password, connection refused");
						return false;
					}
				}
				phone.raw(new byte[] {6});
				log.accept("phone connected");
				return true;
			}
		}
		return false;
	}

	static boolean isAudio(File f) {
		return f.isFile() && f.getName().toLowerCase().endsWith(".mp3");
	}

	/** One connected phone: its explorer folder, its phone player and its output. */
	class Phone {
		private final OutputStream out;
		private File folder; // null at the favourites
		private File playing;
		private String playOption = "once";
		private boolean hold;
		volatile Thread streamer;

		Phone(OutputStream out) {
			this.out = out;
		}

		synchronized void raw(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		/** A message the phone reads: its length in 3 digit chars, then the text, all UTF-16LE. */
		synchronized void send(String msg) throws IOException {
			raw((String.format("%03d", msg.length()) + msg).getBytes(StandardCharsets.UTF_16LE));
		}

		void handle(String line) throws IOException {
			if (line.matches("m[-\\d]{6}"))
				log.accept("move " + Integer.parseInt(line.substring(1, 4)) + " " + Integer.parseInt(line.substring(4, 7)));
			else if (line.matches("w\\d{6}"))
				log.accept("wand at " + Integer.parseInt(line.substring(1, 4)) + "," + Integer.parseInt(line.substring(4, 7)));
			else if (line.matches("[lr][du]"))
				log.accept((line.charAt(0) == 'l' ? "left" : "right") + " button " + (line.charAt(1) == 'd' ? "down" : "up"));
			else if (line.equals("s+") || line.equals("s-"))
				log.accept("scroll " + (line.equals("s+") ? "up" : "down"));
			else if (line.startsWith("kc") && line.length() == 3)
				log.accept("type " + line.charAt(2));
			else if (line.startsWith("ki"))
				log.accept("key " + line.substring(2));
			else if (line.equals("q"))
				log.accept("magnifier");
			else if (line.matches("p[dwi](p|b|n|v[+-]|vm)"))
				pcPlayer(line);
			else if (line.startsWith("f"))
				explorer(line);
			else
				log.accept("unknown command " + line);
		}

		private void pcPlayer(String line) {
			String player = line.charAt(1) == 'd' ? "Default" : line.charAt(1) == 'w' ? "WMP" : "iTunes";
			String what;
			switch (line.substring(2)) {
				case "p": what = "play/pause"; break;
				case "b": what = "previous"; break;
				case "n": what = "next"; break;
				case "v+": what = "volume up"; break;
				case "v-": what = "volume down"; break;
				default: what = "mute";
			}
			log.accept(player + ": " + what);
		}

		private void explorer(String line) throws IOException {
			if (line.equals("fr")) {
				listing();
			} else if (line.startsWith("fv")) {
				String wanted = line.substring(2).replaceAll("/$", "");
				for (File fav : favourites)
					if (fav.getName().equals(wanted))
						folder = fav;
				log.accept("open favourite " + wanted);
				listing();
			} else if (line.startsWith("fd")) {
				folder = new File(folder, line.substring(2).replaceAll("/$", ""));
				log.accept("open folder " + folder.getName());
				listing();
			} else if (line.equals("fu")) {
				folder = folder == null || favourites.contains(folder) ? null : folder.getParentFile();
				log.accept("up to " + (folder == null ? "favourites" : folder.getName()));
				listing();
			} else if (line.matches("ff[dwi].+")) {
				String player = line.charAt(2) == 'd' ? "Default" : line.charAt(2) == 'w' ? "WMP" : "iTunes";
				log.accept(player + ": play " + line.substring(3));
				send("p" + line.substring(3));
			} else if (line.startsWith("ffap")) {
				stream(new File(folder, line.substring(4)));
			} else if (line.equals("ffan") || line.equals("ffab")) {
				if (playing != null)
					stream(neighbour(line.equals("ffan") ? 1 : -1));
			} else if (line.matches("ffa[oasr]")) {
				playOption = line.endsWith("o") ? "once" : line.endsWith("a") ? "all" : line.endsWith("s") ? "shuffle" : "repeat";
				log.accept("play option " + playOption);
			} else if (line.equals("fan")) {
				setHold(true);
			} else if (line.equals("fay")) {
				setHold(false);
			} else if (line.equals("ffk")) {
				log.accept("phone could not prepare a part, sending on");
			} else {
				log.accept("unknown command " + line);
			}
		}

		/** The current folder's entries, or the favourites, framed as the phone reads a listing. */
		private void listing() throws IOException {
			List<String> names = new ArrayList<>();
			if (folder == null) {
				send("fv");
				for (File fav : favourites)
					names.add(fav.getName() + "/");
			} else {
				File[] entries = folder.listFiles();
				for (File f : entries == null ? new File[0] : entries)
					names.add(f.getName() + (f.isDirectory() ? "/" : ""));
			}
			send("fq" + names.size());
			for (String n : names)
				send("ff" + n);
			send("f\u0004");
		}

		/** The audio file next to (step 1) or before (step -1) the one playing, by the play option. */
		private File neighbour(int step) {
			File[] songs = playing.getParentFile().listFiles(PcServer::isAudio);
			Arrays.sort(songs);
			if (playOption.equals("repeat") || songs.length == 0)
				return playing;
			if (playOption.equals("shuffle"))
				return songs[new Random().nextInt(songs.length)];
			int at = Arrays.asList(songs).indexOf(playing);
			return songs[Math.floorMod(at + step, songs.length)];
		}

		private synchronized void setHold(boolean on) {
			log.accept(on ? "phone asks to hold the stream" : "phone is ready for more");
			hold = on;
			notifyAll();
		}

		private synchronized void waitWhileHeld() throws InterruptedException {
			while (hold)
				wait();
		}

		/** Streams a file to the phone's player on its own thread, holding while the phone asks. */
		private void stream(File song) {
			playing = song;
			log.accept("stream " + song.getName() + " to the phone");
			Thread t = new Thread(() -> {
				try (InputStream in = new FileInputStream(song)) {
					send("p" + song.getName());
					send("a-1");
					byte[] buf = new byte[PHONE_BUFFER];
					int filled = 0;
					int n;
					while (streamer == Thread.currentThread() && (n = in.read(buf, 0, PHONE_BUFFER - filled)) > 0) {
						waitWhileHeld();
						synchronized (this) {
							send("a" + n);
							out.write(buf, 0, n);
							out.flush();
						}
						filled = (filled + n) % PHONE_BUFFER;
					}
					if (streamer == Thread.currentThread()) {
						send("a-2");
						log.accept("sent " + song.getName());
					}
				} catch (IOException | InterruptedException e) {
					log.accept("stream of " + song.getName() + " stopped: " + e);
				}
			});
			t.setDaemon(true);
			streamer = t;
			t.start();
		}
	}
}
