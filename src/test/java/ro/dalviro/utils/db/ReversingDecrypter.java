package ro.dalviro.utils.db;



/** The caller's password decrypter, named by <pool>.passwordDecrypter: the password reversed. */
public class ReversingDecrypter implements IPswdCrypt {

	public String encrypt(String s) {
		return decrypt(s);
	}

	public String decrypt(String encrypted) {
		return new StringBuilder(encrypted).reverse().toString();
	}
}
