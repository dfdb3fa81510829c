/*
 * Holds a public, mutable string key and value with an integer index.
 */
package ro.dalviro.utils.reportengine.data.export;

public class GenericKeyValuePair
{
	public String	key		= null;
	public String	value	= null;
	public int		index	= -1;
}
