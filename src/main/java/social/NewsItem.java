/*
 * Base for one entry in the news feed, built from the current row of a news query. It reads the
 * news id, item id, owner and timestamp. It gives subclasses a header with the owner's name, an
 * action phrase and a relative age. Subclasses may absorb following rows through merge; the base
 * never merges.
 */
package social;

import db.Request;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import web.HTMLWriter;

public abstract class NewsItem
{
	protected int m_item_id;
	protected int m_news_id;
	protected int m_person_id;
	protected NewsProvider m_provider;
	protected Request m_request;
	private Timestamp m_timestamp;

	public NewsItem(NewsProvider provider,ResultSet rs,Request request)
	{
		m_provider=provider;
		m_request=request;
		try
		{
			m_news_id=rs.getInt("id");
			m_item_id=rs.getInt("item_id");
			m_person_id=rs.getInt("_owner_");
			m_timestamp=rs.getTimestamp("_timestamp_");
		}
		catch (SQLException e)
		{
			request.abort(e);
		}
	}

	protected abstract String getAction();

	public boolean merge(NewsProvider provider,ResultSet rs)
	{
		return false;
	}

	public abstract void write(Calendar now) throws IOException;

	protected void writeHeader(Calendar now,HTMLWriter writer)
	{
		long minutes=(now.getTimeInMillis()-m_timestamp.getTime())/60000;
		// Age in whole minutes, cut down to the largest unit: 59 gives "59 minutes ago", 150 gives
		// "2 hours ago", 3000 gives "2 days ago".
		String ago=minutes<1 ? "just now" : minutes<60 ? minutes+" minutes ago" : minutes<1440 ? minutes/60+" hours ago" : minutes/1440+" days ago";
		writer.write("<div class=\"news_header\"><b>"+HTMLWriter.escapeHTML(m_request.site.lookupName(Integer.toString(m_person_id),m_request.db))+"</b> "+HTMLWriter.escapeHTML(getAction())+" <small class=\"text-muted\">"+ago+"</small></div>");
	}
}
