/*
 * Holds one saved environment profile and is bound by Jackson from the JSON config; unknown keys
 * in the file are skipped instead of failing the read.
 */
package in.quickstart.cli.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvProfile {
  public String name;
  public String companyName;
  public String authorName;
  public String authorEmail;
  public String dbHost;
  public String dbUser;
  public String dbUserPassword;
  public String dbName;
  public String dbPort;
  public String dialect;
  public Boolean scoped;
  public Boolean isDefault;
}
