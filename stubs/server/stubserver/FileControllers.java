/*
 * Part of the server replacement (stand-in for the chat backend): the file controllers under
 * /RainbowChatServer/ (multipart uploads, downloads, chunked big-file and short-video uploads with
 * resumable downloads, the new client APK) and the processor that tells how much of a big file the
 * server holds. Files are kept under Store.dataDir.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class FileControllers
{
	public static final String DIR_AVATAR = "avatar";
	public static final String DIR_IMAGE = "image";
	public static final String DIR_VOICE = "voice";
	public static final String DIR_PHOTO = "photo";
	public static final String DIR_PVOICE = "pvoice";
	public static final String DIR_GROUP_AVATAR = "gavatar";
	public static final String DIR_BIG_FILE = "bigfile";
	public static final String DIR_SHORT_VIDEO = "shortvideo";
	public static final String DIR_SHORT_VIDEO_THUMB = "shortvideo_thumb";

	private final Store store;

	public FileControllers(Store store)
	{
		this.store = store;
	}

	/** Handles every request under the route but rest_post. */
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String name = path.startsWith(HttpApi.ROUTE) ? path.substring(HttpApi.ROUTE.length()) : path;
			while(name.startsWith("/"))
				name = name.substring(1);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			switch(name)
			{
				case "UserAvatarUploader":
				{
					Multipart m = Multipart.read(ex);
					String uid = m.fields.get("user_uid");
					Store.User u;
					synchronized(store)
					{
						u = store.users.get(uid);
					}
					if(u == null || m.file == null)
					{
						send(ex, 400, "0");
						return;
					}
					String fileName = fileName(m, uid + ".jpg");
					save(DIR_AVATAR, fileName, m.file);
					synchronized(store)
					{
						u.avatarFileName = fileName;
					}
					send(ex, 200, "1");
					return;
				}
				case "UserAvatarDownloader":
				{
					String fileName = q.get("file_name");
					if(empty(fileName))
					{
						synchronized(store)
						{
							Store.User u = store.users.get(q.get("user_uid"));
							fileName = u == null ? null : u.avatarFileName;
						}
					}
					download(ex, DIR_AVATAR, fileName, 0);
					return;
				}
				case "MsgImageUploader":
					upload(ex, DIR_IMAGE, -1);
					return;
				case "MsgVoiceUploader":
					upload(ex, DIR_VOICE, -1);
					return;
				case "MyPhotoUploder":
					upload(ex, DIR_PHOTO, 0);
					return;
				case "MyVoiceUploader":
					upload(ex, DIR_PVOICE, 1);
					return;
				case "ShortVideoThumbUploader":
					upload(ex, DIR_SHORT_VIDEO_THUMB, -1);
					return;
				case "BinaryDownloader":
				{
					String dir = binaryDir(q.get("action"));
					if(dir == null)
					{
						send(ex, 404, "");
						return;
					}
					String fileName = q.get("file_name");
					// 相册缩略图（th_前缀）不存在时给原图
					if(DIR_PHOTO.equals(dir) && fileName != null && fileName.startsWith("th_") && !file(dir, fileName).exists())
						fileName = fileName.substring(3);
					download(ex, dir, fileName, 0);
					return;
				}
				case "BigFileUploader":
					chunk(ex, DIR_BIG_FILE);
					return;
				case "ShortVideoUploader":
					chunk(ex, DIR_SHORT_VIDEO);
					return;
				case "BigFileDownloader":
					download(ex, DIR_BIG_FILE, q.get("file_md5"), parseLong(q.get("skip_length")));
					return;
				case "ShortVideoDownloader":
				{
					String fileName = q.get("file_name");
					if(empty(fileName) || !file(DIR_SHORT_VIDEO, fileName).exists())
						fileName = q.get("file_md5");
					download(ex, DIR_SHORT_VIDEO, fileName, parseLong(q.get("skip_length")));
					return;
				}
				case "ShortVideoThumbDownloader":
					download(ex, DIR_SHORT_VIDEO_THUMB, q.get("file_name"), 0);
					return;
				case "ClientApkDownloader":
				{
					// 新版本的安装包：stub.apk.file所指的文件
					String apk = System.getProperty("stub.apk.file");
					download(ex, apk == null ? null : new File(apk), 0);
					return;
				}
				default:
					send(ex, 404, "");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		}
	}

	/** The folder of a BinaryDownloader action. */
	private static String binaryDir(String action)
	{
		if(action == null)
			return null;
		switch(action)
		{
			case "voice_d":
				return DIR_VOICE;
			case "pvoice_d":
				return DIR_PVOICE;
			case "image_d":
				return DIR_IMAGE;
			case "photo_d":
				return DIR_PHOTO;
			case "gavartar_d":
				return DIR_GROUP_AVATAR;
			default:
				return null;
		}
	}

	/**
	 * A single-request upload: fields user_uid, file_name and the file. A profile resource
	 * (resType 0 photo, 1 voice) is also listed under the user.
	 */
	private void upload(HttpExchange ex, String dir, int resType) throws IOException
	{
		Multipart m = Multipart.read(ex);
		if(m.file == null)
		{
			send(ex, 400, "0");
			return;
		}
		String fileName = fileName(m, null);
		if(fileName == null)
		{
			send(ex, 400, "0");
			return;
		}
		save(dir, fileName, m.file);
		// 照片的缩略图（"th_"+照片名，SendImageHelper.THUMB_FILE_NAME_PREFIX）随照片保存，不单独列为一张照片
		if(resType >= 0 && !(resType == 0 && fileName.startsWith("th_")))
		{
			synchronized(store)
			{
				Store.User u = store.users.get(m.fields.get("user_uid"));
				if(u == null)
				{
					send(ex, 400, "0");
					return;
				}
				Store.ProfileRes r = new Store.ProfileRes();
				r.id = store.newId();
				r.type = resType;
				r.fileName = fileName;
				r.size = m.file.length;
				r.time = System.currentTimeMillis();
				u.resources.add(r);
			}
		}
		send(ex, 200, "1");
	}

	/**
	 * One chunk of a big file: fields file_md5, file_name, chunk (1-based), chunks and the file.
	 * With every chunk present the file is put together (named by its md5, and by its name too).
	 */
	private void chunk(HttpExchange ex, String dir) throws IOException
	{
		Multipart m = Multipart.read(ex);
		String md5 = m.fields.get("file_md5");
		int chunk = (int)parseLong(m.fields.get("chunk"));
		int chunks = (int)parseLong(m.fields.get("chunks"));
		if(!safe(md5) || m.file == null || chunk < 1 || chunks < chunk)
		{
			send(ex, 400, "0");
			return;
		}
		synchronized(this)
		{
			save(dir, md5 + ".part" + chunk, m.file);
			if(chunkCount(dir, md5) >= chunks)
			{
				File whole = file(dir, md5 + ".tmp");
				try(OutputStream out = new FileOutputStream(whole))
				{
					for(int i = 1; i <= chunks; i++)
						Files.copy(file(dir, md5 + ".part" + i).toPath(), out);
				}
				Files.move(whole.toPath(), file(dir, md5).toPath(), StandardCopyOption.REPLACE_EXISTING);
				for(int i = 1; i <= chunks; i++)
					file(dir, md5 + ".part" + i).delete();
				String fileName = m.fields.get("file_name");
				if(safe(fileName) && !fileName.equals(md5))
					Files.copy(file(dir, md5).toPath(), file(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		send(ex, 200, "1");
	}

	/** How many chunks, counted from the first, the server holds. */
	private int chunkCount(String dir, String md5)
	{
		int n = 0;
		while(file(dir, md5 + ".part" + (n + 1)).exists())
			n++;
		return n;
	}

	private void download(HttpExchange ex, String dir, String fileName, long skip) throws IOException
	{
		download(ex, safe(fileName) ? file(dir, fileName) : null, skip);
	}

	/** Sends a file from byte `skip` on; 404 when it isn't there. */
	private static void download(HttpExchange ex, File f, long skip) throws IOException
	{
		if(f == null || !f.isFile())
		{
			send(ex, 404, "");
			return;
		}
		long len = f.length();
		skip = Math.max(0, Math.min(skip, len));
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, len - skip == 0 ? -1 : len - skip);
		try(InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody())
		{
			long skipped = 0;
			while(skipped < skip)
				skipped += in.skip(skip - skipped);
			byte[] buf = new byte[64 * 1024];
			int r;
			while((r = in.read(buf)) > 0)
				out.write(buf, 0, r);
		}
	}

	/** PROCESSOR_FILE: how much of a big file (type 0) or short video (type 1) the server holds. */
	public class Info extends JobProcessor
	{
		public Info()
		{
			super(FileControllers.this.store);
		}

		@Override
		protected String handle(int job, int action, JSONObject in, Out out)
		{
			if(job != HttpRestHelper.JOB_GET_BIG_FILE_INFO)
				throw unknownJob(job);
			String md5 = in.getString("file_md5");
			String dir = "1".equals(in.getString("file_type")) ? DIR_SHORT_VIDEO : DIR_BIG_FILE;
			JSONObject o = new JSONObject();
			int count;
			synchronized(FileControllers.this)
			{
				count = safe(md5) ? chunkCount(dir, md5) : 0;
				if(safe(md5) && file(dir, md5).isFile())
					o.put("retCode", "1");
				else
					o.put("retCode", count > 0 ? "2" : "0");
			}
			o.put("chunkCount", String.valueOf(count));
			return o.toJSONString();
		}
	}

	//------------------------------------------------------------------ helpers

	private File file(String dir, String fileName)
	{
		return new File(new File(store.dataDir, dir), fileName);
	}

	private void save(String dir, String fileName, byte[] data) throws IOException
	{
		File f = file(dir, fileName);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** The file_name field, else the part's file name, else `def`; null when not a plain name. */
	private static String fileName(Multipart m, String def)
	{
		String n = m.fields.get("file_name");
		if(empty(n))
			n = m.fileName;
		if(empty(n))
			n = def;
		return safe(n) ? n : null;
	}

	/** A plain file name (no folders). */
	private static boolean safe(String name)
	{
		return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
	}

	private static boolean empty(String s)
	{
		return s == null || s.isEmpty();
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

	static void send(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if(raw == null)
			return q;
		for(String kv : raw.split("&"))
		{
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try
			{
				q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
			catch(Exception e)
			{
				q.put(k, v);
			}
		}
		return q;
	}

	/** A multipart/form-data body: its text fields and its one file. */
	static class Multipart
	{
		final Map<String, String> fields = new HashMap<>();
		byte[] file;
		String fileName;

		static Multipart read(HttpExchange ex) throws IOException
		{
			Multipart m = new Multipart();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int bi = type == null ? -1 : type.indexOf("boundary=");
			if(bi < 0)
				return m;
			String boundary = type.substring(bi + 9).trim();
			if(boundary.startsWith("\""))
				boundary = boundary.substring(1, boundary.length() - 1);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try(InputStream in = ex.getRequestBody())
			{
				byte[] buf = new byte[64 * 1024];
				int r;
				while((r = in.read(buf)) > 0)
					bos.write(buf, 0, r);
			}
			byte[] body = bos.toByteArray();
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

			int pos = indexOf(body, delim, 0);
			while(pos >= 0)
			{
				int start = pos + delim.length;
				// "--" after the delimiter ends the body
				if(start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				start += 2; // CRLF
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delim, start);
				if(headerEnd < 0 || next < 0)
					break;
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				int dataStart = headerEnd + 4;
				int dataEnd = next - 2; // CRLF before the delimiter
				byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
				System.arraycopy(body, dataStart, data, 0, data.length);

				String name = param(headers, "name");
				String filename = param(headers, "filename");
				if(filename != null)
				{
					m.file = data;
					m.fileName = filename;
				}
				else if(name != null)
					m.fields.put(name, new String(data, StandardCharsets.UTF_8));
				pos = next;
			}
			return m;
		}

		/** A parameter (name="...") of the Content-Disposition header. */
		private static String param(String headers, String key)
		{
			String k = " " + key + "=\"";
			int i = headers.indexOf(k);
			if(i < 0)
				k = ";" + key + "=\"";
			i = headers.indexOf(k);
			if(i < 0)
				return null;
			int s = i + k.length();
			int e = headers.indexOf('"', s);
			return e < 0 ? null : headers.substring(s, e);
		}

		private static int indexOf(byte[] data, byte[] pattern, int from)
		{
			outer:
			for(int i = Math.max(0, from); i <= data.length - pattern.length; i++)
			{
				for(int j = 0; j < pattern.length; j++)
				{
					if(data[i + j] != pattern[j])
						continue outer;
				}
				return i;
			}
			return -1;
		}
	}
}
