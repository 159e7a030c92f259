/*
 * Ordered map from column name to text, used to build INSERT and UPDATE statements. Names and
 * values come out in the same insertion order, so placeholders and parameters line up.
 */
package db;

import java.util.LinkedHashMap;

public class NameValuePairs
{
	private LinkedHashMap<String,String> m_pairs=new LinkedHashMap<String,String>();

	public String get(String name)
	{
		return m_pairs.get(name);
	}

	public String getNames()
	{
		return String.join(",",m_pairs.keySet());
	}

	public Object[] getValues()
	{
		return m_pairs.values().toArray();
	}

	public void set(String name,int value)
	{
		set(name,Integer.toString(value));
	}

	public void set(String name,String value)
	{
		// Setting an existing name replaces its value but keeps its position.
		m_pairs.put(name,value);
	}

	public int size()
	{
		return m_pairs.size();
	}
}
