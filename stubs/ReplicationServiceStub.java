/*
 * Stand-in for the replication web service that prd.url names, which is not available here.
 * It keeps the record that each request's body carries and answers 200 with the method, the
 * record and how many records it holds now; an empty body is answered 400.
 * Start it with: java stubs/ReplicationServiceStub.java [port]   (default port 8080)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplicationServiceStub {

	private static final List<String> records = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ReplicationServiceStub::handle);
		server.start();
		System.out.println("Replication service stand-in listening on http://localhost:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status;
		String answer;
		if (record.isEmpty()) {
			status = 400;
			answer = "Rejected: the request body holds no record\n";
		} else {
			int held;
			synchronized (records) {
				records.add(record);
				held = records.size();
			}
			status = 200;
			answer = "method: " + exchange.getRequestMethod() + "\nrecord: " + record + "\nrecords held: " + held + "\n";
		}
		System.out.println(exchange.getRequestMethod() + " " + status + " " + record);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
