/*
 * Server replacement's HTTP part (stand-in for the chat backend's HTTP API): serves, under
 * /RainbowChatServer/ on 127.0.0.1, the "rest_post" servlet that takes a serialized
 * DataFromClient and answers a serialized DataFromServer (dispatched by processor id), and the
 * file controllers.
 */
package stubserver;

import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class HttpApi
{
	public static final String ROUTE = "/RainbowChatServer/";

	/** Handles the requests of one processor id. */
	public interface Processor
	{
		DataFromServer process(DataFromClient dfc) throws Exception;
	}

	private final HttpServer server;
	private final Map<Integer, Processor> processors = new HashMap<>();
	final Store store;
	final ImServer im;

	public HttpApi(Store store, ImServer im, int port) throws IOException
	{
		this.store = store;
		this.im = im;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROUTE + "rest_post", this::restPost);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void register(int processorId, Processor p)
	{
		processors.put(processorId, p);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void restPost(HttpExchange ex) throws IOException
	{
		DataFromServer dfs;
		try(ObjectInputStream in = new ObjectInputStream(ex.getRequestBody()))
		{
			DataFromClient dfc = (DataFromClient)in.readObject();
			Processor p = processors.get(dfc.getProcessorId());
			dfs = p == null ? DataFromServer.createDefaultFailed().setReturnValue("unknown processor " + dfc.getProcessorId())
					: p.process(dfc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dfs = DataFromServer.createDefaultFailed().setReturnValue(String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
		ex.sendResponseHeaders(200, 0);
		try(ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody()))
		{
			out.writeObject(dfs);
		}
	}
}
