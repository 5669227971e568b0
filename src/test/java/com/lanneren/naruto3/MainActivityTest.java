/*
 * Robolectric tests that launch MainActivity against a local HTTP server serving a fixed upgrade
 * file, then check the parsed values, the stored preferences and how many requests were made. The
 * server's status and body are static fields that each test sets before starting, and reset
 * restores status 200 and zero requests before every test.
 */
package com.lanneren.naruto3;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	//the update host: answers every request with status and body
	static int status, requests;
	static String body;
	static {
		try{
			// Port 0 lets the system choose a free port, so the URL below is built from the bound
			// address.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				requests++;
				byte[] b = body.getBytes("UTF-8");
				// A length of -1 sends no body, so error statuses carry headers only.
				ex.sendResponseHeaders(status, status == 200 ? b.length : -1);
				if (status == 200) ex.getResponseBody().write(b);
				ex.close();
			});
			server.start();
			System.setProperty("upgrade.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml");
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	@Before
	public void reset(){
		UpgradeCheck.HAD_UPGRADE = false;
		status = 200;
		requests = 0;
	}
	
	private SharedPreferences start() throws InterruptedException {
		Robolectric.buildActivity(MainActivity.class).setup();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in submission order, so this latch opens only after any
		// task queued earlier on it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	@Test
	public void startReadsUpdateFileOnce() throws Exception {
		body = "<upgrade><version>3.1</version>\n<admob_id>a-123</admob_id>\n<layout_mode>2</layout_mode>\n</upgrade>\n";
		SharedPreferences prefs = start();
		assertEquals("3.1", UpgradeCheck.mNewerVersion);
		assertEquals("a-123", UpgradeCheck.mAdmobID);
		assertEquals("2", UpgradeCheck.mLayoutMode);
		assertEquals("a-123", prefs.getString("admob_id", null));
		assertEquals(2, prefs.getInt("layout_mode", -1));
		start();
		// Two starts but only one request, so a successful read is not repeated.
		assertEquals(1, requests);
	}
	
	@Test
	public void notFoundAllowsNextCheck() throws Exception {
		status = 404;
		start();
		assertFalse(UpgradeCheck.HAD_UPGRADE);
		start();
		// After a 404 the second start fetches the file again.
		assertEquals(2, requests);
	}
	
	@Test
	public void badValuesAreNotStored() throws Exception {
		// An empty id and a non-numeric layout value.
		body = "<upgrade>\n<admob_id></admob_id>\n<layout_mode>wide</layout_mode>\n</upgrade>\n";
		SharedPreferences prefs = start();
		assertEquals("wide", UpgradeCheck.mLayoutMode);
		assertFalse(prefs.contains("layout_mode"));
		assertFalse(prefs.contains("admob_id"));
	}
}
