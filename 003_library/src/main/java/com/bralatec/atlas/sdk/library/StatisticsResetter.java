/*
 * Zeroes statistics values in the MIB under home_path through a LocalClient, one variable setting
 * per resetVar call. A setting whose first '*' follows 'i@' removes the record groups of that
 * table. A setting with another '*' expands it into one recursive call per group at that level,
 * and a plain path resets the flagged variables of its group. Two sets remember the tables and
 * groups already handled, so repeated settings on one instance cost one pass each. MIB errors are
 * swallowed, so one bad entry does not stop the rest.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsResetter 
{
    private String home_path;
    private LocalClient local_client;
    private Set<String> deleted_table_records = new HashSet<>();
    private Set<String> reseted_group = new HashSet<>();
    private static String TABLE_REC = "i@*";
    
    protected StatisticsResetter(String home_path, LocalClient lc)
    {
        this.home_path = home_path;
        local_client = lc;
    }
    
    /**
     * String, time, date and date-time codes are set to an empty string and numeric codes to zero;
     * a code not listed leaves the variable unchanged.
     */
    private void reset(String variable, int type) throws MibException, InvalidArgException
    {
        // type is the MIB variable type code
        switch (type) {
            case 2: { local_client.setStringValue(variable, "", null, 1); break; }
            case 5: { local_client.setDwordValue(variable, 0L, null, 1); break; }
            case 6: { local_client.setDword64Value(variable, 0L, null, 1); break; }
            case 8: { local_client.setIntValue(variable, (short)0, null, 1); break; }
            case 9: { local_client.setLongValue(variable, 0, null, 1); break; }
            case 10: { local_client.setInt64Value(variable, 0L, null, 1); break; }
            case 12: { local_client.setDoubleValue(variable, 0.0d, null, 1); break; }
            case 14: { local_client.setTimeValue(variable, "", null, 1); break; }
            case 15: { local_client.setDateValue(variable, "", null, 1); break; }
            case 16: { local_client.setDateTimeValue(variable, "", null, 1); break; }
        }
    }
    
    private boolean isTableVar(String variable)
    {
        int i = variable.lastIndexOf('/');
        if (i < 0) return false;
        
        if (i < TABLE_REC.length()) return false;
        
        return variable.substring(i - TABLE_REC.length(), i).equals(TABLE_REC);
    }
    
    protected void resetVar(String var_setting)
    {
        int first_s = var_setting.indexOf('*', 0);
        String var_group = var_setting.substring(0, var_setting.lastIndexOf('/') + 1);

        if (first_s >= 0) {
            if (first_s > "i@".length() && var_setting.substring(first_s - "i@".length(), first_s).equals("i@")) {
                int j = var_setting.indexOf(TABLE_REC);
                if (j < 0) {
                    return;
                }
                String path = var_setting.substring(0, j);
                if (!path.isEmpty() && !deleted_table_records.contains(path)) {
                    deleted_table_records.add(path);
                    path = home_path+path;
                    try {
                        List<Item> mibList = local_client.getEntryList(path);
                        if (mibList.size() > 0) {
                            for (Item item : mibList) {
                                // type 1 is a group entry
                                if (item.getType() == 1) {
                                    local_client.removeGroup(path + item.getName() + "/");
                                }
                            }
                        }
                    } catch (MibException ex) {

                    }
                }

            } else {
                boolean table_var = isTableVar(var_setting);
                // When the last segment is a table record, the whole wildcard is expanded only
                // once per group path.
                if (table_var && reseted_group.contains(var_group)) {
                    return;
                }

                int i = var_setting.lastIndexOf('/', first_s);
                String path = var_setting.substring(0, i+1);
                try {
                    List<Item> mibList = local_client.getEntryList(home_path + path);
                    if (mibList.size() > 0) {

                        for (Item item : mibList) {
                            if (item.getType() == 1) {
                                resetVar(path + item.getName() + var_setting.substring(first_s + 1));
                            }
                        }
                    }

                } catch (MibException ex) {

                }
                
                if (table_var) reseted_group.add(var_group);
            }

        } else {
            String path = home_path+var_setting;
            String stat_group_path = home_path+var_group;

            // A group is reset as a whole on first use, so later settings in the same group return
            // here; the mark is set even when listing fails.
            if (reseted_group.contains(stat_group_path)) {
                return;
            }

            try {
                List<Item> mibList = local_client.getEntryList(stat_group_path);
                if (mibList.size() > 0) {
                    for (Item item : mibList) {
                        path = stat_group_path + item.getName();

                        // The two Status variables are never reset, whatever case their paths are
                        // written in.
                        if (path.equalsIgnoreCase(home_path+"/Core/Statistics/Status") 
                                || path.equalsIgnoreCase(home_path+"/Statistics/Status"))
                        {
                            continue;
                        }

                        int flags = local_client.getFlags(path);
                        // only variables flagged as statistics are reset
                        if ((flags & 1) != 0) {
                            int type = item.getType();
                            try {
                                reset(path, type);
                            }
                            catch (InvalidArgException ex) {

                            }
                            catch (MibException ex) {

                            }
                        }
                    }
                }
            } catch (MibException ex) {

            }
            
            reseted_group.add(stat_group_path);
        }
    }
    
}
