/*
 * Serves the asset WAVs as one endless looped live stream, the asset files themselves, and a
 * status line on /7.html whose title follows the time since start. Unlike a SHOUTcast server,
 * which relays audio a source sends it, this one plays only local files, and only to clients on
 * 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the radio (SHOUTcast) server that the audio screens' remote entries point at, which
 * can't be had here. Run it from the project's root: java stubs/RadioServer.java [port] (default
 * 8000, bound to 127.0.0.1). It serves
 * - /audio/FILE: the files of src/main/assets/audio/ (the WAVs and playlist.m3u), 404 for others;
 * - /stream: a live stream that does not end: one WAV header, then the asset WAVs' audio one after
 *   another in a loop, sent chunked as it plays; every listener joins at the moment playing now;
 * - /7.html: the stream's status page, as the app's ShoutcastInfo reads it: listeners now, stream
 *   up (1), peak listeners, MAX_LISTENERS, listeners' distinct addresses, bitrate in kbps and the
 *   title of the track playing now (its #EXTINF title in playlist.m3u, else its file name).
 * The WAVs are taken to share one format: the stream's header is the first one's.
 */
public class RadioServer {
	static final Path AUDIO = Paths.get("src", "main", "assets", "audio");
	static final int MAX_LISTENERS = 32;

	static final List<String> titles = new ArrayList<>();
	/** Where each track's audio starts in pcm. */
	static final List<Integer> starts = new ArrayList<>();
	static byte[] header;
	static byte[] pcm;
	static int byteRate;
	static int blockAlign;
	static final long startMillis = System.nanoTime() / 1000000;
	/** The address of each client connected to /stream now. */
	static final List<InetAddress> listeners = new ArrayList<>();
	static int peakListeners;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		Map<String, String> m3uTitles = readM3uTitles(AUDIO.resolve("playlist.m3u"));
		List<Path> wavs;
		try (Stream<Path> files = Files.list(AUDIO)) {
			wavs = files.filter(file -> file.toString().endsWith(".wav")).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		for (Path wav : wavs) {
			String name = wav.getFileName().toString();
			addTrack(Files.readAllBytes(wav), m3uTitles.getOrDefault(name, name), audio);
		}
		pcm = audio.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/audio/", RadioServer::audio);
		server.createContext("/stream", RadioServer::stream);
		server.createContext("/7.html", RadioServer::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("RadioServer on http://127.0.0.1:" + port + "/ streaming " + titles);
	}

	/** The #EXTINF title of each entry of the M3U list, by the entry's uri. */
	static Map<String, String> readM3uTitles(Path m3u) throws IOException {
		Map<String, String> m3uTitles = new HashMap<>();
		String title = null;
		try (BufferedReader in = Files.newBufferedReader(m3u, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
					title = line.substring(line.indexOf(',') + 1).trim();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					if (title != null)
						m3uTitles.put(line, title);
					title = null;
				}
			}
		}
		return m3uTitles;
	}

	/** Adds a WAV's audio to the stream; the first WAV's header, sizes left open, is the stream's. */
	static void addTrack(byte[] wav, String title, ByteArrayOutputStream audio) {
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		for (int at = 12; at + 8 <= wav.length; ) {
			String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
			int size = buffer.getInt(at + 4);
			if (id.equals("data")) {
				if (header == null) {
					header = Arrays.copyOf(wav, at + 8);
					ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(at + 4, -1);
				}
				titles.add(title);
				starts.add(audio.size());
				audio.write(wav, at + 8, Math.min(size, wav.length - at - 8));
				return;
			}
			if (id.equals("fmt ") && byteRate == 0) {
				byteRate = buffer.getInt(at + 12) * buffer.getShort(at + 10) * buffer.getShort(at + 22) / 8;
				blockAlign = buffer.getShort(at + 20);
			}
			at += 8 + size + (size & 1);
		}
	}

	/** How many bytes of audio the stream has played since the server started, whole samples. */
	static long playedBytes() {
		long bytes = (System.nanoTime() / 1000000 - startMillis) * byteRate / 1000;
		return bytes - bytes % blockAlign;
	}

	static String titleNow() {
		long at = playedBytes() % pcm.length;
		int track = 0;
		while (track + 1 < starts.size() && starts.get(track + 1) <= at)
			track++;
		return titles.get(track);
	}

	static void audio(HttpExchange exchange) throws IOException {
		Path file = AUDIO.resolve(exchange.getRequestURI().getPath().substring("/audio/".length())).normalize();
		if (!AUDIO.equals(file.getParent()) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (listeners) {
			if (listeners.size() >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			// Sends no icy headers or in-stream title metadata, unlike SHOUTcast; the title
			// reaches clients only through /7.html.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header);
			long sent = playedBytes();
			while (true) {
				long played = playedBytes();
				while (sent < played) {
					int from = (int)(sent % pcm.length);
					int count = (int)Math.min(played - sent, pcm.length - from);
					out.write(pcm, from, count);
					sent += count;
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (listeners) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	static void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (listeners) {
			line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ new HashSet<>(listeners).size() + "," + byteRate * 8 / 1000 + "," + titleNow();
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
