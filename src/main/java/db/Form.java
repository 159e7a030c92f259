/*
 * Writes the add or edit form for a View as HTML. The form POSTs to the view's Views URL and
 * carries the mode and row key in hidden fields. It has one labelled input per form column and,
 * when editing, a line of linked names for each relationship shown on forms. In EDIT_FORM the
 * View's data must already sit on the row being edited, since the values are read from it.
 */
package db;

import db.View.Mode;
import db.column.ColumnBase;

import java.io.IOException;
import java.util.Arrays;

import web.HTMLWriter;

public class Form
{
	private Mode m_mode;
	private Request m_request;
	private View m_view;

	public Form(View view,Mode mode,Request request)
	{
		m_view=view;
		m_mode=mode;
		m_request=request;
	}

	public void write() throws IOException
	{
		ViewDef view_def=m_view.m_view_def;
		HTMLWriter writer=m_request.writer;
		// Add forms have no row yet, so the key field is empty and the inputs start blank.
		String id=m_mode==Mode.EDIT_FORM ? m_view.data().getString("id") : "";
		writer.write("<form action=\""+m_request.getContext()+"/Views/"+HTMLWriter.escapeHTML(view_def.getName())+"\" method=\"post\" enctype=\"multipart/form-data\" onsubmit=\"return Dialog.save(this)\"><input type=\"hidden\" name=\"db_mode\" value=\""+m_mode+"\"><input type=\"hidden\" name=\"db_key_value\" value=\""+id+"\">");
		for (String name : view_def.m_column_names_form)
		{
			ColumnBase<?> column=view_def.getColumn(name);
			String value=m_mode==Mode.EDIT_FORM ? m_view.data().getString(name) : null;
			// Columns also listed in the form-table names get the form-inline class.
			boolean inline=view_def.m_column_names_form_table!=null && Arrays.asList(view_def.m_column_names_form_table).contains(name);
			// Labels come from the column name with underscores as spaces, e.g. due_date shows as
			// "due date".
			writer.write("<div class=\"form-group"+(inline ? " form-inline" : "")+"\"><label>"+name.replace('_',' ')+"</label> ");
			// A column's input renderer writes its own input when it returns true; with no
			// renderer, or on false, a plain text input is written.
			if (column.m_input_renderer==null || !column.m_input_renderer.writeInput(m_view,this,column,m_mode,value,m_request))
				writer.textInput(name,null,value);
			writer.write("</div>");
		}
		// Lists the chosen column of the linked rows by joining through the link table and
		// matching its <from>_id column against this row's id.
		for (RelationshipDef relationship_def : view_def.m_relationship_defs)
			if (relationship_def.m_show_on_form && m_mode==Mode.EDIT_FORM)
				writer.write("<p>"+HTMLWriter.escapeHTML(String.join(", ",m_request.db.readValues("SELECT "+relationship_def.m_many_table_column+" FROM "+relationship_def.m_many_table+relationship_def.getJoin()+" WHERE "+view_def.getFrom()+"_id=?",Integer.valueOf(id))))+"</p>");
		writer.write("<button type=\"submit\" class=\"btn btn-primary\">save</button> <span class=\"text-danger\"></span></form>");
	}
}
