/*
 * Configures one view: its table, columns, form and table column lists, access policy, hooks,
 * paging, theme, and the scripts returned after changes. It also carries out the writes that forms
 * post. save checks the policy, lets each form column put its value into name-value pairs, then
 * runs the before hooks, the update or insert, and the after hooks. delete does the same for a row
 * key. A before hook that returns false stops the change, and the method returns null.
 */
package db;

import db.View.Mode;
import db.column.Column;
import db.column.ColumnBase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ViewDef
{
	public static class ViewTheme
	{
		/**
		 * Texts and images for the add, edit and delete controls.
		 */
		String m_add_text;
		String m_delete_img;
		String m_edit_img;

		public ViewTheme setAddText(String add_text)
		{
			m_add_text=add_text;
			return this;
		}

		public ViewTheme setDeleteImg(String delete_img)
		{
			m_delete_img=delete_img;
			return this;
		}

		public ViewTheme setEditImg(String edit_img)
		{
			m_edit_img=edit_img;
			return this;
		}
	}

	/**
	 * The default policy refuses add, delete and edit until another policy is set.
	 */
	private AccessPolicy m_access_policy=new AccessPolicy(false,false,false,false);
	boolean m_center=true;
	/**
	 * Columns the form shows and save reads; both iterate it, so it must be set first.
	 */
	String[] m_column_names_form;
	String[] m_column_names_form_table;
	String[] m_column_names_table;
	LinkedHashMap<String,ColumnBase<?>> m_columns=new LinkedHashMap<String,ColumnBase<?>>();
	String m_default_order_by;
	private ArrayList<DeleteHook> m_delete_hooks=new ArrayList<DeleteHook>();
	/**
	 * Modes that open in a dialog; there are none by default, so forms replace the component.
	 */
	Mode[] m_dialog_modes=new Mode[0];
	private String m_from;
	private ArrayList<InsertHook> m_insert_hooks=new ArrayList<InsertHook>();
	protected String m_name;
	private String m_on_delete;
	private String m_on_success_after;
	private String m_record_name;
	ArrayList<RelationshipDef> m_relationship_defs=new ArrayList<RelationshipDef>();
	/**
	 * Rows per page; 0 turns paging off.
	 */
	int m_row_window_size;
	boolean m_show_column_heads=true;
	boolean m_show_head=true;
	private boolean m_timestamp_records;
	private ArrayList<UpdateHook> m_update_hooks=new ArrayList<UpdateHook>();
	private ViewTheme m_view_theme=new ViewTheme();

	public ViewDef(String name)
	{
		m_name=name;
	}

	public void addDeleteHook(DeleteHook hook)
	{
		m_delete_hooks.add(hook);
	}

	public void addInsertHook(InsertHook hook)
	{
		m_insert_hooks.add(hook);
	}

	public ViewDef addRelationshipDef(RelationshipDef relationship_def)
	{
		m_relationship_defs.add(relationship_def);
		return this;
	}

	public void addUpdateHook(UpdateHook hook)
	{
		m_update_hooks.add(hook);
	}

	public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request)
	{
		for (InsertHook hook : m_insert_hooks)
			hook.afterInsert(name_value_pairs,row_id,request);
	}

	public String delete(Request request) throws Exception
	{
		// Parsing makes a non-numeric key throw before it reaches the SQL text.
		String key_value=Integer.valueOf(request.getParameter("db_key_value")).toString();
		if (!m_access_policy.canDelete(this,key_value,request))
			throw new IllegalArgumentException("not allowed");
		// Hooks receive the builder so they can change the condition before it runs.
		StringBuilder where=new StringBuilder("id="+key_value);
		for (DeleteHook hook : m_delete_hooks)
			if (!hook.beforeDelete(where,request))
				return null;
		request.db.delete(getFrom(),where.toString());
		for (DeleteHook hook : m_delete_hooks)
			hook.afterDelete(where.toString(),request);
		// Script text for the client, or null when none is set.
		return m_on_delete;
	}

	public AccessPolicy getAccessPolicy()
	{
		return m_access_policy;
	}

	public ColumnBase<?> getColumn(String name)
	{
		ColumnBase<?> column=m_columns.get(name);
		// Unknown names get a new plain Column on each call; it is not stored in the map.
		return column==null ? new Column(name) : column;
	}

	public String getFrom()
	{
		// The table defaults to the view name.
		return m_from==null ? m_name : m_from;
	}

	public String getName()
	{
		return m_name;
	}

	public String getRecordNamePlural()
	{
		// Record name item gives items; without a record name the view name is used.
		return m_record_name==null ? m_name : m_record_name+"s";
	}

	public ViewTheme getViewTheme()
	{
		return m_view_theme;
	}

	public View newView(Request request)
	{
		return new View(this,request);
	}

	public String save(Request request) throws Exception
	{
		Mode mode=request.getEnum("db_mode",Mode.class);
		String key_value=mode==Mode.EDIT_FORM ? Integer.valueOf(request.getParameter("db_key_value")).toString() : null;
		// Edit checks the row; any other mode, including none, is treated as an insert and needs
		// add rights.
		if (mode==Mode.EDIT_FORM ? !m_access_policy.canEdit(this,key_value,request) : !m_access_policy.canAdd(request))
			throw new IllegalArgumentException("not allowed");
		NameValuePairs name_value_pairs=new NameValuePairs();
		for (String name : m_column_names_form)
		{
			String value=request.getParameter(name);
			// An absent field counts as empty text, and each column's setValue decides what, if
			// anything, goes into the pairs.
			getColumn(name).setValue(value==null ? "" : value,name_value_pairs,mode,request);
		}
		if (mode==Mode.EDIT_FORM)
		{
			for (UpdateHook hook : m_update_hooks)
				if (!hook.beforeUpdate(key_value,name_value_pairs,request))
					return null;
			// With no pairs there is nothing to set, so no UPDATE runs; the hooks still run.
			if (name_value_pairs.size()>0)
				request.db.update(getFrom(),name_value_pairs,"id="+key_value);
			for (UpdateHook hook : m_update_hooks)
				hook.afterUpdate(key_value,name_value_pairs,request);
			return m_on_success_after;
		}
		// Owned records get the signed-in person's id.
		if (m_access_policy instanceof RecordOwnerAccessPolicy)
			name_value_pairs.set("_owner_",request.getPerson());
		if (m_timestamp_records)
			name_value_pairs.set("_timestamp_",new Timestamp(System.currentTimeMillis()).toString());
		for (InsertHook hook : m_insert_hooks)
			if (!hook.beforeInsert(name_value_pairs,request))
				return null;
		// The id returned by insert goes to the after hooks.
		afterInsert(name_value_pairs,request.db.insert(getFrom(),name_value_pairs),request);
		return m_on_success_after;
	}

	public ViewDef setAccessPolicy(AccessPolicy access_policy)
	{
		m_access_policy=access_policy;
		return this;
	}

	public ViewDef setCenter(boolean center)
	{
		m_center=center;
		return this;
	}

	public ViewDef setColumn(ColumnBase<?> column)
	{
		m_columns.put(column.getName(),column);
		return this;
	}

	public ViewDef setColumnNamesForm(String[] column_names_form)
	{
		m_column_names_form=column_names_form;
		return this;
	}

	public ViewDef setColumnNamesFormTable(String[] column_names_form_table)
	{
		m_column_names_form_table=column_names_form_table;
		return this;
	}

	public ViewDef setColumnNamesTable(String[] column_names_table)
	{
		m_column_names_table=column_names_table;
		return this;
	}

	public ViewDef setDefaultOrderBy(String default_order_by)
	{
		m_default_order_by=default_order_by;
		return this;
	}

	public ViewDef setDialogModes(Mode[] dialog_modes)
	{
		m_dialog_modes=dialog_modes;
		return this;
	}

	public ViewDef setFrom(String from)
	{
		m_from=from;
		return this;
	}

	public ViewDef setName(String name)
	{
		m_name=name;
		return this;
	}

	public ViewDef setOnDelete(String on_delete)
	{
		m_on_delete=on_delete;
		return this;
	}

	public ViewDef setOnSuccessAfter(String on_success_after)
	{
		m_on_success_after=on_success_after;
		return this;
	}

	public ViewDef setRecordName(String record_name)
	{
		m_record_name=record_name;
		return this;
	}

	public ViewDef setRowWindowSize(int row_window_size)
	{
		m_row_window_size=row_window_size;
		return this;
	}

	public ViewDef setShowColumnHeads(boolean show_column_heads)
	{
		m_show_column_heads=show_column_heads;
		return this;
	}

	public ViewDef setShowHead(boolean show_head)
	{
		m_show_head=show_head;
		return this;
	}

	public ViewDef setTimestampRecords(boolean timestamp_records)
	{
		m_timestamp_records=timestamp_records;
		return this;
	}

	public boolean showDoneLink()
	{
		// The done link is shown only when no mode opens in a dialog.
		return m_dialog_modes.length==0;
	}
}
