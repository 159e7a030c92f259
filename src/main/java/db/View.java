/*
 * Renders one view definition for one request, as a table of rows in LIST mode or as an add or
 * edit Form. writeComponent first runs processRequest, which reads db_mode, db_key_value and
 * db_start, then opens a component, writes it and closes it. select builds the SQL from the FROM
 * text, optional relationship joins, the view's WHERE, the saved filter in LIST mode, DISTINCT ON
 * and the saved order. It leaves a scrollable result set in data for rendering and paging. Filter,
 * order and start are kept per view in ViewState.
 */
package db;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import web.HTMLWriter;

public class View
{
	public enum Mode
	{
		ADD_FORM,EDIT_FORM,LIST
	}

	public static class Data
	{
		/**
		 * Cursor over the select result; rows are reached through next, and the paging code moves
		 * it with absolute and last.
		 */
		private ResultSet m_rs;

		Data(ResultSet rs)
		{
			m_rs=rs;
		}

		public int getRow()
		{
			return DBConnection.call(m_rs::getRow);
		}

		public String getString(String column)
		{
			try
			{
				return m_rs.getString(column);
			}
			catch (SQLException e)
			{
				// A column the result lacks gives null instead of an exception.
				return null;
			}
		}

		public boolean isBeforeFirst()
		{
			return DBConnection.call(m_rs::isBeforeFirst);
		}

		public boolean next()
		{
			return DBConnection.call(m_rs::next);
		}
	}

	public static class Pager
	{
		private boolean m_write_dropdown=true;

		public Pager setWriteDropdown(boolean write_dropdown)
		{
			m_write_dropdown=write_dropdown;
			return this;
		}
	}

	/**
	 * Counter shared by all views, so each row-window span gets its own rwc id.
	 */
	private static int s_row_window_controls;

	private boolean m_add_one_columns=true;
	protected Data m_data;
	private String m_distinct_on;
	protected String m_id;
	protected Mode m_mode=Mode.LIST;
	protected int m_num_rows;
	protected Pager m_pager=new Pager();
	private ArrayList<RelationshipDef> m_relationships=new ArrayList<RelationshipDef>();
	public Request m_request;
	/**
	 * Set by processRequest; writeComponent checks it so that step runs once.
	 */
	protected boolean m_request_processed;
	private String m_select_columns="*";
	protected String m_select_from;
	private boolean m_select_relationships;
	protected ViewState m_state;
	protected ViewDef m_view_def;
	private String m_where;
	protected HTMLWriter m_writer;

	public View(ViewDef view_def,Request request)
	{
		m_view_def=view_def;
		m_request=request;
		m_writer=request.writer;
		m_select_from=view_def.getFrom();
		m_state=ViewState.get(view_def.getName(),request);
		// A saved ordering is kept; the definition's default applies only when none is stored.
		if (m_state.order_by.get()==null)
			m_state.order_by.set(view_def.m_default_order_by);
	}

	public void addRelationship(RelationshipDef relationship)
	{
		m_relationships.add(relationship);
	}

	public Data data()
	{
		return m_data;
	}

	public String getColumnHTML(String column)
	{
		return m_view_def.getColumn(column).getHTML(this);
	}

	public boolean isRowWindowLast()
	{
		// True when paging is on and the rows counted so far fill the window, e.g. 10 rows in a
		// window of 10.
		return m_view_def.m_row_window_size>0 && m_num_rows>=m_view_def.m_row_window_size;
	}

	public boolean next()
	{
		return m_data.next();
	}

	private String openScript(Mode mode,String key_value)
	{
		String url=url()+"?db_mode="+mode+(key_value==null ? "" : "&db_key_value="+key_value);
		// Modes listed as dialog modes open in a dialog; other modes replace the component in
		// place, e.g. c_(this).replace('/ctx/Views/tasks?db_mode=EDIT_FORM&db_key_value=7').
		return (Arrays.asList(m_view_def.m_dialog_modes).contains(mode) ? "Dialog.open('" : "c_(this).replace('")+url+"')";
	}

	/**
	 * Reads the mode, key and start from the request into the given view; a missing mode means
	 * LIST.
	 */
	public View processRequest(View view,Request request)
	{
		Mode mode=request.getEnum("db_mode",Mode.class);
		view.m_mode=mode==null ? Mode.LIST : mode;
		if (view.m_mode==Mode.EDIT_FORM)
			view.setWhere(m_view_def.getFrom()+".id="+Integer.valueOf(request.getParameter("db_key_value")));
		String start=request.getParameter("db_start");
		if (start!=null)
			view.m_state.start=Integer.parseInt(start);
		view.m_request_processed=true;
		return view;
	}

	public void select()
	{
		String from=m_select_from;
		if (m_select_relationships)
			for (RelationshipDef relationship : m_relationships)
				from+=relationship.getJoin();
		// The saved filter narrows only the list, not the row an edit form loads.
		String filter=m_mode==Mode.LIST ? m_state.filter : null;
		// Both conditions are parenthesized and joined, e.g. (tasks.id=7) AND (done=false); when
		// one is null, the other is used alone.
		String where=m_where==null ? filter : filter==null ? m_where : "("+m_where+") AND ("+filter+")";
		String sql=new Query(m_distinct_on==null ? m_select_columns : "DISTINCT ON("+m_distinct_on+") "+m_select_columns,from,where).toString();
		if (m_distinct_on!=null)
			sql="SELECT * FROM ("+sql+" ORDER BY "+m_distinct_on+") AS distinct_rows";
		if (m_state.order_by.get()!=null)
			sql+=" ORDER BY "+m_state.order_by.get();
		m_data=new Data(m_request.db.select(sql));
	}

	public void setAddOneColumns(boolean add_one_columns)
	{
		m_add_one_columns=add_one_columns;
	}

	public View setSelectColumns(String select_columns)
	{
		m_select_columns=select_columns;
		return this;
	}

	public View setSelectDistinct(boolean select_distinct,String columns)
	{
		m_distinct_on=select_distinct ? columns : null;
		return this;
	}

	public View setSelectRelationships(boolean select_relationships)
	{
		m_select_relationships=select_relationships;
		return this;
	}

	public void setWhere(String where)
	{
		m_where=where;
	}

	public void skip()
	{
		// absolute(start) leaves the cursor on row start, so the next call to next returns the row
		// after it; start 0 means before the first row.
		DBConnection.call(()->m_data.m_rs.absolute(m_state.start));
	}

	private String url()
	{
		// URLEncoder writes spaces as +, which a path does not decode, so they become %20.
		return m_request.getContext()+"/Views/"+URLEncoder.encode(m_view_def.getName(),StandardCharsets.UTF_8).replace("+","%20");
	}

	public void write() throws IOException
	{
		// Add and edit modes write a form; edit first loads the row chosen in processRequest and
		// moves onto it.
		if (m_mode!=Mode.LIST)
		{
			if (m_mode==Mode.EDIT_FORM)
			{
				select();
				next();
			}
			new Form(this,m_mode,m_request).write();
			return;
		}
		writeButtonAdd();
		select();
		// Without table column names, every defined column is shown in definition order.
		String[] columns=m_view_def.m_column_names_table==null ? m_view_def.m_columns.keySet().toArray(new String[0]) : m_view_def.m_column_names_table;
		m_writer.write("<table class=\"table table-condensed\""+(m_view_def.m_center ? " style=\"width:auto;margin:auto\">" : ">"));
		if (m_view_def.m_show_column_heads)
		{
			m_writer.write("<tr>");
			for (String column : columns)
				m_writer.write("<th>").write(column).write("</th>");
			m_writer.write("</tr>");
		}
		while (next())
		{
			m_writer.write("<tr>");
			for (String column : columns)
				m_writer.write("<td>").write(getColumnHTML(column)).write("</td>");
			m_writer.write("</tr>");
		}
		m_writer.write("</table>");
	}

	public void writeButtonAdd()
	{
		// No add button is written when the policy refuses adding.
		if (!m_view_def.getAccessPolicy().canAdd(m_request))
			return;
		m_writer.setAttribute("id","add:"+m_id);
		m_writer.aButtonOnClick(m_view_def.getViewTheme().m_add_text,openScript(Mode.ADD_FORM,null));
	}

	public void writeButtons()
	{
		String id=m_data.getString("id");
		// Reads the policy flags alone; the per-row check runs when the edit or delete request
		// arrives.
		if (m_view_def.getAccessPolicy().m_edit)
		{
			m_writer.addStyle("cursor:pointer");
			m_writer.setAttribute("onclick",openScript(Mode.EDIT_FORM,id));
			m_writer.img(m_view_def.getViewTheme().m_edit_img);
			m_writer.space();
		}
		if (m_view_def.getAccessPolicy().m_delete)
		{
			m_writer.addStyle("cursor:pointer");
			m_writer.setAttribute("onclick","Delete('"+url()+"',"+id+")");
			m_writer.img(m_view_def.getViewTheme().m_delete_img);
		}
	}

	public void writeComponent() throws IOException
	{
		// On the first call the request is processed and the method re-enters with the flag set.
		if (!m_request_processed)
		{
			processRequest(this,m_request).writeComponent();
			return;
		}
		m_id=m_writer.componentOpen(m_view_def.getName(),url()+"?db_mode="+m_mode,m_view_def.m_show_head ? m_view_def.getRecordNamePlural().toLowerCase() : null);
		write();
		m_writer.tagClose();
	}

	public void writeRowWindowControls(int id)
	{
		int size=m_view_def.m_row_window_size;
		int start=m_state.start;
		// Counts rows by moving to the last one, which leaves the cursor at the end.
		int total=DBConnection.call(()->m_data.m_rs.last() ? m_data.getRow() : 0);
		// Nothing is written when paging is off, or when every row fits and the view is on its
		// first window.
		if (size==0 || total<=size && start==0)
			return;
		String go="c_(this).replace(c_(this).dataset.url+'&db_start=";
		// With window 10, start 20, 10 rows shown and 45 rows in all this gives "21-30 of 45",
		// previous goes to 10, next goes to 30, and pages 1 to 5 stand for starts 0, 10, 20, 30
		// and 40.
		StringBuilder html=new StringBuilder().append(start+1).append('-').append(start+m_num_rows).append(" of ").append(total);
		if (start>0)
			html.append(" <a href=\"#\" onclick=\""+go+Math.max(0,start-size)+"');return false\">previous</a>");
		if (start+size<total)
			html.append(" <a href=\"#\" onclick=\""+go+(start+size)+"');return false\">next</a>");
		if (m_pager.m_write_dropdown)
		{
			html.append(" <select onchange=\""+go+"'+this.value)\">");
			for (int i=0;i<total;i+=size)
				html.append("<option value=\""+i+"\""+(i==start ? " selected" : "")+">page "+(i/size+1)+"</option>");
			html.append("</select>");
		}
		// Fills the span written by writeRowWindowControlsSpan that has the same id.
		m_writer.javascript("$('rwc"+id+"').innerHTML='"+HTMLWriter.escapeJavascriptString(html.toString())+"'");
	}

	public int writeRowWindowControlsSpan()
	{
		int id=++s_row_window_controls;
		m_writer.setAttribute("id","rwc"+id);
		m_writer.tagOpen("span");
		m_writer.tagClose();
		return id;
	}
}
