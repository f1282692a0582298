package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;

public class ContainersFactoryCreatorImpl {

	/** Версия реализации фабрики контейнеров */
	private static final int IMPLEMENTATION_VERSION = 1;

	/**
	 * Создание фабрики контейнеров
	 * 
	 * @return фабрика контейнеров
	 */
	public static ContainersFactory createFactory() {
		// A new factory is created on every call; nothing is cached.
		return new ContainersFactoryImpl();
	}

	/**
	 * Возвращает версию реализации фабрики контейнеров
	 * 
	 * @return версия реализации фабрики контейнеров
	 */
	public static Integer getImplementationVersion() {
		return IMPLEMENTATION_VERSION;
	}

}
