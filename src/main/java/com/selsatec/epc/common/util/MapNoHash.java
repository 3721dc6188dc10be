package com.selsatec.epc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 按放入顺序保存键值对的 Map（遍历 keys() 时的顺序即放入顺序）。
 */
public class MapNoHash<K, V>
{
	private final LinkedHashMap<K, V> datas = new LinkedHashMap<K, V>();

	public V put(K key, V value)
	{
		return datas.put(key, value);
	}

	public V get(K key)
	{
		return datas.get(key);
	}

	public V remove(K key)
	{
		return datas.remove(key);
	}

	public boolean containsKey(K key)
	{
		return datas.containsKey(key);
	}

	/**
	 * 按放入顺序返回所有的键。
	 */
	public ArrayList<K> keys()
	{
		return new ArrayList<K>(datas.keySet());
	}

	/**
	 * 按放入顺序返回所有的值。
	 */
	public ArrayList<V> values()
	{
		return new ArrayList<V>(datas.values());
	}

	public int size()
	{
		return datas.size();
	}

	public void clear()
	{
		datas.clear();
	}
}
