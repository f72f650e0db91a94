package cz.raltaria.autoskola.json;

import java.io.Serializable;

/**
 * Field names are the JSON keys, so renaming them breaks parsing.
 */
public class ServerResponse implements Serializable {
  public String vysledek = "";
  public String duvod = "";
}
