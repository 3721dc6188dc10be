package com.selsatec.epc.common.util;

import java.util.HashMap;

/**
 * 便于链式构造的 HashMap（常用于拼装提交给服务端的 JSON 参数）。
 * <p>
 * 用法：RestHashMap.n().p("k1", v1).p("k2", v2)
 */
public class RestHashMap<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public static RestHashMap<String, Object> n()
	{
		return new RestHashMap<String, Object>();
	}

	/**
	 * 放入一个键值对并返回本对象。
	 */
	public RestHashMap<K, V> p(K key, V value)
	{
		this.put(key, value);
		return this;
	}
}
