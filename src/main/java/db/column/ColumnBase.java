/*
 * Base for columns: holds the column name and required flag, renders the stored value escaped as
 * HTML, and copies a submitted value into name/value pairs after the required check. The type
 * parameter lets setters return the subclass for chaining.
 */
package db.column;

import db.NameValuePairs;
import db.Request;
import db.View;

import web.HTMLWriter;

public class ColumnBase<T>
{
	public ColumnInputRenderer m_input_renderer;
	protected boolean m_is_required;
	protected String m_name;

	public ColumnBase(String name)
	{
		m_name=name;
	}

	public String getHTML(View view)
	{
		return HTMLWriter.escapeHTML(view.data().getString(m_name));
	}

	public String getName()
	{
		return m_name;
	}

	public T setIsRequired(boolean is_required)
	{
		m_is_required=is_required;
		// Unchecked cast: T must be the subclass itself, as in Column extends ColumnBase<Column>.
		return (T)this;
	}

	public void setValue(String value,NameValuePairs name_value_pairs,View.Mode mode,Request request) throws Exception
	{
		// An empty string fails a required column; value must not be null here.
		if (m_is_required && value.length()==0)
			throw new IllegalArgumentException("Please give a "+m_name+".");
		name_value_pairs.set(m_name,value);
	}
}
