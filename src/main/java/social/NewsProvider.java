/*
 * Base for sources of news items. Each provider adds owner and timestamp columns to its table. It
 * hooks into its view definition so each insert writes a row into the shared news table and each
 * delete clears news rows whose item is gone. It also answers comment requests. writeFeed reads
 * all news rows newest first, lets each provider build items, and lets the open item merge
 * following rows before it is written.
 */
package social;

import db.DBConnection;
import db.DeleteHook;
import db.InsertHook;
import db.JDBCColumn;
import db.JDBCTable;
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.ViewDef;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public abstract class NewsProvider implements DeleteHook,InsertHook
{
	public String m_name;
	protected String m_table;

	public NewsProvider(String name,String table)
	{
		m_name=name;
		// A null table means the provider's table shares the provider's name.
		m_table=table==null ? name : table;
	}

	public void addColumns(JDBCTable table_def)
	{
		// Columns are added only when absent, so a table definition that already declares them
		// keeps its own.
		if (table_def.getColumn("_owner_")==null)
			table_def.add(new JDBCColumn("_owner_","people").setOnDeleteSetNull(true));
		if (table_def.getColumn("_timestamp_")==null)
			table_def.add(new JDBCColumn("_timestamp_",Types.TIMESTAMP));
	}

	public ViewDef addHooks(ViewDef view_def)
	{
		view_def.addInsertHook(this);
		view_def.addDeleteHook(this);
		return view_def;
	}

	public void afterDelete(String where,Request request)
	{
		// Ignores where and clears every news row of this provider whose item no longer exists,
		// which also catches rows left over from earlier deletes.
		request.db.delete("news","provider=? AND NOT EXISTS (SELECT 1 FROM "+m_table+" WHERE "+m_table+".id=news.item_id)",m_name);
	}

	public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request)
	{
		NameValuePairs news=new NameValuePairs();
		news.set("provider",m_name);
		news.set("item_id",row_id);
		// The news row takes its owner from the inserted values, so feed headers name the person
		// who added the item.
		news.set("_owner_",name_value_pairs.get("_owner_"));
		news.set("_timestamp_",new Timestamp(System.currentTimeMillis()).toString());
		request.db.insert("news",news);
	}

	public String getTable()
	{
		return m_table;
	}

	public boolean handleRequest(Request request) throws IOException
	{
		// Only action=comments is handled; returning false lets other handlers take the request.
		if (!"comments".equals(request.getParameter("action")))
			return false;
		Comments.writeComments(m_table,request.getParameter("db_key_value"),request);
		return true;
	}

	public void init(Site site,DBConnection db)
	{
		// Tables shared by all providers; news rows refer to items by provider and item_id without
		// a foreign key, which is why afterDelete cleans them up.
		db.createTable("news","provider VARCHAR,item_id INTEGER,_owner_ INTEGER REFERENCES people ON DELETE SET NULL,_timestamp_ TIMESTAMP");
		db.createTable("likes","provider VARCHAR,item_id INTEGER,_owner_ INTEGER REFERENCES people ON DELETE CASCADE");
		db.createTable("comments","item_table VARCHAR,item_id INTEGER,_owner_ INTEGER REFERENCES people ON DELETE SET NULL,comment VARCHAR,_timestamp_ TIMESTAMP");
	}

	public abstract NewsItem newItem(ResultSet rs,Request request);

	public abstract ViewDef newViewDef(String name,Site site);

	public void writeAddButton(String icon,String view_def_name,Request request) throws IOException
	{
		// The button appears only for users the view's access policy lets add; spaces in the view
		// name become %20 in the URL.
		if (request.site.getViewDef(view_def_name).getAccessPolicy().canAdd(request))
			request.writer.write("<button class=\"btn btn-default\" onclick=\"Dialog.open(context+'/Views/"+view_def_name.replace(" ","%20")+"?db_mode=ADD_FORM')\"><span class=\"glyphicon glyphicon-"+icon+"\"></span></button>");
	}

	public static void writeFeed(Request request) throws IOException
	{
		ResultSet rs=request.db.select("SELECT * FROM news ORDER BY _timestamp_ DESC,id DESC");
		Calendar now=Calendar.getInstance();
		NewsItem item=null;
		try
		{
			while (rs.next())
			{
				NewsProvider provider=request.site.getProvider(rs.getString("provider"));
				// Rows from unknown providers are skipped; otherwise the open item may absorb the
				// row, so several consecutive rows can show as one entry.
				if (provider==null || item!=null && item.merge(provider,rs))
					continue;
				// A row that was not merged closes the previous item, which is written before the
				// new one starts.
				if (item!=null)
					item.write(now);
				item=provider.newItem(rs,request);
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			request.abort(e);
		}
		// The last item is still open after the loop and must be written here.
		if (item!=null)
			item.write(now);
	}
}
