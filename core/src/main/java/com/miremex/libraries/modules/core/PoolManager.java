/*
 * Keeps a factory and a stack of freed objects per class under one lock. getObject pops the most
 * recently freed object of that class or asks the factory for a new one, and freeObject pushes one
 * back. addFactory must come first for a class, since both other calls look up its pool.
 */
package com.miremex.libraries.modules.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pools of reusable objects, one per class: {@link #getObject} hands out a freed object of the
 * class (as it was left) or a new one from the class's factory, {@link #freeObject} takes one back.
 * Safe to use from several threads.
 */
public class PoolManager {
	private final Map<Class<?>, IPoolFactory<?>> factories = new LinkedHashMap<>();
	private final Map<Class<?>, Deque<Object>> pools = new LinkedHashMap<>();

	public synchronized <T> void addFactory(Class<T> type, IPoolFactory<? extends T> factory) {
		factories.put(type, factory);
		// Registering a class again replaces its factory and starts an empty pool, dropping
		// objects freed before.
		pools.put(type, new ArrayDeque<>());
	}

	/** {@code type} must have a factory. */
	public synchronized Object getObject(Class<?> type) {
		Deque<Object> pool = pools.get(type);
		// Stack order: the object freed last is handed out first. A class without a factory has no
		// pool and gets a NullPointerException here.
		return pool.isEmpty() ? factories.get(type).create() : pool.pop();
	}

	public synchronized void freeObject(Class<?> type, Object object) {
		pools.get(type).push(object);
	}
}
