/*
 * Static helpers that request garbage collection, parse doubles leniently with a fallback, and
 * read fields from org.json objects without throwing. The nested JSONObject getters return 0, 0.0,
 * an empty string or an empty array when a key is missing, null or of the wrong type, and they
 * report missing keys through Logger.log. Callers therefore cannot tell a real zero or empty value
 * from a missing one.
 */
package com.oblavik.silentdismissal.util;

import org.json.JSONArray;
import org.json.JSONException;

public class HelperUtils {

    private static final int BITMAP_REQUIRED_WIDTH = 1600;
    private static final int BITMAP_REQUIRED_HEIGHT = 1200;

    /**
     * Runs pending finalizers first, then asks the runtime to collect twice. Both gc calls are
     * only requests to the VM.
     */
    public static void causeGC() {
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Uses 0 as the fallback for text that is missing or unparsable.
     */
    public static double parseDouble(String doubleString) {
        return parseDouble(doubleString, 0);
    }

    public static double parseDouble(String doubleString, double defaultValue) {
        if (doubleString != null) {
            // Parsing is tried only when the text holds at least one digit. "", "-" and "NaN"
            // return the default without a parse attempt, "1.5" gives 1.5, and "1,5" has digits
            // but fails the parse and also returns the default.
            if (doubleString.replaceAll("[^0-9]", "").length() > 0) {
                try {
                    return Double.parseDouble(doubleString);
                } catch (NumberFormatException e) {
                    //do nothing
                }
            }
        }
        return defaultValue;
    }

    /**
     * Because this nested class takes the name JSONObject, the org.json type must be written fully
     * qualified inside it.
     */
    public static class JSONObject {

        /**
         * A missing key is logged and returns 0, and a JSON null returns 0 silently. If getLong
         * fails, the value is read as a string and parsed. An empty string stays 0, and text such
         * as "abc" fails the parse and returns 0.
         */
        public static long getLong(org.json.JSONObject object, String key) {
            long val = 0;
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        val = object.getLong(key);
                    } catch (Exception e1) {
                        String value = "";
                        try {
                            value = object.getString(key);
                            if (value != null && value.length() > 0)
                                val = Long.parseLong(value);
                        } catch (Exception e2) {
                            return 0;
                        }
                    }
                }
            } else {
                Logger.log("Expected key: " + key + " not found");
            }
            return val;
        }

        /**
         * Follows the same steps as getLong but parses with Integer.parseInt, so an unparsable
         * string such as "abc" gives 0.
         */
        public static int getInt(org.json.JSONObject object, String key) {
            int val = 0;
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        val = object.getInt(key);
                    } catch (Exception e1) {
                        String value = "";
                        try {
                            value = object.getString(key);
                            if (value != null && value.length() > 0)
                                val = Integer.parseInt(value);
                        } catch (Exception e2) {
                            return 0;
                        }
                    }
                }
            } else {
                Logger.log("Expected key: " + key + " not found");
            }
            return val;
        }

        /**
         * Follows the same steps as getLong but parses with Double.parseDouble, returning 0 when
         * both reads fail.
         */
        public static double getDouble(org.json.JSONObject object, String key) {
            double val = 0.0;
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        val = object.getDouble(key);
                    } catch (Exception e1) {
                        String value = "";
                        try {
                            value = object.getString(key);
                            if (value != null && value.length() > 0)
                                val = Double.parseDouble(value);
                        } catch (Exception e2) {
                            return 0;
                        }
                    }
                }
            } else {
                Logger.log("Expected key: " + key + " not found");
            }
            return val;
        }

        /**
         * Unlike the numeric getters, this one does not check isNull before reading. A missing key
         * is logged and returns "", and a read failure also returns "".
         */
        public static String getString(org.json.JSONObject object, String key) {
            String val = "";
            if (object.has(key)) {
                try {
                    val = object.getString(key);
                } catch (JSONException e) {
                    return "";
                }
            } else {
                Logger.log("Expected key: " + key + " not found");
            }
            return val;
        }

        /**
         * A missing key is logged, and a JSON null or any read failure gives a new empty array, so
         * callers can iterate the result without a null check.
         */
        public static JSONArray getJSONArray(org.json.JSONObject object, String key) {
            JSONArray val = new JSONArray();
            if (object.has(key)) {
                if (!object.isNull(key)) {
                    try {
                        val = object.getJSONArray(key);
                    } catch (Exception e) {
                        return new JSONArray();
                    }
                }
            } else {
                Logger.log("Expected key: " + key + " not found");
            }
            return val;
        }
    }
}
