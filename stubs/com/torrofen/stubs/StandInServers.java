/*
 * Stand-ins for the servers that the app calls and that can't be had here: the crash report server
 * (http://ueh.reports.example/errors/report.ashx). stubs/hosts, given to the JVM, points its host name at 127.0.0.1.
 */
package com.torrofen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class StandInServers {
	
	/** Where the report server keeps each report it takes. */
	public static final File REPORTS = new File("target/reports");
	
	private static HttpServer http;
	
	private StandInServers() {}
	
	/** Starts the stand-ins on this machine, once. */
	public static synchronized void start() throws IOException {
		if (http != null) return;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/errors/report.ashx", StandInServers::report);
		http.start();
	}
	
	// takes UEH's form (project_id, data), keeps the decoded report as a file and answers 200
	private static void report(HttpExchange exchange) throws IOException {
		Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		REPORTS.mkdirs();
		File file = new File(REPORTS, "report-" + System.nanoTime() + ".txt");
		Files.write(file.toPath(), ("project_id=" + form.get("project_id") + "\n" + form.get("data") + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("report server: a report from project " + form.get("project_id") + ", kept as " + file);
		exchange.sendResponseHeaders(200, -1);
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
