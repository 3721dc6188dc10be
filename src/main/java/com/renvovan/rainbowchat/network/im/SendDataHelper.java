/*
 * Wraps LocalUDPDataSender.sendCommonData and passes its return code straight back to the caller.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class SendDataHelper
{
	private static final String TAG = SendDataHelper.class.getSimpleName();

	public static int sendMessageImpl(final Context context
			, final String toUserId
			, final String dataContent
			, boolean QoS
			, int typeu)
	{
		// A fingerprint is generated only when QoS is requested; otherwise null is passed.
		return sendMessageImpl(context, toUserId, dataContent, QoS, QoS?Protocal.genFingerPrint():null, typeu);
	}

	public static int sendMessageImpl(final Context context
            , final String toUserId, final String dataContent
            , boolean QoS, final String fingerPrintOfProtocal, int typeu)
	{
		// Stays 0 when the content is null or empty or no sender instance is available, so those
		// cases return 0 without sending anything.
		int code = 0;

		if (dataContent != null && dataContent.length() > 0)
		{
			LocalUDPDataSender sender = LocalUDPDataSender.getInstance(context);
			
			if(sender != null)
			{
				code = sender.sendCommonData(dataContent, toUserId, QoS, fingerPrintOfProtocal, typeu);
			}
		} else {
			Log.w(TAG, "message为null或length<=0，请检查参数.");
        }
		
		return code;
	}
	
}
