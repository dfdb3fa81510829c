package ro.dalviro.utils.db;

/**
 * Simple interface for crypt the password.
 */
public interface IPswdCrypt
{
	/**
	 * Both methods may throw any exception, so callers must handle Exception.
	 */
	public String encrypt (String s) throws Exception;

	public String decrypt (String s) throws Exception;
}
