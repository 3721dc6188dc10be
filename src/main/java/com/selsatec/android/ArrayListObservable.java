/*
 * Wraps an ArrayList whose mutators, unless told not to, call notifyObservers with an
 * UpdateDataToObserver naming the change type and the element involved. notifyObservers is
 * overridden to call setChanged first, so every call reaches the observers; java.util.Observable
 * alone would drop a call made with no pending change. getDataList hands out the live list, so
 * edits made through it bypass notification entirely.
 */
package com.selsatec.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 可被观察的列表数据：列表内容变化时（可选地）通知所有观察者，观察者收到的参数为
 * {@link UpdateDataToObserver}（指明变化类型和相关的数据）。
 * <p>
 * 观察者在调用修改方法的线程中被通知。
 *
 * @param <T> 列表元素类型
 */
public class ArrayListObservable<T> extends Observable
{
	/** 数据变化的类型 */
	public enum UpdateTypeToObserver
	{
		/** 加入了数据 */
		add,
		/** 删除了数据 */
		remove,
		/** 替换（设置）了数据 */
		set,
		/** 未指明的变化（通常需要整体刷新） */
		unknow,
		/** 消息发送失败 */
		sendfail,
		/** 消息已读回执 */
		comread
	}

	/**
	 * 通知给观察者的变化描述。
	 */
	public static class UpdateDataToObserver<T>
	{
		/**
		 * Defaults to unknow, but the only constructor overwrites it; extraDataList stays null
		 * unless setExtraDataList is called.
		 */
		private UpdateTypeToObserver updateType = UpdateTypeToObserver.unknow;
		/** 与本次变化相关的单个数据（如新加入的那个元素），可为 null */
		private T extraData = null;
		/** 与本次变化相关的多个数据，可为 null */
		private List<T> extraDataList = null;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType()
		{
			return updateType;
		}

		public T getExtraData()
		{
			return extraData;
		}

		public List<T> getExtraDataList()
		{
			return extraDataList;
		}

		public void setExtraDataList(List<T> extraDataList)
		{
			this.extraDataList = extraDataList;
		}
	}

	private final ArrayList<T> dataList = new ArrayList<T>();

	/**
	 * 返回内部的列表对象本身（不是副本）。
	 */
	public ArrayList<T> getDataList()
	{
		return dataList;
	}

	public T get(int index)
	{
		return dataList.get(index);
	}

	/**
	 * 加入到列表末尾并通知观察者。
	 */
	public void add(T data)
	{
		add(data, true);
	}

	public void add(T data, boolean notifyObservers)
	{
		dataList.add(data);
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, data));
	}

	/**
	 * 插入到指定位置并通知观察者。
	 */
	public void add(int index, T data)
	{
		add(index, data, true);
	}

	public void add(int index, T data, boolean notifyObservers)
	{
		dataList.add(index, data);
		// An insert reports the same add type as an append and carries no index, so observers
		// cannot learn the position from this object.
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, data));
	}

	/**
	 * 替换指定位置的数据并通知观察者。
	 */
	public T set(int index, T data, boolean notifyObservers)
	{
		// ArrayList.set returns the replaced element, which goes back to the caller, while
		// observers only receive the new one.
		T old = dataList.set(index, data);
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.set, data));
		return old;
	}

	/**
	 * 删除指定位置的数据。
	 *
	 * @return 被删除的数据
	 */
	public T remove(int index, boolean notifyObservers)
	{
		T removed = dataList.remove(index);
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	/**
	 * 删除指定的数据。
	 *
	 * @return true 表示列表中有此数据并已删除
	 */
	public boolean remove(T data, boolean notifyObservers)
	{
		boolean removed = dataList.remove(data);
		// Observers hear about an object removal only when the list held an equal element; a miss
		// just returns false.
		if(removed && notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, data));
		return removed;
	}

	/**
	 * 清空列表并通知观察者。
	 */
	public void clear()
	{
		clear(true);
	}

	public void clear(boolean notifyObservers)
	{
		dataList.clear();
		// A clear is reported as remove with null data, which observers must read as everything
		// gone rather than as one element.
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, null));
	}

	/**
	 * 用给定的数据整体替换列表内容（内部列表对象不变）。
	 */
	public void putDataList(ArrayList<T> datas, boolean notifyObservers)
	{
		// Clear then addAll keeps the same list object, so references from getDataList stay valid;
		// a null datas leaves the list empty.
		dataList.clear();
		if(datas != null)
			dataList.addAll(datas);
		if(notifyObservers)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.unknow, null));
	}

	/**
	 * 移除一个观察者。
	 */
	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}

	/**
	 * 通知所有观察者（无论数据是否有过改动）。
	 */
	@Override
	public void notifyObservers(Object data)
	{
		// Without setChanged, Observable.notifyObservers returns without calling anyone; the base
		// class clears the flag again after notifying.
		setChanged();
		super.notifyObservers(data);
	}

	@Override
	public void notifyObservers()
	{
		notifyObservers(null);
	}
}
