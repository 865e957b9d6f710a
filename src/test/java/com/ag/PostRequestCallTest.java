/*
 * Drives PostRequestCall.splitInputData against an in-process HTTP server on a free local port,
 * which logs each request's method and body and echoes them back with the status held in a field.
 * Each test writes items to a temporary input file, separated by "|" or newlines, and runs the
 * splitter. It then checks the requests in arrival order and the text of the success_ and failure_
 * files in the output folder. One test instead runs ReplicationServiceMain in a child JVM from a
 * generated properties file. JUnit makes a new instance per test, so status, url and received
 * start fresh each time.
 */
package com.ag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PostRequestCallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String url;
	private int status = 200;
	private final List<String> received = new ArrayList<String>();
	private File input;
	private String outputPath;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
		input = folder.newFile("input.txt");
		outputPath = folder.newFolder("output").getPath() + File.separator;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The request is logged before the reply is sent, so received keeps the order in which items
	 * arrived, and the reply uses whatever status the test set beforehand.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange), StandardCharsets.UTF_8);
		received.add(exchange.getRequestMethod() + " " + body);
		byte[] bytes = answerTo(exchange.getRequestMethod(), body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// The loop stops at the end of the body, where read returns -1, and also on a zero-length
		// read.
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	/**
	 * Builds the expected echo: for PUT and "a" it gives "PUT a", a line break, "kept a", a line
	 * break. Tests rebuild it to compare with the saved files.
	 */
	private static String answerTo(String method, String body) {
		String n = System.lineSeparator();
		return method + " " + body + n + "kept " + body + n;
	}

	private void send(String lines, String requestType, int waitTime, int maxLimit) throws Exception {
		Files.write(input.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		new PostRequestCall().splitInputData(url, requestType, input.getPath(), outputPath, waitTime, maxLimit);
	}

	/** The saved files of one kind, in the order of their names, as one text. */
	private String saved(String kind) throws IOException {
		// Names are sorted so the files join in name order, and only those starting with kind plus
		// "_" count; if none match, the result is "".
		String[] names = new File(outputPath).list();
		Arrays.sort(names);
		StringBuilder text = new StringBuilder();
		for (String name : names)
			if (name.startsWith(kind + "_"))
				text.append(new String(Files.readAllBytes(new File(outputPath, name).toPath()), StandardCharsets.UTF_8));
		return text.toString();
	}

	@Test
	public void startSendsEveryItemOfTheConfiguredInputAndExitsWithZero() throws Exception {
		Files.write(input.toPath(), "a|b\nc".getBytes(StandardCharsets.UTF_8));
		File config = folder.newFile("config.properties");
		String settings = "prd.url=" + url + "\nrequest.type=POST\ntime.wait=0\nmax.limit=10\n"
				+ "input.filepath=" + folder.getRoot().getPath() + File.separator + "\ninput.filename=input.txt\n"
				+ "output.filepath=" + outputPath + "\n";
		// Backslashes are doubled because the properties format reads a backslash as an escape,
		// which would spoil Windows paths.
		Files.write(config.toPath(), settings.replace("\\", "\\\\").getBytes(StandardCharsets.UTF_8));
		// The child JVM runs with the current java binary and classpath, and its combined output
		// goes to run.log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dconfig.file=" + config.getPath(), "-cp", System.getProperty("java.class.path"), "com.ag.ReplicationServiceMain")
				.redirectErrorStream(true).redirectOutput(folder.newFile("run.log")).start();
		assertEquals(0, process.waitFor());
		assertEquals(Arrays.asList("POST a", "POST b", "POST c"), received);
	}

	@Test
	public void itemsGoInOrderWithTheMethodAndEverySuccessAnswerIsSavedWhole() throws Exception {
		// Expecting a, b, c from "a | b|c" shows that spaces around items must be dropped.
		send("a | b|c\nd", "PUT", 0, 10);
		assertEquals(Arrays.asList("PUT a", "PUT b", "PUT c", "PUT d"), received);
		assertEquals(answerTo("PUT", "a") + answerTo("PUT", "b") + answerTo("PUT", "c") + answerTo("PUT", "d"), saved("success"));
		assertEquals("", saved("failure"));
	}

	@Test
	public void anErrorAnswerIsSavedInAFailureFile() throws Exception {
		status = 400;
		send("e", "POST", 0, 10);
		assertEquals(answerTo("POST", "e"), saved("failure"));
		assertEquals("", saved("success"));
	}

	@Test
	public void waitsBeforeEveryMaxLimitThItem() throws Exception {
		long start = System.currentTimeMillis();
		send("a|b|c", "POST", 300, 1);
		// With maxLimit 1, a 300 ms wait and three items, 900 ms or more means a wait came before
		// each of the three.
		assertTrue(System.currentTimeMillis() - start >= 900);
	}

	@Test
	public void aFailedRequestIsPrintedAndTheNextItemsAreStillSent() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, so every request
		// fails to connect.
		ServerSocket closed = new ServerSocket(0);
		url = "http://localhost:" + closed.getLocalPort() + "/";
		closed.close();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			send("a|b|c", "POST", 0, 10);
		} finally {
			System.setErr(err);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
		// the number of matches, one per item here.
		assertEquals(3, printed.toString().split("ConnectException", -1).length - 1);
	}
}
