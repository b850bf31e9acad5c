/*
 * Stand-ins for the servers that the app calls and that can't be had here: the crash report server
 * (http://ueh.reports.example/errors/report.ashx) and the activation server (http://www.activation.example/device-activation.aspx)
 * on 127.0.0.1:80, and the licensing status service (https://papi.snappcloud.com/20110411/licensing/status) on 127.0.0.1:443,
 * with the self-signed certificate in stubs/status.p12. stubs/hosts, given to the JVM, points these host names at 127.0.0.1.
 * Neither licence server grants a licence: the activation server always refuses, the status service answers Trial.
 */
package com.torrofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
	
	/** Where the report server keeps each report it takes. */
	public static final File REPORTS = new File("target/reports");
	
	/** The query of each request to the activation server and the status service, in order. */
	public static final BlockingQueue<String> QUERIES = new LinkedBlockingQueue<>();
	
	private static final char[] PASSWORD = "stand-in".toCharArray();
	
	private static HttpServer http;
	
	private StandInServers() {}
	
	/** Starts the stand-ins on this machine, once. */
	public static synchronized void start() throws Exception {
		if (http != null) return;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/errors/report.ashx", StandInServers::report);
		http.createContext("/device-activation.aspx", StandInServers::activation);
		http.start();
		
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/status.p12"), PASSWORD), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/20110411/licensing/status", StandInServers::status);
		https.start();
	}
	
	// takes UEH's form (project_id, data), keeps the decoded report as a file and answers 200
	private static void report(HttpExchange exchange) throws IOException {
		Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		REPORTS.mkdirs();
		File file = new File(REPORTS, "report-" + System.nanoTime() + ".txt");
		Files.write(file.toPath(), ("project_id=" + form.get("project_id") + "\n" + form.get("data") + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("report server: a report from project " + form.get("project_id") + ", kept as " + file);
		reply(exchange, 200, "");
	}
	
	// reads the pid and the device, and refuses
	private static void activation(HttpExchange exchange) throws IOException {
		keepQuery(exchange, "activation server");
		reply(exchange, 400, "");
	}
	
	// reads the product and the device, and answers that the licence is a trial
	private static void status(HttpExchange exchange) throws IOException {
		keepQuery(exchange, "status service");
		reply(exchange, 200, "<StatusResponse xmlns:a=\"http://status.stand-in/licensing\"><Status>OK</Status>"
				+ "<Result><a:licenseStatus>Trial</a:licenseStatus></Result></StatusResponse>");
	}
	
	private static void keepQuery(HttpExchange exchange, String server) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println(server + ": " + decode(query));
		QUERIES.add(query);
	}
	
	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
	
	private static Map<String, String> decode(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String field : encoded.split("&")) {
			int equals = field.indexOf('=');
			fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
		}
		return fields;
	}
	
}
