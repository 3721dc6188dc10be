// Stand-in for the IM SDK's link event listener, which no package registry serves.
// Written from the app's implementation (network/im/ChatBaseEventListener).
package net.openmob.mobileimsdk.android.event;

public interface ChatBaseEvent
{
	/** The server's answer to a login: 0 logged in, other values the server's error code. */
	void onLoginMessage(int errorCode);

	/** The link to the server was lost (no answer to the keep-alives). */
	void onLinkCloseMessage(int errorCode);
}
