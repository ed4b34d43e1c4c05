/*
 * Replacement for the card data server, which cannot be had here. It serves
 * stubs/test/server/remote_tarots.xml, card data newer than the packaged one, at the data URL's path
 * and port on this machine, through the JDK's own HTTP server.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class DataServer
{
	private DataServer()
	{
	}
	
	/*Serves the card data at url, until stop(0) is called on the returned server.*/
	public static HttpServer start(URL url) throws IOException
	{
		final byte[] data = Files.readAllBytes(Paths.get("stubs", "test", "server", "remote_tarots.xml"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.createContext(url.getPath(), exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(data);
			}
		});
		server.start();
		return server;
	}
}
