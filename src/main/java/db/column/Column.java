/*
 * A plain column whose HTML comes from a value renderer when one is set, else from the escaped
 * stored value.
 */
package db.column;

import db.View;

public class Column extends ColumnBase<Column>
{
	private ValueRenderer m_value_renderer;

	public Column(String name)
	{
		super(name);
	}

	public String getHTML(View view)
	{
		// The renderer gets this column's name, so one renderer can serve several columns.
		return m_value_renderer==null ? super.getHTML(view) : m_value_renderer.render(view,m_name);
	}

	public Column setValueRenderer(ValueRenderer value_renderer,boolean in_form)
	{
		m_value_renderer=value_renderer;
		return this;
	}
}
