package com.renvovan.rainbowchat.testing;

import java.nio.file.Files;

import stubserver.StubServer;

/**
 * The server replacement, started once in the test JVM on the ports that the build reserved
 * (surefire's system properties stub.*.port; the app's addresses point at them).
 */
public final class TestServer
{
	private static StubServer server;

	private TestServer()
	{
	}

	public static synchronized StubServer get()
	{
		if(server == null)
		{
			try
			{
				server = StubServer.start(Files.createTempDirectory("stubserver").toFile(),
						Integer.getInteger("stub.http.port", 0), Integer.getInteger("stub.im.port", 0),
						Integer.getInteger("stub.p2p.port", 0));
			}
			catch(Exception e)
			{
				throw new IllegalStateException("server replacement did not start", e);
			}
		}
		return server;
	}
}
