/*
 * The start: Robolectric stands in for the device that hosts the app. It runs the data server
 * replacement (unless -DdataServer=off), starts the manifest's launcher activity, runs the main
 * looper until the card screen is up and its intro has played, and saves a picture of that screen
 * as target/card-screen.png. Run it with: mvn test -Dtest=StartApp
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priretec.tarotsapp.CardActivity;
import com.priretec.tarotsapp.R;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.DataServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		HttpServer server = "off".equals(System.getProperty("dataServer")) ? null : startDataServer();
		try
		{
			CardActivity cards = launch();
			idle(Duration.ofSeconds(10));
			View screen = cards.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream("target/card-screen.png"))
			{
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			String file = cards.getIntent().getStringExtra(CardActivity.XML_FILE_KEY);
			System.out.println("Card screen opened on " + (file == null ? "the packaged card data" : "the downloaded " + file)
					+ "; its picture is target/card-screen.png");
		}finally
		{
			if(server != null)
			{
				server.stop(0);
			}
		}
	}
	
	/*Serves the newer card data at the app's data URL.*/
	public static HttpServer startDataServer() throws Exception
	{
		return DataServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.data_url)));
	}
	
	/*Starts the launcher activity and returns the card screen that it opens.*/
	public static CardActivity launch() throws Exception
	{
		setUpHost();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// The download runs on a real thread: run the main looper in real time until it hands on.
		Intent next = null;
		for(int i = 0; i < 200 && next == null; i++)
		{
			Thread.sleep(50);
			idle(Duration.ofMillis(50));
			next = shadowOf(main).getNextStartedActivity();
		}
		return Robolectric.buildActivity(CardActivity.class, next).setup().get();
	}
	
	/*The device's part: frames come only as the clock runs, and the music has an hour's media info.*/
	public static void setUpHost()
	{
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}
	
	/*Runs the main looper's clock forward a frame at a time, as a device's display does.*/
	public static void idle(Duration duration)
	{
		for(long millis = 0; millis < duration.toMillis(); millis += 16)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}
}
