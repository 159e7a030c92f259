/*
 * Renders a cell as a link whose click runs script text: the configured before text, then the
 * row's href column value, then the after text. The link text is the escaped value of the text
 * column, or of the cell's own column. When another renderer is set, its output is used as the
 * link text without further escaping.
 */
package db;

import db.column.ValueRenderer;

import web.HTMLWriter;

public class LinkValueRenderer implements ValueRenderer
{
	private String m_href_column;
	private String m_on_click_after;
	private String m_on_click_before;
	private String m_text_column;
	private ValueRenderer m_value_renderer;

	public String render(View view,String column)
	{
		String text=m_value_renderer==null ? HTMLWriter.escapeHTML(view.data().getString(m_text_column==null ? column : m_text_column)) : m_value_renderer.render(view,column);
		// Escaping lets the script sit inside the attribute; return false keeps the browser from
		// following "#".
		return "<a href=\"#\" onclick=\""+HTMLWriter.escapeHTML(m_on_click_before+view.data().getString(m_href_column)+m_on_click_after)+";return false\">"+text+"</a>";
	}

	public LinkValueRenderer setHrefColumn(String href_column)
	{
		m_href_column=href_column;
		return this;
	}

	public LinkValueRenderer setOnClick(String before,String after)
	{
		m_on_click_before=before;
		m_on_click_after=after;
		return this;
	}

	public LinkValueRenderer setTextColumn(String text_column)
	{
		m_text_column=text_column;
		return this;
	}

	public LinkValueRenderer setValueRenderer(ValueRenderer value_renderer)
	{
		m_value_renderer=value_renderer;
		return this;
	}
}
