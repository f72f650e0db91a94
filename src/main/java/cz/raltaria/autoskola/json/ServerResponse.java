/*
 * Wraps a server reply holding a result string and a reason string parsed by Gson; getInstance
 * returns null when the JSON is malformed.
 */
package cz.raltaria.autoskola.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

public class ServerResponse implements Serializable {
  public String vysledek = "";
  public String duvod = "";

  public static ServerResponse getInstance(String jsonString) {
    try {
      return new Gson().fromJson(jsonString, ServerResponse.class);
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
      return null;
    }
  }
}
