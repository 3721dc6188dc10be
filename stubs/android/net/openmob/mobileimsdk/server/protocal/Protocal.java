// Stand-in for the IM SDK's (net.openmob.mobileimsdk) protocol packet, which no package
// registry serves. Written from the app's calls: one packet of the UDP link, sent as the Gson JSON
// of this object in one datagram. The app reads getType(), getFp(), getTo() and parses packets it
// gets inside message bodies (typeu 54/55) with Gson; genFingerPrint() makes message ids.
package net.openmob.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal
{
	/** client -> server: login (from = uid, dataContent = token issued by the HTTP login) */
	public static final int TYPE_LOGIN = 0;
	/** client -> server: keep-alive */
	public static final int TYPE_KEEP_ALIVE = 1;
	/** both ways: a data message (typeu says what it is) */
	public static final int TYPE_COMMON_DATA = 2;
	/** client -> server: logout */
	public static final int TYPE_LOGOUT = 3;
	/** both ways: acknowledgement of a QoS message (dataContent = its fingerprint) */
	public static final int TYPE_RECEIVED = 4;
	/** server -> client: answer to the login (dataContent = code, "0" is success) */
	public static final int TYPE_LOGIN_RESPONSE = 50;
	/** server -> client: answer to a keep-alive */
	public static final int TYPE_KEEP_ALIVE_RESPONSE = 51;
	/** server -> client: error (dataContent = JSON {errorCode, errorMsg}) */
	public static final int TYPE_ERROR = 52;

	private int type;
	private String dataContent;
	private String from;
	private String to;
	private String fp;
	private boolean QoS;
	private int typeu;

	public Protocal()
	{
	}

	public Protocal(int type, String dataContent, String from, String to, boolean QoS, String fp, int typeu)
	{
		this.type = type;
		this.dataContent = dataContent;
		this.from = from;
		this.to = to;
		this.QoS = QoS;
		this.fp = fp;
		this.typeu = typeu;
	}

	/** A new unique message fingerprint. */
	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}

	public int getType()
	{
		return type;
	}

	public String getDataContent()
	{
		return dataContent;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getFp()
	{
		return fp;
	}

	public boolean isQoS()
	{
		return QoS;
	}

	public int getTypeu()
	{
		return typeu;
	}
}
