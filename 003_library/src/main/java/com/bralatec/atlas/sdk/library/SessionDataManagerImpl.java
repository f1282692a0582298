package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.SessionDataManager;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Session data is one string: twelve standard fields, each ending with ';', then zero or more
 * "key=value;" pairs. For example, "t;s;p;b;bv;n;v;i;pn;pv;pi;top;k=1;" has its pairs starting at
 * index 29.
 */
public class SessionDataManagerImpl implements SessionDataManager
{
    /**
     * The key/value parsing here never escapes anything. A key or value containing ';' or '=' will
     * break the layout.
     */
    private static final String DELIMITER = ";";
    /**
     * Both the standard-field parsing and the key/value start search count on exactly this many
     * leading fields.
     */
    private static final int STANDART_NUMBER_OF_FIELDS = 12;

    /**
     * Replaces the value of an existing key, or appends "key=value;" at the tail. With null or
     * empty data, it first builds twelve empty standard fields.
     */
    public String createOrUpdateKeyValue(String sessionData, String key, String value)
    {
        //find startKeysValuesPos.
        int keysValuesStartPosition = findKeysValuesStartPosition(sessionData);
        // A result of -1 means there are fewer than thirteen ';' (no key/value part found yet) or
        // the data is null. Both cases fall through to appending at the tail.
        if (keysValuesStartPosition != -1)
        {
            //find key and create or update it.
            int startKeyWithDelimiterPos = sessionData.indexOf(DELIMITER+  key  + "=",
                    (keysValuesStartPosition - 1));
            if (startKeyWithDelimiterPos != -1)
            {
                //update
                int equalSignPosition = sessionData.indexOf("=", startKeyWithDelimiterPos);
                // Searching from one past the leading ';' finds the delimiter that ends this pair.
                int nextDelimiterPosition = sessionData.indexOf(DELIMITER, (startKeyWithDelimiterPos + 1));
                String newSessionData;
                if (nextDelimiterPosition != -1)
                {
                    // Only the text between '=' and the pair's ending ';' is replaced, so that ';'
                    // is kept.
                    newSessionData = sessionData.substring(0, (equalSignPosition + 1))
                            + value
                            + sessionData.substring(nextDelimiterPosition, sessionData.length());
                }
                else  //it is last key
                {
                    // This branch keeps everything up to '=' and appends the value with a fresh
                    // ';'. It discards any unterminated text after the '='.
                    newSessionData = sessionData.substring(0, (equalSignPosition + 1))
                            + value
                            + DELIMITER;

                }
                return newSessionData;
            }
        }
        //if key not found trying add from tail. create session date if it is empty.
        if(sessionData == null || sessionData.isEmpty())
         {
             sessionData = createSessionData("", "", "", "", "", "",
                     "", "", "", "", "", "", null);
         }
        // Data that is non-empty but lacks the standard fields still gets the pair appended
        // unchanged.
        return sessionData + key + "=" + value + DELIMITER;
    }


    /**
     * Returns the pairs as an unmodifiable set of immutable entries. It returns null when no
     * key/value part is found, so callers must handle null as well as an empty result.
     */
    public Set<Map.Entry<String, String>> getKeysValues(String sessionData)
    {
        int keysValuesStartPosition = findKeysValuesStartPosition(sessionData);
        if (keysValuesStartPosition != -1)
        {
            int startKeyValuePos = keysValuesStartPosition;

            Set<Map.Entry<String, String>> keyValueSet = new HashSet<Map.Entry<String, String>>();

            int nextDelimiterPosition = sessionData.indexOf(DELIMITER, startKeyValuePos);

            // The do-while runs the body once before testing, even when no pair follows the
            // standard fields. In that case the first indexOf results are -1 or out of order, and
            // substring throws.
            do
            {
                int equalSignPosition = sessionData.indexOf("=", startKeyValuePos);

                String key = sessionData.substring(startKeyValuePos, equalSignPosition);
                String value = sessionData.substring(equalSignPosition + 1, nextDelimiterPosition);

                keyValueSet.add(new AbstractMap.SimpleImmutableEntry<String, String>(key, value));

                // Moving past the ';' makes the next search begin at the next key's first
                // character.
                startKeyValuePos = nextDelimiterPosition + 1;
                nextDelimiterPosition = sessionData.indexOf(DELIMITER, startKeyValuePos);
            }
            while (nextDelimiterPosition != -1);
            return Collections.unmodifiableSet(keyValueSet);
        }
        return null;

    }

    /**
     * Returns null when the key or the key/value part is missing. An empty value comes back as "".
     */
    public String getValueOfKey(String sessionData, String key)
    {
        int keysValuesStartPosition = findKeysValuesStartPosition(sessionData);
        if (keysValuesStartPosition != -1)
        {
            int startKeyWithDelimiterPos = sessionData.indexOf(DELIMITER + key + "=",
                    (keysValuesStartPosition - 1));
            if (startKeyWithDelimiterPos != -1)
            {
                int equalSignPosition = sessionData.indexOf("=", startKeyWithDelimiterPos);
                int nextDelimiterPosition = sessionData.indexOf(DELIMITER, (startKeyWithDelimiterPos + 1));

                // This relies on every pair ending with ';'. If the last pair is unterminated,
                // nextDelimiterPosition is -1 and substring throws.
                return sessionData.substring(equalSignPosition + 1, nextDelimiterPosition);
            }

        }
        return null;
    }

    /**
     * When the key is absent, the input comes back unchanged.
     */
    public String deleteKeyValue(String sessionData, String key)
    {
        int keysValuesStartPosition = findKeysValuesStartPosition(sessionData);
        if (keysValuesStartPosition != -1)
        {
            int startKeyWithDelimiterPos = sessionData.indexOf(DELIMITER+ key  + "=",
                    (keysValuesStartPosition - 1));
            if (startKeyWithDelimiterPos != -1)
            {
                int nextDelimiterPosition = sessionData.indexOf(DELIMITER, (startKeyWithDelimiterPos + 1));
                // The cut removes the ';' before the key through the value, and keeps the pair's
                // ending ';' as the delimiter for what precedes it.
                sessionData = sessionData.substring(0, startKeyWithDelimiterPos)
                        + sessionData.substring(nextDelimiterPosition, sessionData.length());
            }

        }
        return sessionData;
    }

    /**
     * <p>create session data with key/value end delimiter ';'.</p>
     *
     * @param typeName the session type.
     * @param session_id the session identifier.
     * @param pathRoot the base path to which the provider has access.
     * @param ba_name the logical business application name of business process.
     * @param ba_version the business application version. This can be used for searching for optimal service end point.
     * @param name the name of business process.
     * @param version the version of business process. This can be used for searching for optimal service end point.
     * @param id the logical identifier of the business process. Note that it is globally unique identifier
     * @param parent_name the logical name of previous step.
     * @param parent_version version of previous step business process. This can be used for searching for optimal service end point.
     * @param parent_id the logical identifier of the previous step. Note that it is globally unique identifier
     * @param top_bp_name name of business process launched by user.
     * @param keyValueSet the set of key/value.
     * @return the create session data User's session memory.
     */
    protected static String createSessionData(String typeName, String session_id, String pathRoot,
            String ba_name, String ba_version, String name, String version, String id,
            String parent_name, String parent_version, String parent_id, String top_bp_name,
            Set<Map.Entry<String, String>> keyValueSet)
    {
        //standart fields end with delimiter
        String res = typeName + DELIMITER
                + session_id+ DELIMITER
                + pathRoot + DELIMITER
                + ba_name + DELIMITER
                + ba_version + DELIMITER
                + name + DELIMITER
                + version + DELIMITER
                + id+ DELIMITER
                + parent_name + DELIMITER
                + parent_version + DELIMITER
                + parent_id + DELIMITER
                + top_bp_name + DELIMITER;

        //keys/values ends with delimiter
        if (keyValueSet != null  && !keyValueSet.isEmpty())
        {
            StringBuilder keysValues = new StringBuilder();
            // The pairs are written in the set's iteration order. A null key or value is appended
            // as the text "null".
            for (Map.Entry keyValueEntry : keyValueSet)
            {
                keysValues.append(keyValueEntry.getKey()).append("=").append(keyValueEntry.getValue()).append(DELIMITER);
            }
            res = res.concat(keysValues.toString());
        }
        return res;

    }

    /**
     * <p>get part of data with standart fields.</p>
     *
     * @param sessionData  .data of User's session memory.
     * @return array contains all standart fields  of User's session memory.
     */
    protected static String[] getStandartSessionData(String sessionData)
    {
        // Each field is the text between consecutive ';', without the delimiter.
        String[] parsed = new String[STANDART_NUMBER_OF_FIELDS];
        int position = 0;
        //   fill  fields of standart data
        for (int i = 0; i < STANDART_NUMBER_OF_FIELDS; i++)
        {
            int start = position;
            int end;
            // i never reaches STANDART_NUMBER_OF_FIELDS inside the loop, so this test is always
            // true and the else branch never runs.
            if (i != STANDART_NUMBER_OF_FIELDS )  //it isn't last field
            {
                // Fewer than twelve ';' makes end -1 here, and substring then throws.
                end = sessionData.indexOf(DELIMITER, position);
                position = end + 1;
            }
            else
            {
                end = sessionData.length();
            }

            parsed[i] = sessionData.substring(start, end);
        }

        return parsed;

    }

    /**
     * <p>find the start index for key/value pair in session data.</p>
     *
     * @param sessionData User's session memory.
     * @return the start index for key/value pair in session data or -1 if start position idn't found.
     */
    private static int findKeysValuesStartPosition(String sessionData)
    {
        if (sessionData == null)
        {
            return -1;
        }
        int position = 0;
        //   find start position for key/value pair.
        for (int i = 0; i <= STANDART_NUMBER_OF_FIELDS; i++)
        {
            int end = sessionData.indexOf(DELIMITER, position);
            if (end == -1)
            {
                return -1;
            }
            if (i != STANDART_NUMBER_OF_FIELDS )  //it isn't last field
            {
                position = end + 1;
            }
        }
        return position;
    }


}
