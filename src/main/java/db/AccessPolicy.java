/*
 * Grants or refuses add, delete and edit for a view definition from three flags fixed at
 * construction. Delete and edit must also pass isAllowed, the per-row check that subclasses
 * override. Add and the per-row edit button look at the flags only.
 */
package db;

public class AccessPolicy
{
	boolean m_add;
	boolean m_delete;
	boolean m_edit;

	public AccessPolicy(boolean add,boolean delete,boolean edit,boolean view)
	{
		m_add=add;
		m_delete=delete;
		m_edit=edit;
	}

	public boolean canAdd(Request request)
	{
		return m_add;
	}

	public boolean canDelete(ViewDef view_def,String key_value,Request request)
	{
		return m_delete && isAllowed(view_def,key_value,request);
	}

	public boolean canEdit(ViewDef view_def,String key_value,Request request)
	{
		return m_edit && isAllowed(view_def,key_value,request);
	}

	/**
	 * Per-row check for a key value; here every row passes, so the flags alone decide.
	 */
	protected boolean isAllowed(ViewDef view_def,String key_value,Request request)
	{
		return true;
	}

	public boolean showEditButtonForRow(View view,Request request)
	{
		return m_edit || m_delete;
	}
}
