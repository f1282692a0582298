/*
 * Loads per-variable statistics settings from the @stat/ group under a home path and answers which
 * aggregations and linked paths apply to a statistics variable. The constructor reads each
 * @path<index> entry together with its matching @agr, @names, @ri and @link entries. It resets the
 * variable through StatisticsResetter and keys the parsed settings by the variable path. Lookups
 * try the exact path, then keys containing '*' through Utils.isMatch, and cache the outcome under
 * the exact path, empty results included; clearCacheByPath drops such cached entries. The maps are
 * shared across threads and guarded by one read-write lock.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

// get the path for variable and get aggregation types (read stat flags!)
class StatisticsConfiguration {

	// all symbols and _ , &, !, brackets
	protected static final String symbols_pattern = "[\\\\s\\\\w\\\\@\\_\\\\<\\\\>\\\\&\\\\!\\\\.\\\\[\\\\]\\\\(\\\\)\\\\-\\\\/]+";
	/**
	 * Holds both configured keys, which may contain '*', and keys cached from lookups. An empty
	 * array marks a path that matched nothing.
	 */
	private final Map<String, StatisticsParameters[]> aggr_params_map = new HashMap<String, StatisticsParameters[]>();
	/**
	 * Keyed the same way as aggr_params_map, holding the parsed link lists.
	 */
	private final Map<String, String[]> links_map = new HashMap<String, String[]>();
	private final Set<Pattern> reg_exps = new HashSet<Pattern>();
	private final Set<String> configured_paths = new HashSet<String>();
	final private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	final private ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
	final private ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();
	private String home_path;
	private String home_path_wo_slash;
	private LocalClient lc;
	private StatisticsResetter resetter;
	private boolean isInvalide = false;

	protected StatisticsConfiguration(String home_path, LocalClient lc) {
		this.home_path = home_path;
		// home_path must be non-empty, and its last character, expected to be the trailing slash,
		// is dropped.
		home_path_wo_slash = home_path.substring(0, home_path.length() - 1);
		this.lc = lc;
		resetter = new StatisticsResetter(home_path_wo_slash, lc);
		String stat_path = home_path + "@stat/";
		// get key value sets from the stat
		List<Item> mibList = null;

		try {
			mibList = lc.getEntryList(stat_path);
			if (mibList.size() > 0) {
				for (Item item : mibList) {
					// Only type 2 entries whose name begins with @path are read. The rest of the
					// name is the index, e.g. @path3 gives "3" and the siblings @agr3, @names3,
					// @ri3 and @link3.
					if (item.getType() == 2 && item.getName().indexOf("@path") == 0) {
						String statParamPath = stat_path + item.getName();
						String index = item.getName().substring(5);
						try {
							String statVarPath = lc.getStringValue(statParamPath, null);
							// The variable is reset before any of its settings are read.
							resetter.resetVar(statVarPath);
							
							String statAggrPath = stat_path + "@agr" + index;
							String aggregation_types = lc.getStringValue(statAggrPath, null);
							String statNamesPath = stat_path + "@names" + index;
							String names = lc.getStringValue(statNamesPath, null);
							String statPreAggrsPath = stat_path + "@ri" + index;
							String pre_aggrs = lc.getStringValue(statPreAggrsPath, null);

							StatisticsParameters[] stat_params = parseParameters(aggregation_types, names, pre_aggrs);
							
							aggr_params_map.put(statVarPath, stat_params);
							configured_paths.add(statVarPath);
							String linksPath = stat_path + "@link" + index;
							String links = lc.getStringValue(linksPath, null);
							// An empty @link value stores no links entry.
							if (!links.isEmpty())
								links_map.put(statVarPath, parseLinks(links));
							
						} catch (MibException ex) {
							// A MIB error skips the rest of this entry, and any settings already
							// stored for it stay.
							continue;
						}

					}

				}
			}
		} catch (MibException ex) {
			isInvalide = true;
		}

	}

	public boolean isInvalide() {
		return isInvalide;
	}

	private Set<Pair<String, Integer>> getMibStatisticsVariablesList() {
		return getMibStatisticsVariablesList(home_path);
	}

	/**
	 * Walks the tree below path depth first, skipping names that start with '@' and recursing into
	 * type 1 items. It collects leaf items of types 12, 5, 6, 9 or 10 whose flags have the lowest
	 * bit set. MIB errors silently drop the affected item or subtree.
	 */
	private Set<Pair<String, Integer>> getMibStatisticsVariablesList(String path) {
		Set<Pair<String, Integer>> result = new HashSet<Pair<String, Integer>>();

		try {
			List<Item> items = lc.getEntryList(path);
			for (Item item : items) {
				String item_name = item.getName();
				if (item_name.indexOf("@") != 0) {
					String full_path = path + item.getName();
					if (item.getType() == 1) {
						full_path += "/";
						result.addAll(getMibStatisticsVariablesList(full_path));
					} else {
						try {
							if (item.getType() == 12 || item.getType() == 5
									|| item.getType() == 6
									|| item.getType() == 9
									|| item.getType() == 10) {
								int flags = lc.getFlags(full_path);
								if ((flags & 1) != 0) {
									// Starting at home_path.length() - 1 keeps the leading slash,
									// e.g. home "/a/" and full path "/a/b/c" give "/b/c".
									String relative_path = full_path.substring(home_path.length() - 1,
											full_path.length());
									result.add(new Pair<String, Integer>(relative_path, item.getType()));
								}
							}
						} catch (MibException ex) {
						}
					}
				}
			}
		} catch (MibException ex) {
		}

		return result;
	}

	private String[] parseLinks(String links) {
		return links.split("\\s*\\,\\s*"); // it should split by comma with
											// whitespace (maybe) in the middle
	}

	/**
	 * Splits the three comma lists and pairs them by position. E.g. aggregations "sum, maximum",
	 * names "total" and pre-aggregations "m" yield one parameter named total using sum and minute;
	 * maximum is dropped because it has no name.
	 */
	private StatisticsParameters[] parseParameters(String aggregations, String names, String pre_aggrs) {
		String[] splitted = aggregations.split("\\s*\\,\\s*"); // it should split by comma
										// with whitespace (maybe) in the
										// middle
		String[] splitted_names = names.split("\\s*\\,\\s*");
		String[] splitted_pre_aggrs = pre_aggrs.split("\\s*\\,\\s*");

		// Only aggregations that have a name are kept. A missing @ri entry takes the default
		// pre-aggregation.
		StatisticsParameters[] res = new StatisticsParameters[Math.min(splitted.length, splitted_names.length)];

		for (int i = 0; i < splitted.length && i < splitted_names.length; i++) {
			String item = splitted[i];
			int aggr = StatisticsParameters.stat_entity_processing_sum;
			// Unknown aggregation words fall back to sum.
			if (item.equals("sum"))
				aggr = StatisticsParameters.stat_entity_processing_sum;
			else if (item.equals("counter"))
				aggr = StatisticsParameters.stat_entity_processing_counter;
			else if (item.equals("average"))
				aggr = StatisticsParameters.stat_entity_processing_avg;
			else if (item.equals("minimum"))
				aggr = StatisticsParameters.stat_entity_processing_min;
			else if (item.equals("maximum"))
				aggr = StatisticsParameters.stat_entity_processing_max;

			item = i < splitted_pre_aggrs.length ? splitted_pre_aggrs[i] : "";
			// An unknown or missing pre-aggregation code defaults to event, the same as "e".
			int pre_aggr = StatisticsParameters.stat_entity_pre_processing_event;
			if (item.equals("s"))
				pre_aggr = StatisticsParameters.stat_entity_pre_processing_second;
			else if (item.equals("m"))
				pre_aggr = StatisticsParameters.stat_entity_pre_processing_minute;
			else if (item.equals("e"))
				pre_aggr = StatisticsParameters.stat_entity_pre_processing_event;

			res[i] = new StatisticsParameters(splitted_names[i], aggr, pre_aggr);
		}

		return res;

	}

	/**
	 * Returns the entity's own cached parameters under the read lock. Otherwise it takes the write
	 * lock and resolves from the map: exact path first, then the first matching '*' key met in
	 * HashMap iteration order. It saves the result both in the map and on the entity.
	 */
	protected StatisticsParameters[] getAggregationTypes(StatisticsVariableEntity stat_var_entity) {
		StatisticsParameters[] res = null;
		read_lock.lock();
		try {
			res = stat_var_entity.getStatisticsParams();
		} finally {
			read_lock.unlock();
		}
		if (res != null)
			return res;

		write_lock.lock();
		try {
			// Checked again because another thread may have set it between releasing the read lock
			// and taking the write lock.
			res = stat_var_entity.getStatisticsParams();
			if (res == null) {
				String var_path = stat_var_entity.getRelativePath();
				res = aggr_params_map.get(var_path);
				// get the keys to check the pattern presence
				if (res == null) {
					Set<Map.Entry<String, StatisticsParameters[]>> entries = aggr_params_map.entrySet();
					for (Map.Entry<String, StatisticsParameters[]> entry : entries) {
						String cur_key = entry.getKey();
						// if the pattern is present
						if (cur_key.indexOf('*') != -1) {
							if (isMatch(var_path, cur_key)) {
								res = entry.getValue();
								break;
							}
						}
					}
					if (res == null) {
						res = new StatisticsParameters[0];
					}
					// An empty result is cached as well, so later lookups for this path skip the
					// pattern scan until clearCacheByPath removes it.
					aggr_params_map.put(var_path, res);
				}
				stat_var_entity.setStatisticsParams(res);
			}
		} finally {
			write_lock.unlock();
		}

		return res;
	}

	/**
	 * Resolves the same way as getAggregationTypes but keeps no per-entity copy, so every call
	 * takes the write lock. A path with no match gets an empty array cached.
	 */
	protected String[] getLinkPaths(StatisticsVariableEntity stat_var_entity) {
		String[] res = null;
		write_lock.lock();
		try {
			String var_path = stat_var_entity.getRelativePath();
			res = links_map.get(var_path);
			// get the keys to check the pattern presence
			if (res == null) {
				Set<Map.Entry<String, String[]>> entries = links_map.entrySet();
				for (Map.Entry<String, String[]> entry : entries) {
					String cur_key = entry.getKey();
					// if the pattern is present
					if (cur_key.indexOf('*') != -1) {
						if (isMatch(var_path, cur_key)) {
							res = entry.getValue();
							break;
						}
					}
				}
				if (res == null) {
					res = new String[0];
				}
				links_map.put(var_path, res);
			}
		} finally {
			write_lock.unlock();
		}

		return res;
	}
	
	/**
	 * Empties all maps under the write lock, dropping configured settings as well as cached ones.
	 */
	protected void close() {
		write_lock.lock();
		try {
			reg_exps.clear();
			aggr_params_map.clear();
			links_map.clear();
        } catch(Throwable ex) 
        {
        	return;
        }
		finally {
			write_lock.unlock();
		}
	}

	/**
	 * Drops cached keys that start with relativePath as plain text, e.g. "/a" also clears "/ab".
	 * Pattern keys and configured paths stay.
	 */
	void clearCacheByPath(String relativePath) {
		removeLinkPathsByPath(relativePath);
		removeAggregationTypesByPath(relativePath);
	}

	private void removeLinkPathsByPath(String relativePath) {
		write_lock.lock();
		try {
			for (Iterator<String> it = links_map.keySet().iterator(); it.hasNext();) {
				String pt = it.next();
				// Pattern keys and configured entries are kept so that dropped cached entries can
				// be resolved again from them.
				if (pt.startsWith(relativePath) && pt.indexOf('*') == -1 && !configured_paths.contains(pt)) {
					it.remove();
				}
			}

		} finally {
			write_lock.unlock();
		}
	}

	/**
	 * Uses the same filter as removeLinkPathsByPath.
	 */
	private void removeAggregationTypesByPath(String relativePath) {
		write_lock.lock();
		try {
			for (Iterator<String> it = aggr_params_map.keySet().iterator(); it.hasNext();) {
				String pt = it.next();
				if (pt.startsWith(relativePath) && pt.indexOf('*') == -1 && !configured_paths.contains(pt)) {
					it.remove();
				}
			}

		} finally {
			write_lock.unlock();
		}
	}

	/**
	 * Passes the variable path first and the pattern key second.
	 */
	private static boolean isMatch(String var_path, String cur_key) {
		return Utils.isMatch(var_path, cur_key);
	}

}
