package db;

// Limited to rows whose _owner_ is the signed-in person; an insert sets _owner_ to that person.
public class RecordOwnerAccessPolicy extends AccessPolicy
{
	public RecordOwnerAccessPolicy(boolean add,boolean delete,boolean edit,boolean view)
	{
		super(add,delete,edit,view);
	}

	public boolean canAdd(Request request)
	{
		return super.canAdd(request) && request.getPerson()!=0;
	}

	protected boolean isAllowed(ViewDef view_def,String key_value,Request request)
	{
		return request.getPerson()!=0 && request.db.lookupInt(view_def.getFrom(),"_owner_","id=?",0,Integer.valueOf(key_value))==request.getPerson();
	}

	public boolean showEditButtonForRow(View view,Request request)
	{
		return super.showEditButtonForRow(view,request) && Integer.toString(request.getPerson()).equals(view.data().getString("_owner_"));
	}
}
