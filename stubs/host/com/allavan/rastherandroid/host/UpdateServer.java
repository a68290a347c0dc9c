package com.allavan.rastherandroid.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the update server that SettingsActivity downloads from
 * (http://download.example/?RastherPc/...): a file server on this machine's loopback, port 8080.
 * A request for ?RastherPc/<path> gets <folder>/<path>. The folder holds config.dat (its first
 * character numbers the update folder n) and n/ with the files handed out: a file in n/ goes to
 * the app's files directory (or the database folder), one in n/<dir>/ to the app's getDir(<dir>).
 * The tests reach it as the JVM's HTTP proxy (http.proxyHost/http.proxyPort, pom.xml), so each
 * request carries the code's full URL.
 */
public class UpdateServer {

	/** The paths asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private HttpServer server;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getQuery().replaceFirst("^RastherPc/", "");
			requests.add(path);
			File file = new File(folder, path);
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Writes n/UpdateRastherAndroid14_<platform>.xml, dated date, naming every file under n/ with
	 * the MD5 of its bytes.
	 */
	public void publish(String platform, String date) throws Exception {
		File dir = new File(folder, new String(Files.readAllBytes(new File(folder, "config.dat").toPath())).substring(0, 1));
		String name = "UpdateRastherAndroid14_" + platform + ".xml";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Update>\n\t<uDate>")
				.append(date).append("</uDate>\n\t<Files>\n");
		List<File> files = new ArrayList<File>();
		list(dir, files);
		for (File file : files) {
			if (file.getName().equals(name))
				continue;
			xml.append("\t\t<File>\n\t\t\t<FileName>").append(file.getName()).append("</FileName>\n");
			if (!file.getParentFile().equals(dir))
				xml.append("\t\t\t<Directory>").append(dir.toPath().relativize(file.getParentFile().toPath()))
						.append("</Directory>\n");
			xml.append("\t\t\t<MD5>").append(md5(file)).append("</MD5>\n\t\t</File>\n");
		}
		FileWriter out = new FileWriter(new File(dir, name));
		out.write(xml.append("\t</Files>\n</Update>\n").toString());
		out.close();
	}

	private static void list(File dir, List<File> files) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory())
				list(file, files);
			else
				files.add(file);
		}
	}

	private static String md5(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
