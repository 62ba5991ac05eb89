/*
 * Sends a JSON object as the body of an HTTP POST on a background thread, then hands the response
 * code and parsed JSON reply to a listener on the UI thread. doInBackground repeats the request
 * until a 200 reply carries a true "success" field, making at most three attempts. onPostExecute
 * passes the resulting pair to sendResult, which calls the listener given to the constructor. Any
 * exception ends the attempts and yields code 0 with no JSON.
 */
package com.renroto.pxltools;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class asyncPostHttps extends AsyncTask<Object, Object, Pair<Integer, JSONObject>>{
	
	/**
	 * Total attempts including the first, since the counter is checked after each attempt.
	 */
	private static final int RETRY_COUNT = 3;
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 5000;
    
	//Listener
	public interface asyncPostHttpsListener{
		public void onRequestFinish(int result, JSONObject jsonResult);
	}
    
    //Data
    private String mUrlStr = "";
	private JSONObject mJsonData = null;

	// Receives the request result
	private asyncPostHttpsListener mListener;
    
    public asyncPostHttps(String urlStr, JSONObject jsonData, asyncPostHttpsListener listener) {
    	mUrlStr = urlStr;
    	mJsonData = jsonData;
    	mListener = listener;
    }

	@Override
	protected Pair<Integer, JSONObject> doInBackground(Object... params) {
        // After the loop this holds the last attempt's code, which may be non-200.
        Integer responseCode = 0;
		JSONObject jsonResult = null;
		
		try {
			URL url = null;
			HttpURLConnection connection = null;
			
			// Counts attempts made so far; with RETRY_COUNT 3 the loop stops after the third.
			int maxRetries = 0;
			boolean errorRequest = true;
			
			while(true){
				/* Create connection*/
				url = new URL(mUrlStr);
		        
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
					
				connection.setUseCaches (false);
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setDoOutput(true);

				connection.connect();
			
				/* Write it*/
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				// A null mJsonData throws here and ends in the catch with code 0.
				wr.write(mJsonData.toString().getBytes("UTF-8"));
				wr.flush();
				wr.close();
			
				responseCode = connection.getResponseCode();
				
				if(responseCode == HttpURLConnection.HTTP_OK){
					connection.getInputStream();
			        
			        String jsonResultStr = "";
					InputStreamReader in_s = new InputStreamReader(connection.getInputStream());
					BufferedReader bf_in_s = new BufferedReader(in_s);
					String str;
					while ((str = bf_in_s.readLine()) != null) {
						jsonResultStr += str;
					}
					bf_in_s.close();
					jsonResult = new JSONObject(jsonResultStr);
					// getBoolean throws if "success" is missing or not boolean, which ends in the
					// catch and discards this reply.
					errorRequest = !(jsonResult.getBoolean("success"));
				}
				connection.disconnect();
	
				// Increment the retry count.
				maxRetries ++;
				
				// Break from the loop if there's no error, or we've reached the retry limit.
				if((errorRequest == false) || (maxRetries >= RETRY_COUNT)) break;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			// A failure on any attempt also drops the results of earlier attempts.
			return new Pair<Integer, JSONObject>(0, null);
		}
	        
		return new Pair<Integer, JSONObject>(responseCode, jsonResult);
	}
	

	@Override
    protected void onPostExecute(Pair<Integer, JSONObject> result) {
        // Runs on the UI thread

		sendResult(result.first, result.second);
    }
	
	private void sendResult(int result, JSONObject jsonResult) {
		mListener.onRequestFinish(result, jsonResult);
	}

}
