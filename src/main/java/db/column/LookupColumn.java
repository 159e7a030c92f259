/*
 * Shows a foreign-key column as text from another table: the stored id is looked up, the listed
 * columns are joined with spaces and escaped, and the result can be wrapped in a link.
 */
package db.column;

import db.LinkValueRenderer;
import db.View;

import web.HTMLWriter;

public class LookupColumn extends ColumnBase<LookupColumn> implements ValueRenderer
{
	private String m_columns;
	private LinkValueRenderer m_link;
	private String m_table;

	public LookupColumn(String name,String table,String columns)
	{
		super(name);
		m_table=table;
		m_columns=columns;
	}

	public String getHTML(View view)
	{
		return m_link==null ? render(view,m_name) : m_link.render(view,m_name);
	}

	public String render(View view,String column)
	{
		// m_columns goes into the SQL text as written, so "first,last" gives concat_ws('
		// ',first,last) for the row whose id equals this column's value.
		return HTMLWriter.escapeHTML(view.m_request.db.lookupString(m_table,"concat_ws(' ',"+m_columns+")","id=?",view.data().getString(m_name)));
	}

	public LookupColumn setOnClick(String before,String after)
	{
		// The link takes this column as its href column and this object as its inner renderer, so
		// getHTML then goes through the link.
		m_link=new LinkValueRenderer().setHrefColumn(m_name).setOnClick(before,after).setValueRenderer(this);
		return this;
	}
}
