/*
 * Builds a SELECT statement from column, FROM and optional WHERE text; a null where leaves out the
 * WHERE clause.
 */
package db;

public class Query
{
	private String m_columns;
	private String m_from;
	private String m_where;

	public Query(String columns,String from,String where)
	{
		m_columns=columns;
		m_from=from;
		m_where=where;
	}

	public String toString()
	{
		return "SELECT "+m_columns+" FROM "+m_from+(m_where==null ? "" : " WHERE "+m_where);
	}
}
