/*
 * Stand-in for the host framework: its JSON object, handed on to org.json.
 */
package com.tridium.json;

import java.util.Map;

public class JSONObject
  extends org.json.JSONObject
{
  public JSONObject(Map<?, ?> map)
  {
    super(map);
  }
}
