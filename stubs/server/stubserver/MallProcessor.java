/*
 * Part of the server replacement (stand-in for the shop backend, which can't be had): the shop's
 * rest_post processors 8001 (score recharge and its history), 8002 (orders, their details,
 * consignee and comments) and 8003 (goods, their colours, pictures and reviews), and the
 * controller of the goods pictures /RainbowChatServer/temp_for_mall/ (plain solid PNGs made at
 * start, plus a small detail page for goods whose detail url points there).
 * Goods and score packages come from mall-goods.json beside this file (setting: system property
 * stub.mall.goods); orders, reviews and recharges are kept in memory. Work runs under the Store's
 * lock, as the chat's processors do; a paid recharge raises the user's gift score in the Store.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.Color;
import com.renvovan.mall.shop.dto.Comment;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.Pic;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.mall.shop.dto.SOConsigneeInfo;
import com.renvovan.mall.shop.dto.SODetail;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public class MallProcessor
{
	/** where the pictures (and detail pages) are served: MyApplication.DIR_OF_MALL_GOODS_PICS_URL_ROOT */
	public static final String PICS_ROUTE = HttpApi.ROUTE + "temp_for_mall/";

	/** order status: "0" unpaid, "1" paid, "2" shipped, "3" received (can be commented) */
	public static final String SO_UNPAID = "0", SO_PAID = "1", SO_SHIPPED = "2", SO_RECEIVED = "3";

	private static final Map<Store, MallProcessor> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

	private final Store store;
	private final ArrayList<Device> goods = new ArrayList<>();
	private final Map<String, ArrayList<Color>> colors = new HashMap<>();
	private final ArrayList<TokenRechangeHistory> rechargeOptions = new ArrayList<>();
	/** picture file name -> PNG */
	private final Map<String, byte[]> pictures = new HashMap<>();

	/** device id -> its reviews */
	private final Map<String, ArrayList<Comment>> comments = new HashMap<>();
	/** order id -> order */
	private final Map<String, SO> orders = new LinkedHashMap<>();
	/** history id -> recharge */
	private final Map<String, TokenRechangeHistory> recharges = new LinkedHashMap<>();

	private MallProcessor(Store store) throws IOException
	{
		this.store = store;
		File f = new File(System.getProperty("stub.mall.goods", "stubs/server/stubserver/mall-goods.json"));
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		rechargeOptions.addAll(data.getJSONArray("recharge_options").toJavaList(TokenRechangeHistory.class));
		JSONArray ga = data.getJSONArray("goods");
		for(int i = 0; i < ga.size(); i++)
		{
			JSONObject g = ga.getJSONObject(i);
			Device d = g.toJavaObject(Device.class);
			goods.add(d);
			ArrayList<Color> cs = new ArrayList<>(g.getJSONArray("colors").toJavaList(Color.class));
			colors.put(d.getDevice_id(), cs);
			if(d.getFeature() != null)
				addPicture(d.getFeature().getPic_path());
			for(Color c : cs)
			{
				for(Pic p : c.getPicsOfColor())
					addPicture(p.getPic_path());
			}
		}
	}

	/** Makes the shop's processors and registers them on the HTTP API (8001, 8002, 8003). */
	public static MallProcessor registerTo(HttpApi api, Store store) throws IOException
	{
		MallProcessor m = new MallProcessor(store);
		api.register(8001, m::score);
		api.register(8002, m::orders);
		api.register(8003, m::goods);
		INSTANCES.put(store, m);
		return m;
	}

	/** The shop part that serves the given Store (for tests). */
	public static MallProcessor of(Store store)
	{
		return INSTANCES.get(store);
	}

	private static DataFromServer ok(Object value)
	{
		return new DataFromServer().setSuccess(true).setReturnValue(value);
	}

	private static DataFromServer failed(String why)
	{
		return DataFromServer.createDefaultFailed().setReturnValue(why);
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	//------------------------------------------------------------------------------ 8003: goods

	private DataFromServer goods(DataFromClient dfc)
	{
		if(dfc.getJobDispatchId() != 2)
			return failed("unknown job " + dfc.getJobDispatchId());
		synchronized(store)
		{
			switch(dfc.getActionId())
			{
				case 5: // all goods
					return ok(new ArrayList<>(goods));
				case 7: // the colours (with their pictures) of a device
				{
					ArrayList<Color> cs = colors.get((String)dfc.getNewData());
					return ok(cs == null ? new ArrayList<Color>() : new ArrayList<>(cs));
				}
				case 9: // the reviews of a device
				{
					ArrayList<Comment> cs = comments.get((String)dfc.getNewData());
					return ok(cs == null ? new ArrayList<Comment>() : new ArrayList<>(cs));
				}
				default:
					return failed("unknown action " + dfc.getActionId());
			}
		}
	}

	private Device device(String deviceId)
	{
		for(Device d : goods)
		{
			if(d.getDevice_id().equals(deviceId))
				return d;
		}
		return null;
	}

	private Color color(String deviceId, String colorId)
	{
		List<Color> cs = colors.get(deviceId);
		if(cs != null)
		{
			for(Color c : cs)
			{
				if(c.getColor_id().equals(colorId))
					return c;
			}
		}
		return null;
	}

	//------------------------------------------------------------------------------ 8002: orders

	private DataFromServer orders(DataFromClient dfc)
	{
		if(dfc.getJobDispatchId() != 1)
			return failed("unknown job " + dfc.getJobDispatchId());
		synchronized(store)
		{
			switch(dfc.getActionId())
			{
				case 0:
					return createOrder((SO)dfc.getNewData());
				case 1: // the order was paid (PayPal confirmed it on the phone)
				{
					SO in = (SO)dfc.getNewData();
					SO so = in == null ? null : orders.get(in.getOrder_id());
					if(so == null)
						return failed("订单不存在");
					if(SO_UNPAID.equals(so.getOrder_status()))
						so.setOrder_status(SO_PAID);
					return ok(so);
				}
				case 2: // one order
				{
					SO so = orders.get((String)dfc.getNewData());
					return so == null ? failed("订单不存在") : ok(so);
				}
				case 3: // the consignee of the user's latest order (null when he has none)
				{
					SOConsigneeInfo ci = null;
					for(SO so : orders.values())
					{
						if(so.getUser_uid().equals(dfc.getNewData()))
							ci = so.getConsigneeInfo();
					}
					return ok(ci);
				}
				case 8: // the user's orders, newest first
				{
					ArrayList<SO> list = new ArrayList<>();
					for(SO so : orders.values())
					{
						if(so.getUser_uid().equals(dfc.getNewData()))
							list.add(0, so);
					}
					return ok(list);
				}
				case 9:
					return comment((Comment)dfc.getNewData());
				default:
					return failed("unknown action " + dfc.getActionId());
			}
		}
	}

	/** A new unpaid order: prices and the total come from the goods data, not from the phone. */
	private DataFromServer createOrder(SO in)
	{
		if(in == null || in.getUser_uid() == null || !store.users.containsKey(in.getUser_uid()))
			return failed("用户不存在");
		if(in.getSoDetails() == null || in.getSoDetails().isEmpty())
			return failed("订单中没有商品");
		if(in.getConsigneeInfo() == null)
			return failed("缺少收货人信息");

		SO so = new SO();
		so.setOrder_id("SO" + store.newId());
		so.setUser_uid(in.getUser_uid());
		so.setCreate_time(now());
		so.setOrder_currency("0");
		so.setOrder_status(SO_UNPAID);
		so.setConsigneeInfo(in.getConsigneeInfo());
		ArrayList<SODetail> details = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		for(SODetail d : in.getSoDetails())
		{
			Device dev = device(d.getDevice_id());
			Color c = color(d.getDevice_id(), d.getColor_id());
			int quantity;
			try
			{
				quantity = Integer.parseInt(d.getPurchase_quantity());
			}
			catch(NumberFormatException e)
			{
				quantity = 0;
			}
			if(dev == null || c == null || quantity <= 0)
				return failed("商品、颜色或数量不正确：" + d.getDevice_id() + "/" + d.getColor_id());
			SODetail sd = new SODetail();
			sd.setOrder_id(so.getOrder_id());
			sd.setDevice_id(dev.getDevice_id());
			sd.setColor_id(c.getColor_id());
			sd.setColor_desc(c.getColor_desc());
			sd.setPurchase_quantity(String.valueOf(quantity));
			sd.setPurchase_price(dev.getSale_price());
			details.add(sd);
			total = total.add(new BigDecimal(sd.getPurchase_amount()));
		}
		so.setSoDetails(details);
		so.setOrder_total(total.toPlainString());
		orders.put(so.getOrder_id(), so);
		return ok(so);
	}

	/** A review of one line of a received order, by the order's owner, once per line. */
	private DataFromServer comment(Comment c)
	{
		SO so = c == null ? null : orders.get(c.getOrder_id());
		if(so == null || !so.getUser_uid().equals(c.getFor_user_uid()))
			return failed("订单不存在");
		if(!SO_RECEIVED.equals(so.getOrder_status()))
			return failed("订单尚未收货，不能评价");
		if(c.getEva_content() == null || c.getEva_content().trim().isEmpty())
			return failed("评价内容为空");
		for(SODetail d : so.getSoDetails())
		{
			if(d.getDevice_id().equals(c.getDevice_id()) && d.getColor_id().equals(c.getColor_id()))
			{
				if(d.isEvaludated())
					return failed("该商品已评价");
				d.setEvaludated(true);
				c.setEva_time(now());
				comments.computeIfAbsent(c.getDevice_id(), k -> new ArrayList<>()).add(0, c);
				return ok(null);
			}
		}
		return failed("订单中没有该商品");
	}

	/**
	 * Stand-in for the shop's back office (shipping, receipt): sets an order's status. Nothing in
	 * the app calls it; tests use it to move a paid order on to "received".
	 */
	public boolean setOrderStatus(String orderId, String status)
	{
		synchronized(store)
		{
			SO so = orders.get(orderId);
			if(so == null)
				return false;
			so.setOrder_status(status);
			return true;
		}
	}

	//------------------------------------------------------------------------------ 8001: score

	private DataFromServer score(DataFromClient dfc)
	{
		if(dfc.getJobDispatchId() != 1)
			return failed("unknown job " + dfc.getJobDispatchId());
		synchronized(store)
		{
			switch(dfc.getActionId())
			{
				case 0:
					return recharged((TokenRechangeHistory)dfc.getNewData());
				case 1: // the score packages
					return ok(new ArrayList<>(rechargeOptions));
				case 5: // the user's recharges, newest first
				{
					ArrayList<TokenRechangeHistory> list = new ArrayList<>();
					for(TokenRechangeHistory h : recharges.values())
					{
						if(h.getUser_uid().equals(dfc.getNewData()))
							list.add(0, h);
					}
					return ok(list);
				}
				default:
					return failed("unknown action " + dfc.getActionId());
			}
		}
	}

	/**
	 * A paid recharge (PayPal confirmed it on the phone): the score comes from the package that
	 * costs the paid amount; the same history id is credited once only.
	 */
	private DataFromServer recharged(TokenRechangeHistory in)
	{
		if(in == null || in.getHistory_id() == null)
			return failed("充值记录不完整");
		TokenRechangeHistory done = recharges.get(in.getHistory_id());
		if(done != null)
			return ok(done);
		Store.User u = in.getUser_uid() == null ? null : store.users.get(in.getUser_uid());
		if(u == null)
			return failed("用户不存在");
		TokenRechangeHistory option = null;
		for(TokenRechangeHistory o : rechargeOptions)
		{
			if(in.getHistory_amount() != null
					&& new BigDecimal(o.getHistory_amount()).compareTo(new BigDecimal(in.getHistory_amount())) == 0)
				option = o;
		}
		if(option == null)
			return failed("没有该充值金额");
		TokenRechangeHistory h = new TokenRechangeHistory();
		h.setHistory_id(in.getHistory_id());
		h.setUser_uid(u.uid);
		h.setHistory_amount(option.getHistory_amount());
		h.setHistory_token(option.getHistory_token());
		h.setCreate_time(now());
		recharges.put(h.getHistory_id(), h);
		u.score += Integer.parseInt(option.getHistory_token());
		return ok(h);
	}

	//------------------------------------------------------------------------------ temp_for_mall

	/** A plain placeholder: a solid PNG whose colour follows the file name. */
	private void addPicture(String name) throws IOException
	{
		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(0x404040 + (name.hashCode() & 0x7F7F7F)));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		pictures.put(name, out.toByteArray());
	}

	/** GET temp_for_mall/NAME: a goods picture, or detail_DEVICEID.html, the detail page of a device. */
	public void servePicture(HttpExchange ex) throws IOException
	{
		String name = ex.getRequestURI().getPath().substring(PICS_ROUTE.length());
		byte[] body = pictures.get(name);
		String type = "image/png";
		if(body == null && name.startsWith("detail_") && name.endsWith(".html"))
		{
			synchronized(store)
			{
				Device d = device(name.substring("detail_".length(), name.length() - ".html".length()));
				if(d != null)
				{
					body = ("<html><head><meta charset=\"utf-8\"><title>" + d.getDevice_short_name() + "</title></head><body>"
							+ "<h3>" + d.getDevice_short_name() + "</h3><p>" + d.getDevice_desc() + "</p>"
							+ "<p>" + d.getDevice_basic_info().replace("|", "<br>") + "</p>"
							+ "<p>" + d.getDevice_sale_info().replace("|", "<br>") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				}
			}
		}
		if(body == null)
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try(OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}
}
