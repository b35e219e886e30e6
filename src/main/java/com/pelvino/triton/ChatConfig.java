/*
 * Holds app-wide settings as mutable static fields, plus a share text and a privacy-policy
 * address, both derived from MainActivity.getAppName().
 */
package com.pelvino.triton;

public class ChatConfig {

   public static int pageSize = 25;
   public static boolean debugEnabled = false;
   public static boolean showWelcome = true;
   public static boolean recentImTable = false;
   /**
    * Built once, when the class initialises, so it keeps whatever app name getAppName returned at
    * that moment.
    */
   public static final String shareMessage = "Please check out " + MainActivity.getAppName() + " app." +
           " I am using it to message and call my friends and family. Download for free at ";
   
   public static String getPrivacyPolicyUrl()
   {
      // The comparison ignores case, so any casing of this one name picks the first address and
      // every other name gets the second.
      if (MainActivity.getAppName().equalsIgnoreCase("Workchat")) {
         return "https://partner.example/privacy-policy";
      } else {
         return "http://vendor.example/legal/privacy.html";

      }
   }
}
