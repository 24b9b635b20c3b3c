/*
 * Stand-in for the maker's licensing code, which can't be had here. It keeps the keys it is given
 * so that they can be listed, and refuses every licence request: no key is made or accepted here.
 */
package hit.license;

import java.util.ArrayList;
import java.util.List;

public class LicenseManager
{
  private static final List<String> keys = new ArrayList<String>();

  public static synchronized void register(String key)
  {
    keys.add(key);
  }

  public static synchronized String getLicenseList()
  {
    return keys.toString();
  }

  public static LicenseException hasLicense(int type, int version)
  {
    return new LicenseException("No valid license found for product type " + type +
        ", version " + version + ".");
  }
}
