/*
 * Server replacement (stand-in for the chat backend, which can't be had): one small program on
 * 127.0.0.1 with the HTTP API and file controllers (HttpApi), the IM server over UDP (ImServer)
 * and the P2P call relay (P2PRelay), all sharing one Store. Ports and the data folder are
 * settings: system properties stub.http.port, stub.im.port, stub.p2p.port, stub.data.dir.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;

public class StubServer
{
	public final Store store;
	public final HttpApi http;
	public final ImServer im;
	public final P2PRelay p2p;

	private StubServer(File dataDir, int httpPort, int imPort, int p2pPort) throws Exception
	{
		store = new Store(dataDir);
		im = new ImServer(store, imPort);
		http = new HttpApi(store, im, httpPort);
		p2p = new P2PRelay(p2pPort);
	}

	/** Starts every part on 127.0.0.1; a port of 0 takes a free one (read it back from the part). */
	public static StubServer start(File dataDir, int httpPort, int imPort, int p2pPort) throws Exception
	{
		return new StubServer(dataDir, httpPort, imPort, p2pPort);
	}

	public void stop()
	{
		http.stop();
		im.stop();
		p2p.stop();
	}

	public static void main(String[] args) throws Exception
	{
		String dir = System.getProperty("stub.data.dir");
		File dataDir = dir != null ? new File(dir) : Files.createTempDirectory("stubserver").toFile();
		StubServer s = start(dataDir, Integer.getInteger("stub.http.port", 8080),
				Integer.getInteger("stub.im.port", 7901), Integer.getInteger("stub.p2p.port", 10000));
		System.out.println("stub server: http 127.0.0.1:" + s.http.port() + ", im udp 127.0.0.1:" + s.im.port()
				+ ", p2p 127.0.0.1:" + s.p2p.port() + ", data " + dataDir);
	}
}
