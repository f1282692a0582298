/*
 * Masks passwords in text that contains a marker word. Each configured regular expression,
 * compiled with DOTALL and MULTILINE, has all its matches replaced by the replacement string.
 * cleanPassword returns the rewritten text when at least one pattern matched. It returns null
 * otherwise, including when the marker is missing or any error occurs.
 */
package com.bralatec.atlas.sdk.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class InternalPasswordClear {
    private String magicWord_ = null;
    private Pattern[] patterns_ = null;
    private String newPassword_ = null;
    
    /**
     * Errors are swallowed: with a null patternList, patterns_ stays null and every later
     * cleanPassword call returns null through its catch.
     */
    InternalPasswordClear(String magicWord, String [] patternList, String newPassword) {
        try {
            magicWord_ = magicWord;
            patterns_ = new Pattern[patternList.length];

            for (int i=0; i<patternList.length; i++) {
                patterns_[i] = parsePattern(patternList[i]);
            }

            newPassword_ = newPassword;
        } catch (Throwable ignore) {
        }
    }

    public String cleanPassword(String source) {
        try {
            if (source.indexOf(magicWord_) == -1) {
                return null;
            }

            return doCleanPassword(source);

        } catch (Throwable ignore) {
        }
        return null;
    }
    
    /**
     * Applies the patterns in order, each to the output of the ones before; e.g. pattern
     * "pass=\S+" with replacement "pass=***" turns "user=x pass=123" into "user=x pass=***".
     */
    private String doCleanPassword(String source) {
        boolean result = false;
        
        for (int i=0; i<patterns_.length; i++) {
            if (patterns_[i] == null) {
                continue;
            }
            Matcher m = patterns_[i].matcher(source);
            String tmp = null;
            if ((tmp = myReplaceAll(m, newPassword_)) != null) {
                source = tmp;
                result = true;
            }
        }
        return (result) ? source : null;
    }
    
    // Like Matcher.replaceAll, but returns null when nothing matched
    private String myReplaceAll(Matcher m, String replacement) {
        m.reset();
        boolean result = m.find();
        if (result) {
            StringBuffer sb = new StringBuffer();
            do {
                // appendReplacement treats '$' and '\' in the replacement as group references and
                // escapes.
                m.appendReplacement(sb, replacement);
                result = m.find();
            } while (result);
            m.appendTail(sb);
            return sb.toString();
        }
        return null;
    }
    
    /**
     * An invalid expression becomes null, and doCleanPassword skips it.
     */
    private Pattern parsePattern(String str) {
        try {
            return Pattern.compile(str,
                    Pattern.DOTALL | Pattern.MULTILINE);
        } catch (PatternSyntaxException ignore) {
        }
        return null;
    }

}
