/*
 * Holds the tables of a relationship and whether it is listed on edit forms; getJoin gives the
 * join text that View and Form append to a FROM clause.
 */
package db;

// rows of many_table linked through link_table (<table>_id, <many_table>_id)
public class RelationshipDef
{
	String m_link_table;
	String m_many_table;
	String m_many_table_column;
	boolean m_show_on_form=true;

	String getJoin()
	{
		// For link table people_groups and many table groups this gives " JOIN people_groups ON
		// people_groups.groups_id=groups.id".
		return " JOIN "+m_link_table+" ON "+m_link_table+"."+m_many_table+"_id="+m_many_table+".id";
	}

	public RelationshipDef setShowOnForm(boolean show_on_form)
	{
		m_show_on_form=show_on_form;
		return this;
	}
}
