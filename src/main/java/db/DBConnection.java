/*
 * Wraps one JDBC connection and builds SQL text for table creation, inserts, updates, deletes and
 * lookups, passing values as statement parameters. Every JDBC call in this class goes through
 * call, which turns SQLException into RuntimeException, so callers need no throws clauses. Write
 * statements funnel into execute. Reads go through readRows, which copies every column as text, or
 * through select, which returns a scrollable ResultSet left open for the caller. The connection
 * stays open until close.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBConnection
{
	// a JDBC call whose SQLException is thrown on as a RuntimeException
	interface Call<T>
	{
		T call() throws SQLException;
	}

	private Connection m_connection;

	public DBConnection(String url,String user,String password)
	{
		m_connection=call(()->DriverManager.getConnection(url,user,password));
	}

	static <T> T call(Call<T> call)
	{
		try
		{
			return call.call();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void close()
	{
		call(()->{m_connection.close();return null;});
	}

	public void createManyToManyLinkTable(String one,String many)
	{
		// Names the link table after both tables: for one=people and many=groups it creates
		// people_groups(people_id, groups_id), and deleting a row on either side removes its
		// links.
		execute("CREATE TABLE IF NOT EXISTS "+one+"_"+many+"("+one+"_id INTEGER REFERENCES "+one+" ON DELETE CASCADE,"+many+"_id INTEGER REFERENCES "+many+" ON DELETE CASCADE)");
	}

	public void createTable(String table,String columns)
	{
		// Tables made here get a serial id key first; with columns null the table has only that
		// key.
		execute("CREATE TABLE IF NOT EXISTS "+table+"(id SERIAL PRIMARY KEY"+(columns==null ? "" : ","+columns)+")");
	}

	public void delete(String table,String where,Object... values)
	{
		execute("DELETE FROM "+table+" WHERE "+where,values);
	}

	public static String escape(String text)
	{
		// Doubles single quotes so the text can sit inside a quoted SQL literal, e.g. it's becomes
		// it''s.
		return text.replace("'","''");
	}

	// runs sql and returns the id of the row that it inserted, 0 when there is none
	public int execute(String sql,Object... values)
	{
		return call(()->
		{
			PreparedStatement statement=prepare(m_connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS),values);
			statement.executeUpdate();
			ResultSet keys=statement.getGeneratedKeys();
			// Only a generated key whose first column is named id counts; a statement that
			// generates no key, such as a DELETE, yields 0.
			return keys.next() && "id".equals(keys.getMetaData().getColumnName(1)) ? keys.getInt(1) : 0;
		});
	}

	public JDBCTable getTable(String table,boolean create)
	{
		if (create)
			createTable(table,null);
		JDBCTable jdbc_table=new JDBCTable();
		jdbc_table.m_name=table;
		// Reads existing column names in table order from the current schema; types are not read,
		// since JDBCTable compares columns by name.
		for (String column : readValues("SELECT column_name FROM information_schema.columns WHERE table_schema=current_schema() AND table_name=? ORDER BY ordinal_position",table))
			jdbc_table.add(new JDBCColumn(column,java.sql.Types.OTHER));
		return jdbc_table;
	}

	public int insert(String table,NameValuePairs name_value_pairs)
	{
		// Builds one placeholder per pair, so three pairs give "?,?,?"; with no pairs, repeat
		// receives -1 and throws IllegalArgumentException.
		return insert(table,name_value_pairs.getNames(),"?"+",?".repeat(name_value_pairs.size()-1),name_value_pairs.getValues());
	}

	public int insert(String table,String columns,String values,Object... parameters)
	{
		return execute("INSERT INTO "+table+"("+columns+") VALUES("+values+")",parameters);
	}

	public int lookupInt(String table,String column,String where,int default_value,Object... values)
	{
		String value=lookupString(table,column,where,values);
		// A missing row gives default_value; a value that is not an integer throws
		// NumberFormatException.
		return value==null ? default_value : Integer.parseInt(value);
	}

	public String lookupString(String table,String column,String where,Object... values)
	{
		// Only the first matching row is read, so with several matches the database's row order
		// picks the value.
		String[] row=readRow("SELECT "+column+" FROM "+table+" WHERE "+where+" LIMIT 1",values);
		return row==null ? null : row[0];
	}

	private static PreparedStatement prepare(PreparedStatement statement,Object[] values) throws SQLException
	{
		// JDBC parameter indexes start at 1, so values[0] binds to the first ?.
		for (int i=0;i<values.length;i++)
			statement.setObject(i+1,values[i]);
		return statement;
	}

	public String[] readRow(String sql,Object... values)
	{
		List<String[]> rows=readRows(sql,values);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<String[]> readRows(String sql,Object... values)
	{
		return call(()->
		{
			ArrayList<String[]> rows=new ArrayList<String[]>();
			ResultSet rs=prepare(m_connection.prepareStatement(sql),values).executeQuery();
			while (rs.next())
			{
				// Every column is read as text, whatever its SQL type; SQL NULL becomes a null
				// element.
				String[] row=new String[rs.getMetaData().getColumnCount()];
				for (int i=0;i<row.length;i++)
					row[i]=rs.getString(i+1);
				rows.add(row);
			}
			// Closing the statement also closes its result set, after all rows have been copied.
			rs.getStatement().close();
			return rows;
		});
	}

	public List<String> readValues(String sql,Object... values)
	{
		ArrayList<String> column=new ArrayList<String>();
		for (String[] row : readRows(sql,values))
			column.add(row[0]);
		return column;
	}

	public ResultSet select(Query query)
	{
		return select(query.toString());
	}

	public ResultSet select(String sql)
	{
		// Scroll-insensitive so View can jump with absolute and last; the statement stays open
		// because the caller still reads the result set.
		return call(()->m_connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY).executeQuery(sql));
	}

	public void update(String table,NameValuePairs name_value_pairs,String where)
	{
		// Turns the names into SET text, e.g. "a,b" becomes "a=?,b=?", in the same order as
		// getValues.
		update(table,name_value_pairs.getNames().replace(",","=?,")+"=?",where,name_value_pairs.getValues());
	}

	public void update(String table,String set,String where,Object... values)
	{
		execute("UPDATE "+table+" SET "+set+" WHERE "+where,values);
	}
}
