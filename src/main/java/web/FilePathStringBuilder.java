/*
 * Builds file paths by appending parts and adding a separator between them when the path does not
 * already end with one.
 */
package web;

import java.io.File;

public class FilePathStringBuilder
{
	private StringBuilder m_path;

	public FilePathStringBuilder(String path)
	{
		m_path=new StringBuilder(path);
	}

	public FilePathStringBuilder append(String part)
	{
		// An empty path gets no leading separator: "" then "pictures" gives "pictures", while
		// "/base" then "pictures" gives "/base/pictures" on Unix.
		if (m_path.length()>0 && m_path.charAt(m_path.length()-1)!=File.separatorChar)
			m_path.append(File.separatorChar);
		m_path.append(part);
		return this;
	}

	public String toString()
	{
		return m_path.toString();
	}
}
