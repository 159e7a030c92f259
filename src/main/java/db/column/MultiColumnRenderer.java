/*
 * Renders several columns of the current row as one cell, joined by a space or an HTML line break,
 * escaping each value when asked.
 */
package db.column;

import db.View;

import web.HTMLWriter;

public class MultiColumnRenderer implements ValueRenderer
{
	private String[] m_columns;
	private boolean m_escape;
	private String m_separator;

	public MultiColumnRenderer(String[] columns,boolean escape,boolean line_breaks)
	{
		m_columns=columns;
		m_escape=escape;
		m_separator=line_breaks ? "<br />" : " ";
	}

	public String render(View view,String column)
	{
		StringBuilder html=new StringBuilder();
		for (String name : m_columns)
		{
			String value=view.data().getString(name);
			// The separator goes only between values: first and last holding Ann and Lee give "Ann
			// Lee". An empty first value leaves the buffer empty, so the next value gets no
			// separator.
			html.append(html.length()==0 ? "" : m_separator).append(m_escape ? HTMLWriter.escapeHTML(value) : value);
		}
		return html.toString();
	}
}
