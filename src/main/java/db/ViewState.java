/*
 * Keeps per-session view state for one view definition, stored in the session under "ViewState "
 * plus the view name and created on first use, so later requests see the same filter, ordering and
 * start row.
 */
package db;

import java.util.concurrent.atomic.AtomicReference;

public class ViewState
{
	public String filter;
	public AtomicReference<String> order_by=new AtomicReference<String>();
	int start;

	static ViewState get(String view_def_name,Request request)
	{
		ViewState state=(ViewState)request.getSessionAttribute("ViewState "+view_def_name);
		if (state==null)
		{
			state=new ViewState();
			request.setSessionAttribute("ViewState "+view_def_name,state);
		}
		return state;
	}

	public static void setFilter(String view_def_name,String filter,Request request)
	{
		ViewState state=get(view_def_name,request);
		state.filter=filter;
		// A new filter restarts at the first row so an old page offset cannot point past the end
		// of the filtered rows.
		state.start=0;
	}
}
