/*
 * Runs a real prosody server for the XMPP tests, with a temporary directory holding everything it
 * writes. start makes the gmail.com certificate with openssl, writes the Lua config, refuses to
 * run if port 5222 is busy, launches prosody and waits until the port accepts connections.
 * register and roster fill the data directory through prosodyctl or by writing roster files
 * directly. They need the dir and config that start sets. stop ends the process, waits for the
 * port to close and deletes the directory.
 */
package com.x19.xlive.messenger.services.xmpp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's prosody for the XMPP tests: c2s on 127.0.0.1:5222 with the hosts vk.com,
 * odnoklassniki.ru and gmail.com, SASL PLAIN and legacy iq:auth, data in a temp dir. Only
 * gmail.com offers TLS, with a self-signed certificate made by openssl.
 */
public class Prosody {
	/**
	 * dir holds the key, certificate, config, logs and data_path. It is set only by start.
	 */
	File dir;
	File config;
	Process process;

	public static Prosody start() throws Exception {
		Prosody p = new Prosody();
		p.dir = Files.createTempDirectory("prosody").toFile();
		p.config = new File(p.dir, "prosody.cfg.lua");
		String d = p.dir.getAbsolutePath();
		Process cert = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
				"-subj", "/CN=gmail.com", "-keyout", d + "/gmail.key", "-out", d + "/gmail.crt")
				.redirectErrorStream(true).redirectOutput(new File(p.dir, "openssl.txt")).start();
		// The openssl process is given 20 s and must exit with 0, or start gives up before writing
		// any config.
		if (!cert.waitFor(20, TimeUnit.SECONDS) || cert.exitValue() != 0)
			throw new IOException("openssl made no certificate");
		// This block sets the global options, and each VirtualHost line starts a new section.
		// vk.com and odnoklassniki.ru disable tls, and only gmail.com gets the ssl key and
		// certificate.
		write(p.config, "pidfile = \"" + d + "/prosody.pid\"; data_path = \"" + d + "/data\"; run_as_root = true\n"
				+ "log = { info = \"" + d + "/prosody.log\" }\n"
				+ "interfaces = { \"127.0.0.1\" }; c2s_ports = { 5222 }; s2s_ports = {}\n"
				+ "c2s_require_encryption = false; allow_unencrypted_plain_auth = true\n"
				+ "authentication = \"internal_plain\"\n"
				+ "modules_enabled = { \"roster\"; \"tls\"; \"saslauth\"; \"legacyauth\"; \"disco\"; \"vcard_legacy\"; \"presence\"; \"message\"; \"iq\"; \"ping\"; \"offline\" }\n"
				+ "modules_disabled = { \"s2s\" }\n"
				+ "VirtualHost \"vk.com\"\nmodules_disabled = { \"tls\"; \"s2s\" }\n"
				+ "VirtualHost \"odnoklassniki.ru\"\nmodules_disabled = { \"tls\"; \"s2s\" }\n"
				+ "VirtualHost \"gmail.com\"\nssl = { key = \"" + d + "/gmail.key\"; certificate = \"" + d + "/gmail.crt\" }\n");
		// A server already listening on 5222 would make the later port check pass for the wrong
		// process.
		if (portOpen())
			throw new IOException("port 5222 is already taken");
		p.process = new ProcessBuilder("prosody", "--config", p.config.getPath())
				.redirectErrorStream(true).redirectOutput(new File(p.dir, "out.txt")).start();
		// Waits up to 10 s in 100 ms steps, and stops the process and deletes the directory if the
		// port never opens.
		for (int i = 0; i < 100 && !portOpen(); i++)
			Thread.sleep(100);
		if (!portOpen()) {
			p.stop();
			throw new IOException("prosody did not open port 5222");
		}
		return p;
	}

	static boolean portOpen() {
		try (Socket s = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/**
	 * prosodyctl gets 20 s and is killed if it takes longer. Its exit value is not checked, and
	 * its output goes to ctl.txt.
	 */
	public void register(String user, String host, String password) throws Exception {
		Process p = new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, host, password)
				.redirectErrorStream(true).redirectOutput(new File(dir, "ctl.txt")).start();
		if (!p.waitFor(20, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("prosodyctl register timed out");
		}
	}

	/**
	 * Writes a user's stored roster before the user logs in; items are
	 * "jid|name|group|subscription", an empty group leaves the item unfiled.
	 */
	public void roster(String user, String host, String... items) throws IOException {
		// The entry keyed false holds the roster version and the pending list, ahead of the items.
		StringBuilder lua = new StringBuilder("return {\n[false] = { version = 1; pending = {}; };\n");
		for (String item : items) {
			// The -1 limit keeps empty fields, so an empty group still gives four fields.
			String[] f = item.split("\\|", -1);
			lua.append("[\"").append(f[0]).append("\"] = { name = \"").append(f[1]).append("\"; subscription = \"")
					.append(f[3]).append("\"; groups = { ").append(f[2].isEmpty() ? "" : "[\"" + f[2] + "\"] = true; ").append("}; };\n");
		}
		// Dots in the host become %2e in the directory name under data_path, for example
		// data/gmail%2ecom/roster/<user>.dat.
		write(new File(dir, "data/" + host.replace(".", "%2e") + "/roster/" + user + ".dat"), lua.append("};\n").toString());
	}

	public void stop() throws InterruptedException {
		if (process != null) {
			// destroy is tried first, with 10 s to exit, before a forced kill that is given
			// another 5 s.
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
		// Waits up to 5 s for port 5222 to close, so a following start does not find it taken.
		for (int i = 0; i < 50 && portOpen(); i++)
			Thread.sleep(100);
		delete(dir);
	}

	/**
	 * Deletes the children before the directory itself. listFiles returns null for a plain file,
	 * which ends the recursion.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
