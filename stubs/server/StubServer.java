/*
 * Stand-in for the app's servers (www.server.example and updates.example), which can't be had here:
 * a small HTTP server on 127.0.0.1 port 80. stubs/hosts points both names at it (-Djdk.net.hosts.file).
 * data_cron and data_cron.pact send the database in bestand (stubs/data.json) on one line, its last byte
 * vertraging ms after the rest; versie.pact sends its "versie";
 * addmailadres/... and addfeedback/... are recorded in ontvangen. Run on its own: its main.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	/** The registrations and feedback received, each as its decoded path. */
	public static final List<String> ontvangen = new CopyOnWriteArrayList<>();

	/** The file whose database is served. */
	public static volatile String bestand = "stubs/data.json";

	/** Milliseconds between the database and its last byte, as over a slow connection. */
	public static volatile long vertraging = 0;

	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stub server on 127.0.0.1:80");
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", StubServer::handle);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String pad = exchange.getRequestURI().getRawPath();
		String data = new String(Files.readAllBytes(Paths.get(bestand)), StandardCharsets.ISO_8859_1).trim();
		int status = 200;
		String antwoord;
		boolean database = pad.equals("/data_cron") || pad.equals("/data_cron.pact");
		if (database) {
			antwoord = data + "\n\n";
		} else if (pad.equals("/versie.pact")) {
			Matcher versie = Pattern.compile("\"versie\":\"?(\\d+)").matcher(data);
			antwoord = versie.find() ? versie.group(1) : "";
		} else if (pad.startsWith("/addmailadres/") || pad.startsWith("/addfeedback/")) {
			String ontvangst = URLDecoder.decode(pad, "UTF-8");
			ontvangen.add(ontvangst);
			System.out.println("ontvangen: " + ontvangst);
			antwoord = "ok";
		} else {
			status = 404;
			antwoord = "niet gevonden";
		}
		byte[] body = antwoord.getBytes(StandardCharsets.ISO_8859_1);
		int eerst = database ? body.length - 1 : body.length;
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream uit = exchange.getResponseBody()) {
			uit.write(body, 0, eerst);
			uit.flush();
			Thread.sleep(database ? vertraging : 0);
			uit.write(body, eerst, body.length - eerst);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
