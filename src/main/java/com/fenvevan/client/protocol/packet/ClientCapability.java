/*
 * Reads capability strings made of name=value pairs separated by semicolons. The constructor
 * parses the whole string once into a map, while the static lookups scan the raw string again on
 * every call. Parsing never throws: a null string or a bad piece is logged, and a piece without a
 * value is skipped. The constants are the pair names that callers look up.
 */
package com.fenvevan.client.protocol.packet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ClientCapability {
  static final Logger log = Logger.getLogger(ClientCapability.class);

  /**
   * Filled only by the constructor. When a name appears twice, the later value overwrites the
   * earlier one.
   */
  private final Map<String, String> capabilities = new ConcurrentHashMap<String, String>();

  //device info
  public static final String ENCODING = "enc";
  public static final String LOCALE = "loc";
  public static final String VERSION = "ver";
  public static final String PLATFORM_LOCALE = "ploc";
  public static final String IMEI = "imei";

  //screen characteristics
  public static final String SCREEN_WIDTH = "w";
  public static final String SCREEN_HEIGHT = "h";
  public static final String COLOR_COUNT = "c";
  public static final String ALPHA_LEVEL_COUNT = "a";

  //memory
  public static final String DYNAMIC_MEM = "dmem";
  public static final String DYNAMIC_MEM_LYING = "lmem";
  public static final String FLASH_MEM = "fmem";
  public static final String CONTENT_TYPES = "ctyp";

  //optional features
  public static final String FEATURES = "feat";

  //category
  public static final String CATEGORY = "cat";

  //iqp
  public static final String CELL_ID = "cid";

  //other
  public static final String CAPS_DENY = "capd";
  public static final String UTF8_EXPECTED = "utf8";

  public static final String PREVIOUS_LOGIN_TIME = "plt";
  public static final String CAP_PREVIOUS_LOGIN_DATE = "pld";

  public static final String FIRST_LOGIN_SINCE_ACTIVATION = "seq";

  public static final String SOCKET_LOCAL_ADDRESS = "la"; // local socket address of the client

  /**
   * Pairs are split on this separator first, and each pair is then split on CAP_NV_SEPERATOR.
   */
  private static final String SEPERATOR = ";";
  private static final String CAP_NV_SEPERATOR = "=";

  /**
   * Example: "w=240;h=320;x" stores w→240 and h→320 and drops "x". A piece like "a=" also splits
   * to one element, since split drops trailing empty strings, so it is skipped. Given "a=b=c",
   * only "b" is kept.
   */
  public ClientCapability(String nv) {
    try {
      String[] capa = nv.split(SEPERATOR);
      for (String c : capa) {
        try {
          String[] cc = c.split(CAP_NV_SEPERATOR);
          if (cc != null && cc.length > 1) {
            capabilities.put(cc[0], cc[1]);
          }
        } catch (Exception e) {
          log.warn("ClientCapability: Unable to parse individual capability: " + c + " capability string: " + nv);
        }
      }
    } catch(Exception e) {
      // A null nv ends up here through the NullPointerException from split, which leaves the map
      // empty.
      log.warn("ClientCapability: Unable to parse capability string: " + nv);
    }
  }
  
  public String getValue(String param) {
    return capabilities.get(param);
  }

  /**
   * Scans the raw string and returns the first pair whose name equals code, or null if there is
   * none. The constructor instead keeps the last duplicate.
   */
  public static String getValue(String cap, String code) {
    try {
      String[] capa = cap.split(SEPERATOR);
      for (String c : capa) {
        try {
          String[] cc = c.split(CAP_NV_SEPERATOR);
          if (cc != null && cc.length > 1 && cc[0].equals(code)) {
            return cc[1];
          }
        } catch (Exception e) {
          log.warn("getValue: Unable to parse individual capability: " + c + " capability string: " + cap);
        }
      }
    } catch(Exception e) {
      log.warn("getValue: Unable to parse capability string: " + cap);
    }
    return null;
  }
  
  /**
   * 
   * @param cap payload containing the capabilities
   * @param code requested capability
   * @return true or false
   */
  public static boolean getBool(String cap, String code) {
    String value = getValue(cap, code);
    // Only the exact lowercase string "true" counts. "TRUE", "1" or a missing name all give false.
    return value != null ? value.equals("true") : false;
  }
}
