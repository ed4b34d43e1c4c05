/*
 * Tests the launcher's choice of card data. StartApp.launch runs MainActivity until it starts
 * CardActivity and returns that screen. A local HTTP server on the data URL's port either serves
 * newer data or fails in a chosen way, and the tests read which file, if any, was handed to
 * CardActivity. The last test calls XMLDataManager directly on truncated or missing input.
 */
package com.priretec.tarotsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priretec.tarotsapp.xml.XMLDataManager;
import com.sun.net.httpserver.HttpServer;

import host.StartApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void launcherDownloadsNewerDataAndOpensTheCardsOnIt() throws Exception
	{
		HttpServer server = StartApp.startDataServer();
		try
		{
			CardActivity cards = StartApp.launch();
			// The downloaded file is chosen, so its version 2.0 must be above the packaged
			// version.
			assertEquals("remote_tarots.xml", cards.getIntent().getStringExtra(CardActivity.XML_FILE_KEY));
			assertEquals(2.0, new XMLDataManager(cards.getFileStreamPath("remote_tarots.xml")).getDocumentVersion(), 0.0);
		}finally
		{
			server.stop(0);
		}
	}
	
	@Test
	public void failedDownloadLeavesThePackagedDataInUse() throws Exception
	{
		// No server is listening, so the download fails and CardActivity gets no file name.
		CardActivity cards = StartApp.launch();
		assertNull(cards.getIntent().getStringExtra(CardActivity.XML_FILE_KEY));
	}
	
	@Test
	public void failedRefreshKeepsTheDataDownloadedBefore() throws Exception
	{
		HttpServer server = StartApp.startDataServer();
		StartApp.launch();
		server.stop(0);
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.data_url));
		// Covers two failures on each pass: a 500 status with a partial body, and a 200 status
		// whose body ends when the handler throws.
		for(final boolean dropped : new boolean[] {false, true})
		{
			// The previous server was stopped, so the same port can be bound again.
			server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
			server.createContext(url.getPath(), exchange ->
			{
				exchange.sendResponseHeaders(dropped ? 200 : 500, 0);
				OutputStream body = exchange.getResponseBody();
				// The unclosed XML would read as version -1 if it replaced the saved file, and the
				// packaged data would then be chosen.
				body.write("<engel_app><versione>3</versione>".getBytes(StandardCharsets.UTF_8));
				body.flush();
				if(dropped)
				{
					throw new IOException("connection dropped");
				}
				body.close();
			});
			server.start();
			try
			{
				// The version 2.0 file saved by the first launch must survive both failed
				// refreshes and still be picked.
				assertEquals("remote_tarots.xml", StartApp.launch().getIntent().getStringExtra(CardActivity.XML_FILE_KEY));
			}finally
			{
				server.stop(0);
			}
		}
	}
	
	@Test
	public void unreadableDataHasNoVersionAndNoCards()
	{
		XMLDataManager broken = new XMLDataManager(new ByteArrayInputStream("<engel_app><versione>3".getBytes(StandardCharsets.UTF_8)));
		// Truncated XML gives version -1 and no card IDs; a missing file likewise gives no card
		// IDs.
		assertEquals(-1.0, broken.getDocumentVersion(), 0.0);
		assertTrue(broken.getCardIDs().isEmpty());
		assertTrue(new XMLDataManager(new File("missing.xml")).getCardIDs().isEmpty());
	}
}
