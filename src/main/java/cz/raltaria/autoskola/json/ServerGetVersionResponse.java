/*
 * Parses the server's version-check JSON, whose keys match these field names, into an object.
 * getInstance returns null for empty input or malformed JSON. isOk accepts the result field only
 * when it equals "OK", ignoring case.
 */
package cz.raltaria.autoskola.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cz.raltaria.autoskola.utils.OtherUtils;

public class ServerGetVersionResponse {
  public String result;
  public String question_version;
  public String question_version_comment;
  public String message;
  public String question_download_url;

  public static ServerGetVersionResponse getInstance(String jsonString) {
    try {
      if (OtherUtils.isEmpty(jsonString)) return null;
      return new Gson().fromJson(jsonString, ServerGetVersionResponse.class);
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
      return null;
    }
  }

  public boolean isOk() {
    if (OtherUtils.isEmpty(result)) return false;
    return result.equalsIgnoreCase("OK");
  }

}
