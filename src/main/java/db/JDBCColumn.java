/*
 * Describes one column as the text of an SQL column definition, name then type, which JDBCTable
 * uses in ALTER TABLE ADD COLUMN.
 */
package db;

import java.sql.JDBCType;

public class JDBCColumn
{
	private String m_name;
	private boolean m_on_delete_set_null;
	private String m_type;

	public JDBCColumn(String name,int type)
	{
		m_name=name;
		// Takes the type name from java.sql.JDBCType, e.g. Types.INTEGER gives INTEGER.
		m_type=JDBCType.valueOf(type).getName();
	}

	public JDBCColumn(String name,int type,int size)
	{
		this(name,type);
		// Appends the size, e.g. VARCHAR with 40 becomes VARCHAR(40).
		m_type+="("+size+")";
	}

	public JDBCColumn(String name,String referenced_table)
	{
		m_name=name;
		m_type="INTEGER REFERENCES "+referenced_table;
	}

	public String getName()
	{
		return m_name;
	}

	public JDBCColumn setOnDeleteSetNull(boolean on_delete_set_null)
	{
		m_on_delete_set_null=on_delete_set_null;
		return this;
	}

	public String toString()
	{
		// Adds ON DELETE SET NULL when set, e.g. "owner INTEGER REFERENCES people ON DELETE SET
		// NULL".
		return m_name+" "+m_type+(m_on_delete_set_null ? " ON DELETE SET NULL" : "");
	}
}
