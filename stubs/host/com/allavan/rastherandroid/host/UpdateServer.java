package com.allavan.rastherandroid.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the update server that SettingsActivity downloads from
 * (https://download.example/?RastherPc/...): a file server on this machine's loopback, port 8080.
 * A request for ?RastherPc/<path> gets <folder>/<path>. The folder holds config.dat (its first
 * character numbers the update folder n) and n/ with the files handed out: a file in n/ goes to
 * the app's files directory (or the database folder), one in n/<dir>/ to the app's getDir(<dir>).
 * The tests reach it as the JVM's HTTPS proxy (https.proxyHost/https.proxyPort, pom.xml): each
 * connection opens with CONNECT, then TLS with a certificate for download.example that the JDK's
 * keytool makes at start and that this JVM's HTTPS trusts, then one GET.
 */
public class UpdateServer {

	private static final String PASSWORD = "update";

	/** The paths asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private ServerSocket server;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public void start() throws Exception {
		final SSLContext tls = tls();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("UpdateServer") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket proxied = server.accept()) {
						serve(proxied, tls);
					} catch (Exception e) {
						// Closed by stop(), or a connection cut short.
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket proxied, SSLContext tls) throws Exception {
		InputStream in = proxied.getInputStream();
		while (!line(in).isEmpty())
			; // CONNECT download.example:443 and its headers
		proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
		Socket tunnel = tls.getSocketFactory().createSocket(proxied, null, true);
		in = tunnel.getInputStream();
		String get = line(in);
		while (!line(in).isEmpty())
			;
		String path = new URI(get.split(" ")[1]).getQuery().replaceFirst("^RastherPc/", "");
		requests.add(path);
		File file = new File(folder, path);
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		OutputStream out = tunnel.getOutputStream();
		out.write(((file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(body);
		out.flush();
		tunnel.close();
	}

	/** One header line, without its CR LF. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				throw new IOException("closed");
			if (b != '\r')
				line.write(b);
		}
		return line.toString("US-ASCII");
	}

	/** The key and certificate for download.example (keytool), served and trusted through the JDK's TLS. */
	private static SSLContext tls() throws Exception {
		File store = File.createTempFile("update", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "update", "-keyalg", "RSA", "-dname", "CN=download.example", "-ext",
				"SAN=dns:download.example", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("update", keys.getCertificate("update"));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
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
