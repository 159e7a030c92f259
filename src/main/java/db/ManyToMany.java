/*
 * Relationship definition set up in one step from the many table, the link table and the column of
 * the many table to show.
 */
package db;

public class ManyToMany extends RelationshipDef
{
	public ManyToMany(String many_table,String link_table,String many_table_column)
	{
		m_many_table=many_table;
		m_link_table=link_table;
		m_many_table_column=many_table_column;
	}

	public ManyToMany setManyTableColumn(String many_table_column)
	{
		m_many_table_column=many_table_column;
		return this;
	}
}
