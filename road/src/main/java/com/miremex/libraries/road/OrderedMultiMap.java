/*
 * Multi map from keys to lists of values that keeps keys in first-added order. add creates a key's
 * list and appends the key on first use, removeKey drops both, and get never returns null. Values
 * under a key keep insertion order and may repeat.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a multi map to support removal of all elements corresponding to a certain key.
 */
class OrderedMultiMap<T, E> implements Serializable
{
	public void add(T key, E element)
	{
		List<E> list = valuesByKey.get(key);

		if(list == null)
		{
			keys.add(key);

			list = new ArrayList<E>();
			valuesByKey.put(key, list);
		}

		list.add(element);
	}

	/**
	 * Removes only the first equal element; the key and its list stay even when the list becomes
	 * empty, so containsKey still reports it.
	 */
	public boolean remove(T key, E element)
	{
		List<E> list = valuesByKey.get(key);

		if(list != null)
		{
			return list.remove(element);
		}
		return false;
	}

	public boolean removeKey(T key)
	{
		valuesByKey.remove(key);

		return keys.remove(key);
	}

	public void removeKeys(List<T> keysToRemove)
	{
		for(T key : keysToRemove)
		{
			removeKey(key);
		}
	}

  /**
   * A missing key yields a fresh empty list that is not stored, so adding to it does not change
   * the map.
   */
  public List<E> get(T key)
	{
	  List<E> list = valuesByKey.get(key);

	  if(list == null)
		{
			list = new ArrayList<E>();
		}

	  return list;
	}

  public boolean containsKey(T key)
	{
		return valuesByKey.containsKey(key);
	}

  /**
   * Returns the internal key list itself, not a copy.
   */
  public List<T> getKeys()
	{
		return keys;
	}

  public void clear()
	{
		valuesByKey.clear();
		keys.clear();
	}

  /**
   * Each value list is copied, but keys and elements are shared with this map.
   */
  public OrderedMultiMap<T, E> copy()
	{
		OrderedMultiMap<T, E> copy = new OrderedMultiMap<T, E>();

		for(Map.Entry<T, List<E>> entry : valuesByKey.entrySet())
		{
			List<E> valueCopy = new ArrayList<E>();
			valueCopy.addAll(entry.getValue());

			copy.valuesByKey.put(entry.getKey(), valueCopy);
		}
		copy.keys.addAll(keys);

		return copy;
	}

  @Override
  public String toString()
	{
		return new StringBuilder().append(valuesByKey.size()).append(" keys").toString();
	}

  @MireMexCustomSerialization
  private transient Map<T, List<E>> valuesByKey = new LinkedHashMap<T, List<E>>();
  private List<T> keys = new ArrayList<T>();

  private static final long serialVersionUID = 1L;
}
