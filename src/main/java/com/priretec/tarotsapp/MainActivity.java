/*
 * Starts a download of the card data from the data_url string resource, then opens CardActivity.
 * When that URL cannot be built, onCreate calls loadXMLData itself. loadXMLData compares the
 * version of the downloaded file with that of the packaged R.raw.engel data. It names the
 * downloaded file to CardActivity only when that file is strictly newer, and then finishes this
 * screen.
 */
package com.priretec.tarotsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.priretec.tarotsapp.xml.XMLDataManager;
import com.priretec.tarotsapp.xml.XMLDownloadManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity
{
	private static final String TAG = "MainActivity";
	private static final String REMOTE_XML_FILE = "remote_tarots.xml";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			new XMLDownloadManager(this).execute(new URL(getString(R.string.data_url)));
		}catch(MalformedURLException e)
		{
			Log.e(TAG, "The data URL was bad.", e);
			loadXMLData();
		}
	}
	
	/**
	 * Opens the cards on the downloaded data when it is newer than the packaged data.
	 */
	public void loadXMLData()
	{
		double remoteVersion = new XMLDataManager(new File(getFilesDir(), REMOTE_XML_FILE)).getDocumentVersion();
		double localVersion = new XMLDataManager(getResources().openRawResource(R.raw.engel)).getDocumentVersion();
		Log.d(TAG, "Remote XML version " + remoteVersion + ", packaged XML version " + localVersion);
		
		Intent intent = new Intent(this, CardActivity.class);
		// Strictly greater, so equal versions keep the packaged data. For example, remote 2.0
		// against a lower packaged version picks the downloaded file. A file that is missing or
		// unreadable reports -1, so it never wins.
		if(remoteVersion > localVersion)
		{
			// With no extra, CardActivity reads the packaged data; the tests check for a null
			// extra in that case.
			intent.putExtra(CardActivity.XML_FILE_KEY, REMOTE_XML_FILE);
		}
		startActivity(intent);
		// Finishing takes this screen off the back stack, so Back from the cards does not return
		// here.
		finish();
	}
}
