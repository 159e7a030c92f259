/*
 * Loads key-value settings from a properties file at construction; getString returns null for an
 * absent key.
 */
package db;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class Settings extends Properties
{
	public Settings(String file) throws IOException
	{
		try (FileReader reader=new FileReader(file))
		{
			load(reader);
		}
	}

	public String getString(String key)
	{
		return getProperty(key);
	}
}
