/*
 * Caches the log level each component should use, read from the MIB under the application's
 * Configuration node. The MIB holds a common LogLevel value and a LogLevelTable whose rows, named
 * i@ plus the component, each hold their own LogLevel; a component without a row takes the common
 * level. Handlers register per component, and the first registration loads the cache from the MIB.
 * The on... callbacks then apply MIB changes and pass affected handlers the effective level
 * converted by TraceImpl.V3LogLevel. All state is static under one read/write lock, and handlers
 * are called only after the lock is released.
 */
package com.bralatec.atlas.sdk.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class AtlasLogLevelCache
{
	private static final	String	LOG_LEVEL_TABLE_PATH	= "/Configuration/LogLevelTable/";
	private static final	String	LOG_LEVEL_RECORD_PATH	= LOG_LEVEL_TABLE_PATH + "i@";
	private static final	String	LOG_LEVEL_VAR           = "LogLevel";
	private static final	String	COMMON_LOG_LEVEL_MIB_PATH           = "/Configuration/" + LOG_LEVEL_VAR;
	
	private static final	ReentrantReadWriteLock	lock                = new ReentrantReadWriteLock();
	private static final	ReentrantReadWriteLock.ReadLock	readLock	= lock.readLock();
	private static final	ReentrantReadWriteLock.WriteLock	writeLock	= lock.writeLock();

	/**
	 * Starts at minimum, and reloadLogLevels sets it back to minimum when the MIB read fails.
	 */
	private static	String	commonLogLevel = "minimum";
	/**
	 * Component name mapped to the level from its table row; a missing key means the component
	 * follows commonLogLevel.
	 */
	private static final	Map<String, String> logLevels		= new HashMap<String, String>();
	/**
	 * Components that have at least one handler, in registration order; kept in step with the keys
	 * of logHandlers.
	 */
	private static final	List<String>		existHandlers	= new ArrayList<String>();
	private static final	Map<String, List<LogLevelHandler>> logHandlers	= new HashMap<String, List<LogLevelHandler>>();
	
	private static boolean isCommonLogLevel(String componentName)
	{
		readLock.lock();
		try
		{
			return !logLevels.containsKey(componentName);
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	/**
	 * Runs after the common level changes. Components with their own table row are skipped, since
	 * their effective level did not move.
	 */
	private static void notifyAllCommonsHandlers()
	{
		List<String> componentsHandled	= new ArrayList<String>();
		
		readLock.lock();
		try
		{
			int len	= existHandlers.size();
			for (int pos = 0; pos < len; pos++)
			{
				componentsHandled.add(existHandlers.get(pos));
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		// Не секрет, что мы еще во многих местах могли заблочиться,
		// пока следующая строчка выполнялась.
		// Поэтому убеждаемся, что изменения для этого компонента были
		// совершены, и только потом будем перепосылать уведомление об
		// измении уровня логирования
		for (String componentName : componentsHandled)
		{
			if (isCommonLogLevel(componentName))
				notifyHandlers(componentName);
		}
	}
	
	/**
	 * The effective level is the component's row value, or else the common level. Handlers are
	 * copied under the read lock and called after it is released. A handler that adds or removes
	 * handlers takes the write lock, and ReentrantReadWriteLock cannot upgrade a read lock this
	 * thread still holds.
	 */
	private static void notifyHandlers(String componentName)
	{
		List<LogLevelHandler>	handlers = new ArrayList<LogLevelHandler>();
		String	level;
		
		readLock.lock();
		try
		{
			level	= logLevels.get(componentName);
			if (level == null)
				level	= commonLogLevel;
			
			List<LogLevelHandler> llh = logHandlers.get(componentName);
			if (llh != null)
			{
				int len	= llh.size();
				for (int pos = 0; pos < len; pos++)
				{
					handlers.add(llh.get(pos));
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		if (!handlers.isEmpty())
		{
			short ll	= TraceImpl.V3LogLevel.value(level);
			for (LogLevelHandler handler : handlers)
				handler.onChangeLogLevel(ll);
		}
	}
	
	/**
	 * Reads the common level, then walks every row of the table. Each row's level is stored under
	 * its component name, and that component is notified only when the value differs from the
	 * cached one.
	 */
	private static void reloadLogLevels(LocalClient lc)
	{
		String commonPath	= ContainersFactoryImpl.getAtlasRootPath(lc)
									+ ContainersFactoryImpl.getAtlasApplicationName()
									+ COMMON_LOG_LEVEL_MIB_PATH;
		String tablePath	= ContainersFactoryImpl.getAtlasRootPath(lc)
									+ ContainersFactoryImpl.getAtlasApplicationName()
									+ LOG_LEVEL_TABLE_PATH;

		String	level;
		try
		{
			level	= lc.getStringValue(commonPath, null);
		}
		catch (MibException ex)
		{
			Logger.getLogger(AtlasLogLevelCache.class.getName()).log(Level.SEVERE, "Error in {0} {1}", new Object[]{AtlasLogLevelCache.class.getName(), ex.getErrorDescription()});
			level = "minimum";
		}

		writeLock.lock();
		try
		{
			commonLogLevel	= level;
		}
		finally
		{
			writeLock.unlock();
		}

		try
		{
			List<Item> mibList	= lc.getEntryList(tablePath);

			for (int i = 0; i < mibList.size(); i++)
			{
				Item item	= mibList.get(i);
				// только записи таблицы (группы)
				if (item.getType() != 1)
					continue;
				
				String	recordName	= item.getName();
				// Drops the i@ prefix, so a row named i@Parser is stored under Parser.
				String	componentName	= recordName.substring(2);
				level	= lc.getStringValue(tablePath + recordName + '/' + LOG_LEVEL_VAR, null);
				
				String	oldLevel;
				writeLock.lock();
				try
				{
					// oldLevel is null for a row not seen before, so the first load notifies every
					// row's component.
					oldLevel = logLevels.remove(componentName);
					logLevels.put(componentName, level);
				}
				finally
				{
					writeLock.unlock();
				}
				
				if (!level.equals(oldLevel))
					notifyHandlers(componentName);
			}
		}
		catch (MibException ex)
		{
			Logger.getLogger(AtlasLogLevelCache.class.getName()).log(Level.SEVERE, "Error in {0} {1}", new Object[]{AtlasLogLevelCache.class.getName(), ex.getErrorDescription()});
		}
	}
	
	/**
	 * The empty flag is read under the same write lock that inserts the handler, so only the call
	 * that adds the first handler of all reloads from the MIB. A handler already registered for
	 * the component is not added again.
	 */
	static void addLogLevelHandler(LocalClient lc, String componentName, LogLevelHandler handler)
	{
		boolean	empty;
		writeLock.lock();
		try
		{
			empty	= logHandlers.isEmpty();
			
			List<LogLevelHandler> llh = logHandlers.get(componentName);
			if (llh == null)
			{
				existHandlers.add(componentName);
				llh = new ArrayList<LogLevelHandler>();
				logHandlers.put(componentName, llh);
			}
			if (!llh.contains(handler))
				llh.add(handler);
		}
		finally
		{
			writeLock.unlock();
		}
		
		// Загружаем из Атласа уровни логирования, только если это начало процесса
		// регистрации обработчиков. В противном случае - кэш уже не пустой
		if (empty)
			reloadLogLevels(lc);
		
		// И в любом случае нужно уведомить любой уровень логирования, даже если в Атласе
		// не указан отельно
		notifyHandlers(componentName);
	}
	
	/**
	 * A component that loses its last handler is dropped from both structures. Once every handler
	 * is gone, logHandlers is empty and the next addLogLevelHandler reloads from the MIB.
	 */
	static void removeLogLevelHandler(String componentName, LogLevelHandler handler)
	{
		writeLock.lock();
		try
		{
			List<LogLevelHandler> llh	= logHandlers.get(componentName);
			if (llh != null)
			{
				llh.remove(handler);
				if (llh.isEmpty())
				{
					existHandlers.remove(componentName);
					logHandlers.remove(componentName);
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Example: a path of root plus application plus /Configuration/LogLevelTable/i@Parser/ gives
	 * the name Parser; deeper paths are ignored. A missing or unreadable LogLevel removes the
	 * entry so the component falls back to the common level. The component is notified even when
	 * its value did not change.
	 */
	static void onGroup(LocalClient lc, String path)
	{
		String	pathPrefix	= ContainersFactoryImpl.getAtlasRootPath(lc)
									+ ContainersFactoryImpl.getAtlasApplicationName()
									+ LOG_LEVEL_RECORD_PATH;
		if (path.startsWith(pathPrefix))
		{
			String	name	= path.substring(pathPrefix.length());
			if (name.charAt(name.length() - 1) == '/')
				name = name.substring(0, name.length() - 1);	// убираем '/' на конце

			if (name.indexOf('/') >= 0)
				return;		// вложенный путь, а не запись таблицы

			String	level;
			try
			{
				level	= lc.getStringValue(pathPrefix + name + '/' + LOG_LEVEL_VAR, null);
			}
			catch (MibException ex)
			{
				level = null;
			}
			
			writeLock.lock();
			try
			{
				if (level != null)
					logLevels.put(name, level);
				else
					logLevels.remove(name);
			}
			finally
			{
				writeLock.unlock();
			}
			notifyHandlers(name);
		}
	}

	/**
	 * Removing a row's group drops its override, so the component's handlers are told the common
	 * level.
	 */
	static void onRemoveGroup(LocalClient lc, String path)
	{
		String	pathPrefix	= ContainersFactoryImpl.getAtlasRootPath(lc)
									+ ContainersFactoryImpl.getAtlasApplicationName()
									+ LOG_LEVEL_RECORD_PATH;
		if (path.startsWith(pathPrefix))
		{
			String	name	= path.substring(pathPrefix.length());
			if (name.charAt(name.length() - 1) == '/')
				name = name.substring(0, name.length() - 1);	// убираем '/' на конце

			if (name.indexOf('/') >= 0)
				return;		// вложенный путь, а не запись таблицы
			
			writeLock.lock();
			try
			{
				logLevels.remove(name);
			}
			finally
			{
				writeLock.unlock();
			}
			notifyHandlers(name);
		}
	}

	/**
	 * newName is the bare record name, and with no handlers registered the whole table is reloaded
	 * instead. Otherwise the cached level moves from the old component name to the new one and
	 * both are notified: the old name now resolves to the common level, the new one to the moved
	 * value.
	 */
	static void onRenameGroup(LocalClient lc, String path, String newName)
	{
		String	pathPrefix	= ContainersFactoryImpl.getAtlasRootPath(lc)
									+ ContainersFactoryImpl.getAtlasApplicationName()
									+ LOG_LEVEL_RECORD_PATH;
		if (path.startsWith(pathPrefix))
		{
			boolean	empty;
			readLock.lock();
			try
			{
				empty	= logHandlers.isEmpty();
			}
			finally
			{
				readLock.unlock();
			}
			
			if (empty)
			{
				reloadLogLevels(lc);
			}
			else
			{
				String	oldName	= path.substring(pathPrefix.length());
				if (oldName.charAt(oldName.length() - 1) == '/')
					oldName = oldName.substring(0, oldName.length() - 1);	// убираем '/' на конце

				if (oldName.indexOf('/') >= 0)
					return;		// вложенный путь, а не запись таблицы
				if (newName.startsWith("i@"))
					newName = newName.substring(2);	// the record's component name, as rows are kept

				writeLock.lock();
				try
				{
					String level = logLevels.remove(oldName);
					if (level != null)
						logLevels.put(newName, level);
				}
				finally
				{
					writeLock.unlock();
				}

				notifyHandlers(oldName);
				notifyHandlers(newName);
			}
		}
	}
	
	/**
	 * A value set on the common LogLevel notifies every component that follows it, and only when
	 * the value changed. A string value set on a LogLevel inside a table row updates that row's
	 * component and notifies it only on change.
	 */
	static void onSetValue(LocalClient lc, String path, String value, short type)
	{
		String	commonVariable	= ContainersFactoryImpl.getAtlasRootPath(lc)
										+ ContainersFactoryImpl.getAtlasApplicationName()
										+ "/Configuration/"
										+ LOG_LEVEL_VAR;
		
		if (path.equals(commonVariable))
		{
			// только строковые значения
			if (type == 2)
			{
				String oldLevel;
				readLock.lock();
				try
				{
					oldLevel = commonLogLevel;
				}
				finally
				{
					readLock.unlock();
				}
			
				if (!oldLevel.equals(value))
				{
					writeLock.lock();
					try
					{
						commonLogLevel	= value;
					}
					finally
					{
						writeLock.unlock();
					}
					notifyAllCommonsHandlers();
				}
			}
		}
		else
		{
			String	name	= getAtlasTableRecordName(lc, path);
			if ((name != null) && path.endsWith(LOG_LEVEL_VAR) && (type == 2))
			{
				boolean	changed	= false;
				writeLock.lock();
				try
				{
					// The new value replaces the old one under one write lock, so readers never see a
					// half-done update.
					String	oldValue	= logLevels.put(name, value);
					if (!value.equals(oldValue))
					{
						changed	= true;
					}
				}
				finally
				{
					writeLock.unlock();
				}
			
				if (changed)
					notifyHandlers(name);
			}
		}
	}

	/**
	 * Returns null for a path outside the table. Example: a path ending in
	 * LogLevelTable/i@Parser/LogLevel leaves i@Parser/LogLevel. Then begin is 2, the last
	 * character is not a slash, and end is lastIndexOf of the slash, 8, so substring(2, 8) gives
	 * Parser. With a trailing slash, i@Parser/ gives end 8 and the same name.
	 */
	private static String getAtlasTableRecordName(LocalClient lc, String path)
	{
		String	name	= null;
		String	tablePath	= ContainersFactoryImpl.getAtlasRootPath(lc) + ContainersFactoryImpl.getAtlasApplicationName() + LOG_LEVEL_TABLE_PATH;
		
		if (path.startsWith(tablePath))
		{
			name	= path.substring(tablePath.length());
			int		begin	= 0;
			int		end	= name.length() - 1;

			if (name.startsWith("i@"))
			{
				begin	= 2;
			}
			if (name.charAt(name.length() - 1) != '/')
			{
				end	= name.lastIndexOf("/");
			}

			name	= name.substring(begin, end);
		}
		
		return name;
	}
}
