/*
 * The outcome of ServerRequest.request, defaulting to success with an empty message.
 */
package com.apps.mizpick.a;

public class ServerResult {
	public boolean failed;
	public String message;
	public ServerResult() {
		failed = false;
		message = "";
	}
}
