/*
 * Part of the server replacement (stand-in for the chat backend): base of the rest_post
 * processors of the chat. A request's newData is JSON text; the job runs under the Store's lock and
 * its answer text becomes the DataFromServer's returnValue. IM messages a job sends go out after the
 * lock is released.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

public abstract class JobProcessor implements HttpApi.Processor
{
	protected final Store store;

	protected JobProcessor(Store store)
	{
		this.store = store;
	}

	/** IM messages a job wants sent once it is done. */
	public static class Out
	{
		final List<Object[]> pushes = new ArrayList<>();

		public void push(String toUid, String fromUid, int typeu, String dataContent)
		{
			pushes.add(new Object[]{toUid, fromUid, typeu, dataContent});
		}
	}

	@Override
	public DataFromServer process(DataFromClient dfc) throws Exception
	{
		Object nd = dfc.getNewData();
		JSONObject in = nd instanceof String && !((String)nd).trim().isEmpty() ? JSON.parseObject((String)nd) : new JSONObject();
		Out out = new Out();
		String result;
		synchronized(store)
		{
			result = handle(dfc.getJobDispatchId(), dfc.getActionId(), in, out);
		}
		for(Object[] p : out.pushes)
			store.push((String)p[0], (String)p[1], (Integer)p[2], (String)p[3]);
		return new DataFromServer().setSuccess(true).setReturnValue(result);
	}

	/** Runs one job. @return the answer text */
	protected abstract String handle(int job, int action, JSONObject in, Out out) throws Exception;

	/** A ResultBean's JSON text: {resultCode, resultValue, errMessage}. */
	protected static String result(int code, Object value, String errMessage)
	{
		JSONObject o = new JSONObject();
		o.put("resultCode", code);
		o.put("resultValue", value);
		o.put("errMessage", errMessage);
		return o.toJSONString();
	}

	protected static IllegalArgumentException unknownJob(int job)
	{
		return new IllegalArgumentException("unknown job " + job);
	}

	protected static boolean empty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** A phone number is digits only. */
	protected static boolean validPhone(String area, String phone)
	{
		return !empty(area) && !empty(phone) && phone.matches("[0-9]{5,15}");
	}
}
