/*
 * Host glue, not part of the app: the Robolectric runner for the app's runs. Before any of the app's
 * classes load, it points the app's service addresses (system properties, see the README) at the
 * stand-in server (stubs/server) on a free loopback port; Host starts that server for each run.
 */
package com.torvevia.host;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		configure();
	}

	private static synchronized void configure() {
		if (System.getProperty("stub.port") != null) {
			return;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String base = "http://127.0.0.1:" + port;
		System.setProperty("stub.port", Integer.toString(port));
		System.setProperty("torvevia.api.url", base + "/Mobile/Functions.ashx");
		System.setProperty("torvevia.upc.url", base + "/v1.php");
		System.setProperty("torvevia.image.url", base + "/GetImage.ashx");
		System.setProperty("torvevia.announce.url", base + "/how-it-works");
		System.setProperty("torvevia.places.url", base + "/places");
		Runtime.getRuntime().addShutdownHook(new Thread(Host::stopServer));
	}
}
