// Stand-in for the IM SDK's packet sender, which no package registry serves. Written
// from the app's calls: getInstance(Context).sendCommonData(data, toUid, QoS, fingerPrint, typeu)
// (network/im/SendDataHelper) and the login task SendLoginDataAsync(context, uid, token), whose
// fireAfterSendLogin(code) the app overrides and which it starts with execute(). The link itself is
// ClientCoreSDK's.
package net.openmob.mobileimsdk.android.core;

import android.content.Context;
import android.os.AsyncTask;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class LocalUDPDataSender
{
	private static LocalUDPDataSender instance = null;

	private LocalUDPDataSender()
	{
	}

	/** The sender (the context is only passed through: the link is ClientCoreSDK's). */
	public static synchronized LocalUDPDataSender getInstance(Context context)
	{
		if(instance == null)
			instance = new LocalUDPDataSender();
		return instance;
	}

	/**
	 * Sends a data message to a user ("0" is the server). Call it off the main thread.
	 *
	 * @param dataContent the message body
	 * @param toUserId receiver uid, "0" for the server
	 * @param QoS true: the message is sent again until the receiver acknowledges it, and the outcome
	 *            comes to MessageQoSEvent (messagesBeReceived / messagesLost)
	 * @param fingerPrint the message id (one is made when QoS is on and this is null)
	 * @param typeu the app's message type
	 * @return 0 when sent, else an error code
	 */
	public int sendCommonData(String dataContent, String toUserId, boolean QoS, String fingerPrint, int typeu)
	{
		ClientCoreSDK core = ClientCoreSDK.getInstance();
		if(QoS && fingerPrint == null)
			fingerPrint = Protocal.genFingerPrint();
		return core.sendData(new Protocal(Protocal.TYPE_COMMON_DATA, dataContent
				, core.getCurrentLoginUserId(), toUserId, QoS, fingerPrint, typeu));
	}

	/**
	 * Sends the login (the server's answer comes to ChatBaseEvent.onLoginMessage). Call it off the
	 * main thread.
	 *
	 * @return 0 when the login packet was sent, else an error code
	 */
	public int sendLogin(String loginUserId, String loginToken)
	{
		return ClientCoreSDK.getInstance().login(loginUserId, loginToken);
	}

	/**
	 * Sends the logout and lets go of the link. Call it off the main thread.
	 *
	 * @return 0 when sent (or nobody was logged in), else an error code
	 */
	public int sendLoginout()
	{
		return ClientCoreSDK.getInstance().logout();
	}

	/**
	 * Sends the login in the background, then calls fireAfterSendLogin(code) on the main thread
	 * (0: the login packet went out; the login result comes later to ChatBaseEvent.onLoginMessage).
	 */
	public static abstract class SendLoginDataAsync extends AsyncTask<Object, Integer, Integer>
	{
		protected Context context = null;
		protected String loginUserId = null;
		protected String loginToken = null;

		public SendLoginDataAsync(Context context, String loginUserId, String loginToken)
		{
			this.context = context;
			this.loginUserId = loginUserId;
			this.loginToken = loginToken;
		}

		@Override
		protected Integer doInBackground(Object... params)
		{
			ClientCoreSDK.getInstance().holdLoginAnswer(true);
			return LocalUDPDataSender.getInstance(context).sendLogin(loginUserId, loginToken);
		}

		@Override
		protected void onPostExecute(Integer code)
		{
			try
			{
				fireAfterSendLogin(code);
			}
			finally
			{
				// the answer of the server comes after this report, as over a real network
				ClientCoreSDK.getInstance().holdLoginAnswer(false);
			}
		}

		protected abstract void fireAfterSendLogin(int code);
	}
}
