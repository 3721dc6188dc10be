/*
 * Server replacement's HTTP part (stand-in for the chat backend's HTTP API): serves, under
 * /RainbowChatServer/ on 127.0.0.1, the "rest_post" servlet that takes a serialized
 * DataFromClient and answers a serialized DataFromServer (dispatched by processor id: the chat's
 * processors are AccountProcessor, SnsProcessor, GroupProcessor, ChatProcessor, WalletProcessor
 * and FileControllers.Info), and the file controllers (FileControllers).
 */
package stubserver;

import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
	private final Map<Integer, Processor> processors = new ConcurrentHashMap<>();
	final Store store;
	final ImServer im;

	public HttpApi(Store store, ImServer im, int port) throws IOException
	{
		this.store = store;
		this.im = im;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROUTE + "rest_post", this::restPost);
		FileControllers files = new FileControllers(store);
		server.createContext(ROUTE, files::handle);

		// the chat's processors (ids in HttpRestHelper); the shop's (8001-8003) are registered
		// through register() by its own part
		register(HttpRestHelper.PROCESSOR_LOGIN, new AccountProcessor.Login(store, port()));
		register(HttpRestHelper.PROCESSOR_USER, new AccountProcessor.User(store));
		register(HttpRestHelper.PROCESSOR_SNS, new SnsProcessor(store));
		register(HttpRestHelper.PROCESSOR_GROUP, new GroupProcessor(store));
		register(HttpRestHelper.PROCESSOR_MSG, new ChatProcessor(store));
		register(HttpRestHelper.PROCESSOR_WALLET, new WalletProcessor.Wallet(store));
		register(HttpRestHelper.PROCESSOR_GIFT, new WalletProcessor.Gifts(store));
		register(HttpRestHelper.PROCESSOR_FILE, files.new Info());
		MallProcessor mall = MallProcessor.registerTo(this, store);
		server.createContext(MallProcessor.PICS_ROUTE, mall::servePicture);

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
