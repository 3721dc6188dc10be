/*
 * Part of the server replacement (stand-in for the chat backend): the wallet (red packets paid
 * from the balance, bills, bank cards) and gifts (sent with score, exchanged back into score). A
 * balance or score only grows when a test's own call sets it, or from packets and gifts received.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class WalletProcessor
{
	/** A red packet can be opened for this long. */
	public static final long RED_PACKET_TTL = 24 * 3600 * 1000L;

	/** PROCESSOR_WALLET: red packets, bills, bank cards. */
	public static class Wallet extends JobProcessor
	{
		public Wallet(Store store)
		{
			super(store);
		}

		@Override
		protected String handle(int job, int action, JSONObject in, Out out)
		{
			Store.User u = store.users.get(in.getString("user_uid"));
			switch(job)
			{
				case HttpRestHelper.JOB_SEND_RED_PACKET:
				{
					long amount = parseLong(in.getString("amount"));
					int number = (int)parseLong(in.getString("number"));
					if(u == null || amount <= 0 || number <= 0 || amount < number)
						return result(1, null, "红包参数错误");
					if(u.balance < amount)
						return result(3, null, "余额不足，请先充值");
					Store.RedPacket p = new Store.RedPacket();
					p.id = "rp" + store.newId();
					p.senderUid = u.uid;
					p.targetId = in.getString("mis_user_uid");
					p.chatType = in.getIntValue("chat_type");
					p.desc = in.getString("desc");
					p.amount = amount;
					p.number = number;
					p.time = System.currentTimeMillis();
					split(p, "0".equals(in.getString("type")));
					store.redPackets.put(p.id, p);
					u.balance -= amount;
					Store.User friend = store.users.get(p.targetId);
					Store.Group group = store.groups.get(p.targetId);
					bill(u, -amount, p.chatType == 1 && friend != null ? "发红包给" + friend.nickname
							: "发红包到群" + (group == null ? p.targetId : group.name), p.chatType == 1 ? p.targetId : null);
					return result(0, p.id, null);
				}
				case HttpRestHelper.JOB_OPEN_RED_PACKET:
				{
					Store.RedPacket p = store.redPackets.get(in.getString("redpack_id"));
					if(u == null || p == null)
						return result(2, null, "红包不存在");
					for(String[] t : p.taken)
					{
						if(t[0].equals(u.uid))
							return result(6, null, "已经领过该红包");
					}
					// 一对一聊天中发红包的人只能查看记录
					if(p.chatType == 1 && u.uid.equals(p.senderUid))
						return result(0, new JSONObject(), null);
					if(p.chatType == 1 && !u.uid.equals(p.targetId))
						return result(7, null, "不能领取该红包");
					if(p.left.isEmpty())
						return result(5, null, "红包已被领完");
					if(System.currentTimeMillis() - p.time > RED_PACKET_TTL)
						return result(4, null, "红包已过期");
					long got = p.left.remove(0);
					p.taken.add(new String[]{u.uid, String.valueOf(got), String.valueOf(System.currentTimeMillis())});
					u.balance += got;
					Store.User sender = store.users.get(p.senderUid);
					bill(u, got, "领取" + (sender == null ? p.senderUid : sender.nickname) + "的红包", p.senderUid);
					JSONObject v = new JSONObject();
					v.put("result", 1);
					v.put("amount", got);
					return result(0, v, null);
				}
				case HttpRestHelper.JOB_GET_RED_PACKET_RECORDS:
				{
					Store.RedPacket p = store.redPackets.get(in.getString("redpack_id"));
					if(p == null)
						return result(2, null, "红包不存在");
					JSONArray records = new JSONArray();
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					for(String[] t : p.taken)
					{
						Store.User taker = store.users.get(t[0]);
						JSONObject r = new JSONObject();
						r.put("obtain_user_uid", t[0]);
						r.put("obtain_amount", t[1]);
						r.put("obtain_time", f.format(new Date(Long.parseLong(t[2]))));
						r.put("obtain_user_nickname", taker == null ? t[0] : taker.nickname);
						r.put("obtain_user_head", taker == null ? null : taker.avatarFileName);
						records.add(r);
					}
					JSONObject v = new JSONObject();
					v.put("amount", p.amount);
					v.put("number", p.number);
					v.put("record", records);
					return result(0, v, null);
				}
				case HttpRestHelper.JOB_GET_BILLS:
				{
					// 每行的字段即账单列表（BillRecordAdapter）显示的：对方的头像、说明、时间、金额（元）
					JSONArray a = new JSONArray();
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if(u != null)
					{
						String type = in.getString("type");
						for(int i = u.bills.size() - 1; i >= 0; i--)
						{
							Store.Bill b = u.bills.get(i);
							if(("0".equals(type) || "1".equals(type)) && !type.equals(b.type))
								continue;
							Store.User peer = store.users.get(b.peerUid);
							JSONObject o = new JSONObject();
							o.put("obtain_user_uid", b.peerUid);
							o.put("obtain_user_head", peer == null ? null : peer.avatarFileName);
							o.put("obtain_user_nickname", b.desc);
							o.put("obtain_time", f.format(new Date(b.time)));
							o.put("obtain_amount", String.format(Locale.ROOT, "%+.2f元", b.amount / 100.0));
							a.add(o);
						}
					}
					return result(0, a, null);
				}
				case HttpRestHelper.JOB_ADD_BANK_CARD:
				{
					String no = in.getString("card_no");
					if(u == null)
						return result(1, null, "用户不存在");
					if(no == null || !no.matches("[0-9]{12,19}") || empty(in.getString("holder")))
						return result(1, null, "银行卡信息无效");
					Store.BankCard c = new Store.BankCard();
					c.cardNo = no;
					c.holder = in.getString("holder");
					c.bankName = in.getString("bank_name");
					u.bankCards.removeIf(x -> x.cardNo.equals(no));
					u.bankCards.add(c);
					return result(0, "添加成功", null);
				}
				case HttpRestHelper.JOB_GET_BANK_CARDS:
				{
					// 每行的字段即卡列表（CardAdapter）显示的CardBean：卡号、卡类型、银行名称（添加的都是储蓄卡）
					JSONArray a = new JSONArray();
					if(u != null)
					{
						for(Store.BankCard c : u.bankCards)
						{
							JSONObject o = new JSONObject();
							o.put("card_Num", c.cardNo);
							o.put("card_Type", "储蓄卡");
							o.put("card_name", c.bankName);
							a.add(o);
						}
					}
					return result(0, a, null);
				}
				default:
					throw unknownJob(job);
			}
		}

		/** Splits the packet's amount into its number of parts: random (lucky packet) or equal. */
		private void split(Store.RedPacket p, boolean lucky)
		{
			long left = p.amount;
			for(int k = p.number; k > 1; k--)
			{
				long part;
				if(lucky)
				{
					// 至少1分，且给后面的每个红包至少留1分；上限为剩余平均值的两倍
					long max = Math.min(left - (k - 1), 2 * left / k);
					part = 1 + store.randomLong(Math.max(1, max));
				}
				else
					part = p.amount / p.number;
				p.left.add(part);
				left -= part;
			}
			p.left.add(left);
		}

		private static void bill(Store.User u, long amount, String desc, String peerUid)
		{
			Store.Bill b = new Store.Bill();
			b.type = "0";
			b.amount = amount;
			b.desc = desc;
			b.peerUid = peerUid;
			b.time = System.currentTimeMillis();
			u.bills.add(b);
		}

		private static long parseLong(String s)
		{
			try
			{
				return s == null ? 0 : Long.parseLong(s.trim());
			}
			catch(NumberFormatException e)
			{
				return 0;
			}
		}
	}

	/** PROCESSOR_GIFT: send gifts, exchange received gifts for score, score, gift lists. */
	public static class Gifts extends JobProcessor
	{
		public Gifts(Store store)
		{
			super(store);
		}

		@Override
		protected String handle(int job, int action, JSONObject in, Out out)
		{
			switch(job)
			{
				case HttpRestHelper.JOB_SEND_GIFT:
				{
					Store.User src = store.users.get(in.getString("src_uid"));
					Store.User dest = store.users.get(in.getString("dest_uid"));
					Store.Gift gift = store.gifts.get(in.getString("gift_ident"));
					if(src == null || dest == null || gift == null)
						return gift(3, src == null ? 0 : src.score);
					if(src.score < gift.price)
						return gift(2, src.score);
					src.score -= gift.price;
					Integer n = dest.giftPackage.get(gift.ident);
					dest.giftPackage.put(gift.ident, n == null ? 1 : n + 1);
					return gift(0, src.score);
				}
				case HttpRestHelper.JOB_GIFTS_TO_SCORE:
				{
					Store.User u = store.users.get(in.getString("user_uid"));
					if(u == null)
						return gift(3, 0);
					if(u.giftPackage.isEmpty())
						return gift(3, u.score);
					for(Map.Entry<String, Integer> e : u.giftPackage.entrySet())
					{
						Store.Gift g = store.gifts.get(e.getKey());
						if(g != null)
							u.score += g.price * e.getValue();
					}
					u.giftPackage.clear();
					return gift(0, u.score);
				}
				case HttpRestHelper.JOB_GET_SCORE:
				{
					Store.User u = store.users.get(in.getString("user_uid"));
					return String.valueOf(u == null ? 0 : u.score);
				}
				case HttpRestHelper.JOB_GET_GIFTS:
				{
					JSONArray a = new JSONArray();
					for(Store.Gift g : store.gifts.values())
					{
						JSONObject o = new JSONObject();
						o.put("gift_ident", g.ident);
						o.put("gift_name", g.name);
						o.put("price", g.price);
						o.put("res_drawable_id", g.resDrawableId);
						a.add(o);
					}
					return a.toJSONString();
				}
				case HttpRestHelper.JOB_GET_GIFTS_IN_PACKAGE:
				{
					JSONArray a = new JSONArray();
					Store.User u = store.users.get(in.getString("user_uid"));
					if(u != null)
					{
						for(Map.Entry<String, Integer> e : u.giftPackage.entrySet())
						{
							JSONObject o = new JSONObject();
							o.put("gift_ident", e.getKey());
							o.put("gift_count", e.getValue());
							a.add(o);
						}
					}
					return a.toJSONString();
				}
				default:
					throw unknownJob(job);
			}
		}

		/** A GiftProcessResult's JSON text. */
		private static String gift(int code, int score)
		{
			JSONObject o = new JSONObject();
			o.put("resultCode", code);
			o.put("resultValue", String.valueOf(score));
			return JSON.toJSONString(o);
		}
	}
}
