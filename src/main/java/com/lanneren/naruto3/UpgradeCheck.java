/*
 * Fetches a remote XML file once per process on a background AsyncTask and copies the text of its
 * version, admob_id and layout_mode elements into static fields, passing the ad id and the numeric
 * layout mode on to Global. upgradeCheck sets HAD_UPGRADE before queuing the task. The task clears
 * it only on a non-200 HTTP status, so a later call can start a new check.
 */
package com.lanneren.naruto3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpgradeCheck {
	//remote XML with version, admob id and layout mode
	private static final String UPGRADE_URL = System.getProperty("upgrade.url", "https://updates.example/admob/android_v2_ad1.xml");
	
	private static UpgradeTask mUpgradeTask = null;
	public static boolean HAD_UPGRADE = false;
	
	public static String mNewerVersion = null;
	public static String mAdmobID = null;	
	public static String mLayoutMode = null;	
	
	
	//Start the remote check once per process
	public static void upgradeCheck(Context ctx ){
		if(!HAD_UPGRADE){
			 // Set before the task is queued, so a fast non-200 response's clearing stands; only that clears it, so exceptions
			 // still block any retry in this process.
			 HAD_UPGRADE=true;
			 mUpgradeTask = new UpgradeTask();
			 mUpgradeTask.execute(ctx);
		}
	}
	
	private static class UpgradeTask extends AsyncTask<Object, Object, Object> {
		private Context mContext;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean retVal = false;
			
			// Returns false without any network access when no Context was passed to execute.
			if (params == null || params.length < 1) {
				return retVal;
			}

			mContext = (Context) params[0];
			retVal = checkSoftwareUpgrade(mContext);

			return retVal;
		}
		
		private boolean checkSoftwareUpgrade(Context ctx) {
			boolean retVal = false;
			try {
				URL url = new URL(UPGRADE_URL);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Connect and read each wait up to 30 seconds on the worker thread before an
				// IOException ends the check.
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setDoOutput(false);
				con.connect();

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = con.getInputStream();
					parseUpgradeXml(in);
					in.close();
				}else{
					//non-OK response: allow another check later
					HAD_UPGRADE = false;
				}
				con.disconnect();
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return retVal;
		}
		
		private void parseUpgradeXml(InputStream in){
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(in, null);
				
				String parseNodeName;
				
				int eventType;
				while (true) {
					// The name is taken before advancing, so it still names the start tag whose
					// text is read next.
					parseNodeName = xpp.getName();
					eventType = xpp.getEventType();
					
					if (eventType == XmlPullParser.START_TAG) {
						xpp.next();	
						// Text is non-null only when the tag's next event is text:
						// <version>2.1</version> stores "2.1", while <version/> moves to END_TAG
						// and is skipped.
						if (xpp.getText() != null) {
							if ("version".equals(parseNodeName)) {
								mNewerVersion = xpp.getText();								
							}else if ("admob_id".equals(parseNodeName)) {
								mAdmobID = xpp.getText();	
								Global.setAdmobID(mContext, mAdmobID);
							}else if ("layout_mode".equals(parseNodeName)) {
								mLayoutMode = xpp.getText();		
								try{
									// A non-numeric value such as "wide" stays in mLayoutMode but
									// is not passed to Global.
									int layoutMode = Integer.parseInt(mLayoutMode);
									Global.setLayoutMode(mContext, layoutMode);
								}catch(NumberFormatException e){
									
								}
							} 
						}
					}
					
					// A start tag right after a start tag is read on the next pass.
					if (xpp.getEventType() != XmlPullParser.START_TAG) {
						xpp.next();
					}

					// The loop ends only on END_DOCUMENT; a parse error leaves it through the
					// catch instead.
					if (eventType != XmlPullParser.START_TAG) {
						if (eventType == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				}
				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
