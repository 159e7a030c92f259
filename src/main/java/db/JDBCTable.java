/*
 * Holds a table name and an ordered list of column definitions. A table read from the database is
 * compared by column name with a wanted definition, to add what is missing or drop what is extra.
 */
package db;

import java.util.ArrayList;

public class JDBCTable
{
	private ArrayList<JDBCColumn> m_columns=new ArrayList<JDBCColumn>();
	String m_name;

	public JDBCTable add(JDBCColumn column)
	{
		m_columns.add(column);
		return this;
	}

	public JDBCTable createMissingColumns(JDBCTable table_def,DBConnection db)
	{
		for (JDBCColumn column : table_def.m_columns)
			if (getColumn(column.getName())==null)
			{
				// Adding the column to this list as well keeps later lookups in step with the
				// altered table.
				db.execute("ALTER TABLE "+m_name+" ADD COLUMN "+column);
				add(column);
			}
		return this;
	}

	public void dropExtraColumns(JDBCTable table_def,DBConnection db)
	{
		for (JDBCColumn column : m_columns)
			if (!column.getName().equals("id") && table_def.getColumn(column.getName())==null)
				db.execute("ALTER TABLE "+m_name+" DROP COLUMN "+column.getName());
	}

	public JDBCColumn getColumn(String name)
	{
		for (JDBCColumn column : m_columns)
			if (column.getName().equals(name))
				return column;
		return null;
	}
}
