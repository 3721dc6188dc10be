// Stand-in for the IM SDK's (net.openmob.mobileimsdk) client core, which no package
// registry serves. Written from the app's calls: a small working IM client over UDP. It keeps the
// link to the IM server (login answer, keep-alives, link loss and login again), the delivery
// guarantee of QoS messages (sent again a few times until the receiver's acknowledgement comes,
// else reported lost), acknowledges and de-duplicates the QoS messages it gets, and hands every
// event to the listeners the app registers. Wire format: one Protocal as Gson JSON per datagram.
// The transport itself is plain Java (sockets and threads); events go to the Android main thread
// once init(Context) has run (the app's listeners show toasts and dialogs and update lists), else
// to one background thread.
package net.openmob.mobileimsdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;
import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClientCoreSDK
{
	/** Logs the link's traffic to standard output when true. */
	public static boolean DEBUG = true;

	/** sent */
	public static final int CODE_OK = 0;
	/** not logged in to the IM server */
	public static final int CODE_NOT_LOGGED_IN = 201;
	/** the packet could not be sent (no socket, bad address, I/O error) */
	public static final int CODE_NETWORK_ERROR = 202;

	/** time between keep-alives (ms) */
	private static final long KEEP_ALIVE_INTERVAL = 5000;
	/** ms an acknowledgement waits before it is handed on (see TYPE_RECEIVED) */
	private static final long ACK_LINK_DELAY = 100;
	/** the link counts as lost when nothing came from the server for this long (ms) */
	private static final long LINK_TIMEOUT = 16000;
	/** how often the unacknowledged QoS messages are looked at (ms) */
	private static final long QOS_CHECK_INTERVAL = 500;
	/** a QoS message unacknowledged this long is sent again (ms) */
	private static final long QOS_RESEND_AFTER = 2000;
	/** how many times a QoS message is sent again before it counts as lost */
	private static final int QOS_MAX_RESENDS = 2;
	/** how many fingerprints of received QoS messages are remembered to drop repeats */
	private static final int RECEIVED_MEMORY = 2000;

	private static ClientCoreSDK instance = null;

	private final Gson gson = new Gson();

	private Context context = null;
	private volatile Executor eventExecutor = null;

	private volatile String serverHost = "127.0.0.1";
	private volatile int serverPort = 7901;

	private volatile ChatBaseEvent chatBaseEvent = null;
	private volatile ChatTransDataEvent chatTransDataEvent = null;
	private volatile MessageQoSEvent messageQoSEvent = null;

	private volatile DatagramSocket socket = null;
	private ScheduledExecutorService timer = null;

	private volatile String currentLoginUserId = null;
	private volatile String currentLoginToken = null;
	private volatile boolean connectedToServer = false;
	/** true once a login of the current user succeeded: after a link loss the SDK logs in again */
	private volatile boolean loginHasBeenOk = false;
	private volatile long lastHeardFromServer = 0;
	/**
	 * While the login task hasn't yet reported on the main thread that its login went out, the
	 * login answer waits here: on loopback it can come before that report, which a real link never
	 * does, and the app sets up its wait for the answer in that report.
	 */
	private final Object loginAnswerLock = new Object();
	private boolean holdLoginAnswer = false;
	private Runnable heldLoginAnswer = null;

	/** QoS messages sent and not yet acknowledged, by fingerprint */
	private final Map<String, Pending> qosPending = new ConcurrentHashMap<>();
	/** fingerprints of the QoS messages received lately */
	private final Map<String, Boolean> received = new LinkedHashMap<String, Boolean>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
		{
			return size() > RECEIVED_MEMORY;
		}
	};

	private static class Pending
	{
		final Protocal p;
		long sentAt = System.currentTimeMillis();
		int resends = 0;

		Pending(Protocal p)
		{
			this.p = p;
		}
	}

	public static synchronized ClientCoreSDK getInstance()
	{
		if(instance == null)
			instance = new ClientCoreSDK();
		return instance;
	}

	/** Binds the SDK to the app: from now on events are delivered on the app's main thread. */
	public void init(Context context)
	{
		this.context = context;
		Looper main = Looper.getMainLooper();
		if(main != null)
		{
			Handler h = new Handler(main);
			eventExecutor = h::post;
		}
	}

	public Context getContext()
	{
		return context;
	}

	/** Address of the IM server (UDP). */
	public void setServerAddress(String host, int port)
	{
		this.serverHost = host;
		this.serverPort = port;
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent)
	{
		this.chatBaseEvent = chatBaseEvent;
	}

	public void setChatTransDataEvent(ChatTransDataEvent chatTransDataEvent)
	{
		this.chatTransDataEvent = chatTransDataEvent;
	}

	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent)
	{
		this.messageQoSEvent = messageQoSEvent;
	}

	/** true while logged in to the IM server and the link is alive */
	public boolean isConnectedToServer()
	{
		return connectedToServer;
	}

	/** uid of the user logged in (or logging in), null when none */
	public String getCurrentLoginUserId()
	{
		return currentLoginUserId;
	}

	/**
	 * Sends the login of a user (the answer comes later to ChatBaseEvent.onLoginMessage).
	 *
	 * @return 0 when the login packet was sent, else an error code
	 */
	public synchronized int login(String userId, String token)
	{
		try
		{
			start();
		}
		catch(IOException e)
		{
			log("IM: socket failed: " + e);
			return CODE_NETWORK_ERROR;
		}
		currentLoginUserId = userId;
		currentLoginToken = token;
		connectedToServer = false;
		loginHasBeenOk = false;
		return send(new Protocal(Protocal.TYPE_LOGIN, token, userId, "0", false, null, 0));
	}

	/**
	 * Sends a data message; a QoS one is kept until its acknowledgement comes.
	 *
	 * @return 0 when sent, else an error code
	 */
	public int sendData(Protocal p)
	{
		if(!connectedToServer)
			return CODE_NOT_LOGGED_IN;
		if(p.isQoS() && p.getFp() != null)
			qosPending.put(p.getFp(), new Pending(p));
		int code = send(p);
		if(code != CODE_OK && p.getFp() != null)
			qosPending.remove(p.getFp());
		return code;
	}

	/** Sends the logout of the current user (if any) and lets go of the link. */
	public synchronized int logout()
	{
		int code = CODE_OK;
		String uid = currentLoginUserId;
		if(uid != null && socket != null)
			code = send(new Protocal(Protocal.TYPE_LOGOUT, null, uid, "0", false, null, 0));
		release();
		return code;
	}

	/** Closes the link and forgets the login, the unacknowledged messages and the received ones. */
	public synchronized void release()
	{
		currentLoginUserId = null;
		currentLoginToken = null;
		connectedToServer = false;
		loginHasBeenOk = false;
		qosPending.clear();
		synchronized(received)
		{
			received.clear();
		}
		if(timer != null)
			timer.shutdownNow();
		timer = null;
		if(socket != null)
			socket.close();
		socket = null;
	}

	//------------------------------------------------------------------ transport

	private void start() throws IOException
	{
		if(socket != null && !socket.isClosed())
			return;
		final DatagramSocket s = new DatagramSocket();
		socket = s;
		Thread receiver = new Thread(() -> receiveLoop(s), "IM-receiver");
		receiver.setDaemon(true);
		receiver.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "IM-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::keepAlive, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, TimeUnit.MILLISECONDS);
		timer.scheduleWithFixedDelay(this::checkQoS, QOS_CHECK_INTERVAL, QOS_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private int send(Protocal p)
	{
		DatagramSocket s = socket;
		if(s == null)
			return CODE_NETWORK_ERROR;
		String json = gson.toJson(p);
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		try
		{
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName(serverHost), serverPort));
			log("IM >> " + json);
			return CODE_OK;
		}
		catch(IOException | RuntimeException e)
		{
			log("IM: send failed: " + e);
			return CODE_NETWORK_ERROR;
		}
	}

	private void receiveLoop(DatagramSocket s)
	{
		byte[] buf = new byte[65535];
		while(!s.isClosed())
		{
			try
			{
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				s.receive(dp);
				String json = new String(dp.getData(), dp.getOffset(), dp.getLength(), StandardCharsets.UTF_8);
				log("IM << " + json);
				Protocal p = gson.fromJson(json, Protocal.class);
				if(p != null && s == socket)
					onPacket(p);
			}
			catch(IOException e)
			{
				// closed by release()
			}
			catch(RuntimeException e)
			{
				log("IM: bad packet: " + e);
			}
		}
	}

	private void onPacket(Protocal p)
	{
		lastHeardFromServer = System.currentTimeMillis();
		switch(p.getType())
		{
			case Protocal.TYPE_LOGIN_RESPONSE:
			{
				int code;
				try
				{
					code = Integer.parseInt(p.getDataContent().trim());
				}
				catch(RuntimeException e)
				{
					code = -1;
				}
				if(code == 0)
				{
					connectedToServer = true;
					loginHasBeenOk = true;
				}
				else
				{
					// 登录被拒：不再自动重登
					connectedToServer = false;
					loginHasBeenOk = false;
				}
				final int c = code;
				Runnable answer = () -> {
					ChatBaseEvent e = chatBaseEvent;
					if(e != null)
						e.onLoginMessage(c);
				};
				synchronized(loginAnswerLock)
				{
					if(holdLoginAnswer)
					{
						heldLoginAnswer = answer;
						break;
					}
				}
				fire(answer);
				break;
			}
			case Protocal.TYPE_KEEP_ALIVE_RESPONSE:
				break;
			case Protocal.TYPE_RECEIVED:
			{
				final String fp = p.getDataContent();
				if(fp != null && qosPending.remove(fp) != null)
				{
					Runnable delivered = () -> fire(() -> {
						MessageQoSEvent e = messageQoSEvent;
						if(e != null)
							e.messagesBeReceived(fp);
					});
					// The app puts a sent message in its list only after the send call has returned
					// (on its UI thread); on loopback the acknowledgement can come back before that,
					// which no real link does, so it is handed on after a short link delay.
					ScheduledExecutorService t = timer;
					if(t != null)
						t.schedule(delivered, ACK_LINK_DELAY, TimeUnit.MILLISECONDS);
					else
						delivered.run();
				}
				break;
			}
			case Protocal.TYPE_COMMON_DATA:
			{
				if(p.isQoS() && p.getFp() != null)
				{
					// 应答对方（服务端转给发送方）
					send(new Protocal(Protocal.TYPE_RECEIVED, p.getFp(), currentLoginUserId, p.getFrom(), false, null, 0));
					synchronized(received)
					{
						if(received.put(p.getFp(), Boolean.TRUE) != null)
							break; // 重发的重复包
					}
				}
				fire(() -> {
					ChatTransDataEvent e = chatTransDataEvent;
					if(e != null)
						e.onTransBuffer(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu());
				});
				break;
			}
			case Protocal.TYPE_ERROR:
			{
				int code = -1;
				String msg = p.getDataContent();
				try
				{
					JsonObject o = gson.fromJson(p.getDataContent(), JsonObject.class);
					code = o.get("errorCode").getAsInt();
					msg = o.has("errorMsg") ? o.get("errorMsg").getAsString() : null;
				}
				catch(RuntimeException e)
				{
					// 按原文交给监听者
				}
				final int c = code;
				final String m = msg;
				fire(() -> {
					ChatTransDataEvent e = chatTransDataEvent;
					if(e != null)
						e.onErrorResponse(c, m);
				});
				break;
			}
			default:
				log("IM: unknown packet type " + p.getType());
		}
	}

	/** Keep-alive; detects the link loss, and logs in again after one. */
	private void keepAlive()
	{
		String uid = currentLoginUserId;
		if(uid == null)
			return;
		if(connectedToServer)
		{
			if(System.currentTimeMillis() - lastHeardFromServer > LINK_TIMEOUT)
			{
				connectedToServer = false;
				fire(() -> {
					ChatBaseEvent e = chatBaseEvent;
					if(e != null)
						e.onLinkCloseMessage(-1);
				});
			}
			else
				send(new Protocal(Protocal.TYPE_KEEP_ALIVE, null, uid, "0", false, null, 0));
		}
		else if(loginHasBeenOk)
			send(new Protocal(Protocal.TYPE_LOGIN, currentLoginToken, uid, "0", false, null, 0));
	}

	/** Sends the unacknowledged QoS messages again; those sent too often are reported lost. */
	private void checkQoS()
	{
		long now = System.currentTimeMillis();
		final ArrayList<Protocal> lost = new ArrayList<>();
		for(Iterator<Pending> i = qosPending.values().iterator(); i.hasNext(); )
		{
			Pending pd = i.next();
			if(now - pd.sentAt < QOS_RESEND_AFTER)
				continue;
			if(pd.resends < QOS_MAX_RESENDS)
			{
				pd.resends++;
				pd.sentAt = now;
				send(pd.p);
			}
			else
			{
				i.remove();
				lost.add(pd.p);
			}
		}
		if(!lost.isEmpty())
		{
			fire(() -> {
				MessageQoSEvent e = messageQoSEvent;
				if(e != null)
					e.messagesLost(lost);
			});
		}
	}

	/** Holds the login answer back (true) until the login task has reported its send (false). */
	public void holdLoginAnswer(boolean hold)
	{
		Runnable answer;
		synchronized(loginAnswerLock)
		{
			holdLoginAnswer = hold;
			answer = heldLoginAnswer;
			heldLoginAnswer = null;
		}
		if(!hold && answer != null)
			fire(answer);
	}

	private void fire(Runnable event)
	{
		Executor ex = eventExecutor;
		if(ex == null)
		{
			synchronized(this)
			{
				if(eventExecutor == null)
				{
					eventExecutor = Executors.newSingleThreadExecutor(r -> {
						Thread t = new Thread(r, "IM-events");
						t.setDaemon(true);
						return t;
					});
				}
				ex = eventExecutor;
			}
		}
		ex.execute(() -> {
			try
			{
				event.run();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		});
	}

	private static void log(String s)
	{
		if(DEBUG)
			System.out.println(s);
	}
}
