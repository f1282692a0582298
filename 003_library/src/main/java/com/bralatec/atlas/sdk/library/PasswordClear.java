package com.bralatec.atlas.sdk.library;

/**
 * Masks password and PUK values in trace text. Each rule set is an InternalPasswordClear with a
 * marker word, value patterns and a replacement, and the rule sets are tried in a fixed order.
 */
public class PasswordClear {
   
   /* 
    * Pattern to clear SafePassword and SafePUK in Xml format
    */
   static final String   magicWord1 = ":Body";
   /**
    * Each pattern captures the opening tag, the value and the closing tag. Any namespace prefix
    * and any attributes are allowed on the tags. A value that holds a '<' is not matched.
    */
   static final String[] patternList1 = {
                  "(<(?:\\w+:)?PasswordElement(?:\\s+[^>]+)?>)([^<]+)(</(?:\\w+:)?PasswordElement>)",
                  "(<(?:\\w+:)?PUK(?:\\s+[^>]+)?>)([^<]+)(</(?:\\w+:)?PUK>)",
                  "(<(?:\\w+:)?password(?:\\s+[^>]+)?>)([^<]+)(</(?:\\w+:)?password>)",
                  "(<(?:\\w+:)?new_password(?:\\s+[^>]+)?>)([^<]+)(</(?:\\w+:)?new_password>)",
                  "(<(?:\\w+:)?current_password(?:\\s+[^>]+)?>)([^<]+)(</(?:\\w+:)?current_password>)"
   };
   /**
    * Groups 1 and 3 keep the tags, and only the captured value is replaced with asterisks.
    */
   static final String   newPassword1  = "$1***********$3";
   static final InternalPasswordClear pwd1 = new InternalPasswordClear(magicWord1, patternList1, newPassword1);

   /* 
    * Pattern to clear SafePassword and SafePUK in Java format
    */
   static final String   magicWord2 = "com.bralatec.specs.";
   /**
    * These patterns match the Java text dump lines in the form name [String] = "value". The value
    * may not span a line, and the closing quote must be at the end of the line.
    */
   static final String[] patternList2 = {
                  "(passwordelement \\[String\\] = \")([^\n]+)(\"$)",
                  "(puk \\[String\\] = \")([^\n]+)(\"$)",
                  "(password \\[String\\] = \")([^\n]+)(\"$)",
                  "(newPassword \\[String\\] = \")([^\n]+)(\"$)",
                  "(currentPassword \\[String\\] = \")([^\n]+)(\"$)"
   };
   static final String   newPassword2  = "$1***********$3";
   static final InternalPasswordClear pwd2 = new InternalPasswordClear(magicWord2, patternList2, newPassword2);

   /* 
    * Pattern to clear SafePassword of the SE response in Java format
    */
   static final String   magicWord3 = "com.bralatec.specs.se.management_layer.aa.messages.GetSafePasswordResponse";
   /**
    * The name return_ is too generic to mask in every message. It is masked only when this exact
    * response class name is present.
    */
   static final String[] patternList3 = {
                  "(return_ \\[String\\] = \")([^\n]+)(\"$)",
   };
   static final String   newPassword3  = "$1***********$3";
   static final InternalPasswordClear pwd3 = new InternalPasswordClear(magicWord3, patternList3, newPassword3);

   /* 
    * Pattern to clear SafePassword of the BP response in Java format
    */
   static final String   magicWord4 = "com.bralatec.specs.bp.management_layer.aasafepassword.messages.GetSafePasswordResponse";
   static final String[] patternList4 = {
                  "(return_ \\[String\\] = \")([^\n]+)(\"$)",
   };
   static final String   newPassword4  = "$1***********$3";
   static final InternalPasswordClear pwd4 = new InternalPasswordClear(magicWord4, patternList4, newPassword4);

   /**
    * This constructor is package-private, so instances are created only inside this package.
    */
   PasswordClear() {
   }
   
/**
    * Clear SafePassword from message
    */
   public String cleanPassword(String source) {
      // The first rule set that returns non-null wins and the later ones are skipped. Rule sets
      // that return null pass the source on to the next one.
      String tmp = null;
      try {
         // First call pwd1 to clear SafePassword and PUK from xml format
         if((tmp = pwd1.cleanPassword(source)) != null)
            return tmp;
         // Second call pwd2 to clear SafePassword and PUK from java format
         if((tmp = pwd2.cleanPassword(source)) != null)
            return tmp;
         // Third call pwd3 to clear SE SafePassword from java format
         if((tmp = pwd3.cleanPassword(source)) != null)
            return tmp;
         // Fourth call pwd4 to clear BP SafePassword from java format
         return pwd4.cleanPassword(source);
      } catch (Throwable ignore) {
         // Any failure in the patterns gives null, so a caller cannot tell a failure apart from no
         // match and must not log the source unmasked.
         return null;
      }
   }
}
