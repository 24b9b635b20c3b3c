/*
 * Stand-in for the maker's licensing code, which can't be had here. It only carries the refusal's
 * message.
 */
package hit.license;

public class LicenseException extends Exception
{
  public LicenseException(String message)
  {
    super(message);
  }
}
