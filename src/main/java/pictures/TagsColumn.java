/*
 * Edits a record's tags, which live in "<table>_tags" and are linked to records through
 * "<table>_<table>_tags". On save, setValue only stores the tab-separated tag text in a session
 * attribute. The after-insert and after-update hooks read that text back, and adjustTags rewrites
 * the record's links, so setValue must run in the same session before those hooks. writeInput
 * renders a text input driven by a TextboxList script, prefilled in edit mode and autocompleting
 * from all existing tags. Tags left without any link are deleted after each adjustment and after
 * each delete.
 */
package pictures;

import db.DBConnection;
import db.DeleteHook;
import db.Form;
import db.InsertHook;
import db.NameValuePairs;
import db.Request;
import db.UpdateHook;
import db.View;
import db.ViewDef;
import db.column.ColumnBase;
import db.column.ColumnInputRenderer;

import java.io.IOException;
import java.util.List;

import web.HTMLWriter;

public class TagsColumn extends ColumnBase<TagsColumn> implements ColumnInputRenderer,DeleteHook,InsertHook,UpdateHook
{
	private String m_table;

	public TagsColumn(String name,String table,ViewDef view_def)
	{
		super(name);
		m_table=table;
		// The column renders its own input and registers itself as delete, insert and update hook,
		// so saves and deletes through this view def reach it.
		m_input_renderer=this;
		view_def.addDeleteHook(this);
		view_def.addInsertHook(this);
		view_def.addUpdateHook(this);
	}

	/**
	 * Replaces all of a record's links. For tags ["a","","b"] and key 5, it deletes the links for
	 * key 5, skips the empty string, finds or creates "a" and "b" and inserts a link row for each.
	 */
	private void adjustTags(String[] tags,String key_value,DBConnection db)
	{
		String tags_table=m_table+"_tags";
		String many_many_table=m_table+"_"+tags_table;

		NameValuePairs nvp=new NameValuePairs();

		db.delete(many_many_table,m_table+"_id="+key_value);

		// The pairs object is reused across the loop: the record id is set once, and the tag id is
		// overwritten on each iteration.
		nvp.set(m_table+"_id",key_value);

		for (String tag : tags)
		{
			if (tag.length()>0)
			{
				// -1 means the tag does not exist yet; the int returned by the insert is then used
				// as its id.
				int id=db.lookupInt(tags_table,"id","tag='"+DBConnection.escape(tag)+"'",-1);
				if (id==-1) id=db.insert(tags_table,"tag","'"+DBConnection.escape(tag)+"'");
				nvp.set(tags_table+"_id",id);
				db.insert(many_many_table,nvp);
			}
		}
		
		// Removes tags that no longer have any link row.
		db.delete(tags_table,"NOT EXISTS (SELECT 1 FROM "+many_many_table+" WHERE "+tags_table+"_id="+tags_table+".id)");
	}

	public void afterDelete(String where,Request request)
	{
		String tags_table=m_table+"_tags";
		String many_many_table=m_table+"_"+tags_table;

		// Only orphaned tags are removed here; this hook deletes no link rows itself.
		request.db.delete(tags_table,"NOT EXISTS (SELECT 1 FROM "+many_many_table+" WHERE "+tags_table+"_id="+tags_table+".id)");
	}

	public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request)
	{
		// The text was stored by setValue; splitting on tab matches the encode function written in
		// writeInput.
		String tags=(String)request.getSessionAttribute(m_table+"_tags");
		adjustTags(tags.split("\t"),Integer.toString(row_id),request.db);
	}

	public void afterUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{	
		String tags=(String)request.getSessionAttribute(m_table+"_tags");
		adjustTags(tags.split("\t"),key_value,request.db);
	}

	public boolean beforeDelete(StringBuilder where,Request request)
	{
		return true;
	}

	public boolean beforeInsert(NameValuePairs name_value_pairs,Request request)
	{
		return true;
	}

	public boolean beforeUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{
		return true;
	}

	public boolean insert(Request request)
	{
		return false;
	}

	public void setValue(String value,NameValuePairs name_value_pairs,View.Mode mode,Request request) throws Exception
	{
		request.setSessionAttribute(m_table+"_tags",value);
	}

	public boolean update(Request request)
	{
		return false;
	}

	public boolean writeInput(View view,Form form,ColumnBase<?> column,View.Mode mode,String default_value,Request request) throws IOException
	{
		String tags_table=m_table+"_tags";
		String many_many_table=m_table+"_"+tags_table;
		HTMLWriter writer=request.writer;

		writer.setAttribute("id",column.getName());
		writer.textInput(column.getName(),null,null);

		writer.scriptOpen();
		// encode joins each entry's index-1 value with tabs, producing the format that the
		// after-insert and after-update hooks split.
		writer.write("JS.get('tags',function(){var tl=new TextboxList('").write(column.getName()).write("',{bitsOptions:{editable:{addOnBlur:true}},encode:function(a){var n=[];for(var i=0,l=a.length;i<l;i++)n[i]=a[i][1];return n.join('\t');},plugins:{autocomplete:{maxResults:-1}}})");

		if (mode==View.Mode.EDIT_FORM)
		{
			// In edit mode the record's current tags are read through the link table and preloaded
			// into the list.
			List<String> tags=request.db.readValues("SELECT tag FROM " +tags_table+" JOIN "+many_many_table+" ON "+many_many_table+"."+tags_table+"_id="+tags_table+".id WHERE "+many_many_table+"."+m_table+"_id="+view.data().getString("id"));
			for (String tag : tags) writer.write(".add('").write(HTMLWriter.escapeJavascriptString(tag)).write("')");
		}

		writer.write(";tl.plugins['autocomplete'].setValues([");

		// Autocomplete entries are written as [null,tag,null], so the tag sits at index 1, where
		// encode reads it.
		List<String> tags=request.db.readValues("SELECT DISTINCT tag FROM "+tags_table+" ORDER BY tag");
		for (int i=0,n=tags.size();i<n;i++)
		{
			if (i>0) writer.write(',');
			writer.write("[null,'").write(HTMLWriter.escapeJavascriptString(tags.get(i))).write("',null]");
		}

		// validate blurs the list so that a tag still being typed is added, through addOnBlur,
		// before the form submits.
		writer.write("]);tl.container.setStyle('max-width',tl.container.getSize().x);$('").write(column.getName()).write("').validate=function(){tl.blur();return true;};});");
		writer.scriptClose();

		return true;
	}
}
