/*
 * Reads the names and types of a table's key columns from a MIB store through a LocalClient, in
 * one of two layouts. In the new layout a shared index under homePath@table/ holds numbered
 * @pathN, @knamN and @ktypN entries, where @pathN locates a table and the others list its keys
 * separated by commas; in the old layout each table holds its own entries. Each lookup tries the
 * new layout first and falls back to the old one on a MibException. findKeys must run before the
 * getters' lists are read.
 */
package com.bralatec.atlas.sdk.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class KeysFinder
{
	private final List<String>	keyNames = new ArrayList<>();
	private final List<String>	keyTypes = new ArrayList<>();

	private final LocalClient 	lc;
	private final String		homePath;
	private final String		tablesPath;
	/**
	 * Number of key types equal to "ContextVar" found by the last findKeys run.
	 */
	private int					contextVarsCount = 0;

	KeysFinder (LocalClient _lc, String _homePath)
	{
		lc = _lc;
		homePath = _homePath;
		tablesPath = _homePath + "@table/";
	}

	List<String> getKeyNames ()
	{
		return keyNames;
	}

	List<String> getKeyTypes ()
	{
		return keyTypes;
	}

	int getContextVarsCount ()
	{
		return contextVarsCount;
	}

	void findKeys (String tablePath)
	{
		try
		{
			newStyleCheck(tablePath);
		}
		catch (MibException ex)  // old style check
		{
			// The new-layout read may have added entries before failing, so the lists and count
			// are reset before the old layout is read.
			contextVarsCount = 0;
			keyNames.clear();
			keyTypes.clear();
			oldStyleCheck(tablePath);
		}
	}

	private void oldStyleCheck (String tablePath)
	{
		try
		{
			List<Item> mibList = lc.getEntryList(tablePath);

			for (Item item :mibList)
			{
				if (item.getType() == 2)
				{
					if(item.getName().startsWith("@knam"))
					{
						// A bare "@knam" with no index suffix is skipped; the suffix becomes the
						// list position, e.g. "@knam1" goes to index 1, so entries must arrive
						// with each index no greater than the list's current size.
						if (item.getName().length() != "@knam".length())
						{
							int i = Integer.valueOf(item.getName().substring("@knam".length()));
							String keyName = lc.getStringValue(tablePath + item.getName(), null);
							keyNames.add(i, keyName);
						}
					}
					else if (item.getName().startsWith("@ktyp"))
					{
						String keyType = lc.getStringValue(tablePath + item.getName(), null);
						// Types go by position like the names, e.g. "@ktyp2" to index 2.
						if (item.getName().length() != "@ktyp".length())
							keyTypes.add(Integer.valueOf(item.getName().substring("@ktyp".length())), keyType);

						// ContextVar is counted even for a bare "@ktyp" entry that is not stored
						// in the list.
						if (keyType.equals("ContextVar"))
							contextVarsCount++;
					}
				}
			}
		}
		catch (MibException ignore) {}
	}

	private void newStyleCheck (String tablePath) throws MibException
	{
		List<Item> mibList = lc.getEntryList(tablesPath);

		final int tableNum = findTable(tablePath, mibList);

		// Error 1009 signals that no index entry matches, which makes callers switch to the old
		// layout.
		if (tableNum < 0)
			throw new MibException(1009);

		final String keyNms = lc.getStringValue(tablesPath + "@knam" + String.valueOf(tableNum), null);
		final String keyTps = lc.getStringValue(tablesPath + "@ktyp" + String.valueOf(tableNum), null);

		// A stored list such as "id,port" becomes two entries; names and types are taken to line
		// up by position.
		final String[] names = keyNms.split(",");
		final String[] types = keyTps.split(",");

		keyNames.addAll(Arrays.asList(names));
		keyTypes.addAll(Arrays.asList(types));

		for (String type :types)
			if ("ContextVar".equals(type))
				contextVarsCount++;
	}

	private boolean compare (String findString, String patternString)
	{
		// Null on either side never matches; otherwise an exact match wins before the pattern
		// check in Utils.isMatch.
		if (findString == null || patternString == null)
			return false;

		if (findString.equals(patternString))
			return true;
		else
			return Utils.isMatch(findString, patternString);
	}

	private int findTable (String tablePath, List<Item> mibList) throws MibException
	{
		for (Item item :mibList)
		{
			if (item.getType() == 2 && item.getName().startsWith("@path"))
			{
				// "@path" has the same length as "@knam", so the rest is the table number
				int i = Integer.valueOf(item.getName().substring("@knam".length()));
				// The stored path loses its first character and is appended to homePath, e.g.
				// homePath "/h/" and stored "/t/" give "/h/t/".
				String tblPath = homePath + lc.getStringValue(tablesPath + item.getName(), null).substring(1);

				if (compare(tablePath, tblPath))
					return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the raw stored key-name value, which in the new layout is the whole comma-separated
	 * list; a failure of the old-layout read propagates to the caller.
	 */
	String getKeyName (String tablePath) throws MibException
	{
		try
		{
			return getNewStyleName(tablePath);
		}
		catch (MibException ex)  // old style check
		{
			return getOldStyleName(tablePath);
		}
	}

	private String getOldStyleName (String tablePath) throws MibException
	{
		return lc.getStringValue(tablePath + "@knam", null);
	}

	private String getNewStyleName (String tablePath) throws MibException
	{
		List<Item> mibList = lc.getEntryList(tablesPath);

		final int tableNum = findTable(tablePath, mibList);

		if (tableNum < 0)
			throw new MibException(1009);

		return lc.getStringValue(tablesPath + "@knam" + String.valueOf(tableNum), null);
	}

	String getKeyType (String tablePath) throws MibException
	{
		try
		{
			return getNewStyleType(tablePath);
		}
		catch (MibException ex)  // old style check
		{
			return getOldStyleType(tablePath);
		}
	}

	private String getOldStyleType (String tablePath) throws MibException
	{
		return lc.getStringValue(tablePath + "@ktyp", null);
	}

	private String getNewStyleType (String tablePath) throws MibException
	{
		List<Item> mibList = lc.getEntryList(tablesPath);

		final int tableNum = findTable(tablePath, mibList);

		if (tableNum < 0)
			throw new MibException(1009);

		return lc.getStringValue(tablesPath + "@ktyp" + String.valueOf(tableNum), null);
	}
}
