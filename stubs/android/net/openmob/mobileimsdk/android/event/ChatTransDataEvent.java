// Stand-in for the IM SDK's data event listener, which no package registry serves.
// Written from the app's implementation (network/im/ChatTransDataEventListener).
package net.openmob.mobileimsdk.android.event;

public interface ChatTransDataEvent
{
	/** A data message arrived (fromUserId "0" is the server). */
	void onTransBuffer(String fingerPrint, String fromUserId, String dataContent, int typeu);

	/** The server answered with an error. */
	void onErrorResponse(int errorCode, String errorMsg);
}
