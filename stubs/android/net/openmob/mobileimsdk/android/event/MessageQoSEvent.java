// Stand-in for the IM SDK's delivery-guarantee (QoS) listener, which no package
// registry serves. Written from the app's implementation (network/im/MessageQoSListener).
package net.openmob.mobileimsdk.android.event;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.util.ArrayList;

public interface MessageQoSEvent
{
	/** QoS messages that were sent again a few times and never acknowledged. */
	void messagesLost(ArrayList<Protocal> lostMessages);

	/** The receiver acknowledged the QoS message with this fingerprint. */
	void messagesBeReceived(String fingerPrint);
}
