/*
 * Produces the HTML for one named column of the view's current row.
 */
package db.column;

import db.View;

public interface ValueRenderer
{
	String render(View view,String column);
}
