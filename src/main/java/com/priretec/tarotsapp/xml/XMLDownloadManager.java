/*
 * Downloads each given URL on a background thread into a private app file, then, on the main
 * thread, asks the activity to reload its XML. Each response is streamed in 1 KB chunks into
 * remote_tarots.xml.part and renamed to remote_tarots.xml only after the streams close, so an
 * interrupted download leaves the previous remote_tarots.xml in place. Every URL writes to the
 * same names, so the last successful one is what remains. Failures are logged per URL and the loop
 * moves on.
 */
package com.priretec.tarotsapp.xml;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.priretec.tarotsapp.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class XMLDownloadManager extends AsyncTask<URL, Void, Void>
{
    private MainActivity activity; //needed to get a File
    /**
     * Set in the constructor, so the logged time also covers any wait before execute is called.
     */
    private long startTime;
    private static final String TAG = "XMLDownloader";

    public XMLDownloadManager(MainActivity activity)
    {
        this.activity = activity;
        startTime = System.nanoTime();
    }

    @Override
    protected Void doInBackground(URL... urls)
    {
        for(URL url : urls)
        {
            try
            {
                Log.d(TAG, "Downloading file.............................");
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.connect();

                //the saved copy is replaced only once the whole file has arrived
                try(InputStream inputStream = urlConnection.getInputStream();
                    FileOutputStream fileOutput = activity.openFileOutput("remote_tarots.xml.part",
                        Context.MODE_PRIVATE))
                {
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies chunks until read signals end of stream with -1.
                    while( (bufferLength = inputStream.read(buffer)) > 0 )
                    {
                        fileOutput.write(buffer,0, bufferLength);
                        downloadedSize += bufferLength;
                    }
                    Log.d(TAG, "Remote XML file downloaded");
                }finally
                {
                    urlConnection.disconnect();
                }
                // Reached only when the copy and the stream closes finished without an
                // IOException.
                activity.getFileStreamPath("remote_tarots.xml.part").renameTo(
                        activity.getFileStreamPath("remote_tarots.xml"));
            }catch(MalformedURLException e)
            {
                e.printStackTrace();
                Log.e(TAG, "The URL was bad.");
            } catch (IOException e)
            {
                Log.e(TAG, "I/O Exception when trying to read the XML remotely.");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When done downloading the XML, let the main thread know
     * @param nothing unused
     */
    @Override
    public void onPostExecute(Void nothing)
    {
        final float NANOS_PER_MILLI = 1000000;
        long endTime = System.nanoTime();
        // Example: a 250,000,000 ns difference divided by 1,000,000 gives 250.0 ms.
        float timeElapsed = (endTime-startTime) / NANOS_PER_MILLI;
        Log.d(TAG, "Fetching XML took "+timeElapsed+" ms");

        Log.d(TAG, "Reloading XML.");
        // Runs on the main thread after doInBackground, whether or not any download succeeded.
        activity.loadXMLData();
    }

}
