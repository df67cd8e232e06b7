/*
 * Sends one encrypted JSON command to the service URL and returns the outcome as a ServerResult.
 * request starts a worker thread for the HTTP POST and blocks the caller, polling every 20 ms
 * until the thread ends or about 50 seconds pass. The worker wraps the encrypted payload as
 * {"data": ...}, reads ResultValue and isError from the reply, and decrypts the value into
 * resultMessage. Success with no data is marked "O.K" internally, and request turns that marker
 * back into an empty message.
 */
package com.apps.mizpick.a;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ServerRequest extends Thread {
	private String payload;
	private String resultMessage = "";
	private boolean isError = false;

	private ServerRequest(String payload) {
		this.payload = payload;
		resultMessage = "";
		isError = false;
	}

	public static ServerResult request(String payload) {
		ServerResult result = new ServerResult();
		try {
			ServerRequest request = new ServerRequest(payload);
			request.start();

			int count = 0;
			// This blocks the calling thread. At the limit of 2500 polls of 20 ms, the worker is
			// not stopped; the timeout message is simply used instead of its result.
			while (request.isAlive()) {
				sleep(20);
				count++;
				if (count > 2500) { // 50 seconds
					request.isError = true;
					request.resultMessage = AppState.timeoutMessage;
					break;
				}
			}
			
			if (AppUtils.isSameText(request.resultMessage, "O.K")) {
				request.resultMessage = "";
			}
			
			result.failed = request.isError;
			result.message = request.resultMessage;
		} catch (Exception ex) {
			result.failed = true;
			result.message = AppUtils.getErrorMessage(ex);
		}
		return result;		
	}

	public static ServerResult request(JSONObject command) {
		return request(command.toString());
	}

	private String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {

			// showMessage posts to the main looper, so it can be called from this worker thread.
			AppUtils.showMessage(AppUtils.getErrorMessage(e));

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {

					AppUtils.showMessage(AppUtils.getErrorMessage(e));

				}
			}
		}
		return sb.toString();
	}
	
	private void sendPost() {
		try {
			String data = AppUtils.encrypt(payload);
			JSONObject jobj = new JSONObject();
			jobj.put("data", data);
			InputStream inputStream;
			URL url = new URL(AppState.serviceUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(out), "utf-8"));
			writer.write(jobj.toString());
			writer.flush();
			writer.close();
			out.close();

			// A status of 400 or above marks the request as failed, and the raw error body becomes
			// the message without decryption.
			if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
				inputStream = conn.getInputStream();
			} else {
				isError = true;
				inputStream = conn.getErrorStream();
			}
			String responseText = readStream(new BufferedInputStream(inputStream));
			if (!isError) {
				JSONObject jobjResult = new JSONObject(responseText);
				data = jobjResult.getString("ResultValue");
				// The server's own isError flag decides the outcome. On failure, a non-empty
				// ResultValue is decrypted and used as the error text.
				isError = jobjResult.getBoolean("isError");
				if (!isError) {
					if (!AppUtils.isEmpty(data)) {
						resultMessage = AppUtils.decrypt(data);
					} else {
						resultMessage = "O.K";
					}
				} else {
					isError = true;
					if (!AppUtils.isEmpty(data)) {
						resultMessage = AppUtils.decrypt(data);
					}
				}
			} else {
				resultMessage = responseText;
			}
		} catch (Exception e) {
			// Network, JSON and missing-field errors all end here and become the failure message.
			isError = true;
			resultMessage = AppUtils.getErrorMessage(e);
		}
	}

	@Override
	public void run() {
		sendPost();
	}
}
