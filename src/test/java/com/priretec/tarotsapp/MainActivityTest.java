package com.priretec.tarotsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priretec.tarotsapp.xml.XMLDataManager;
import com.sun.net.httpserver.HttpServer;

import host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		CardActivity cards = StartApp.launch();
		assertNull(cards.getIntent().getStringExtra(CardActivity.XML_FILE_KEY));
	}
}
