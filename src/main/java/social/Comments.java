/*
 * Writes the comments on one item of a table as HTML in id order, each showing the commenter's
 * name in bold and the comment text, both escaped.
 */
package social;

import db.Request;

import web.HTMLWriter;

public class Comments
{
	public static void writeComments(String table,String item_id,Request request)
	{
		request.writer.write("<div class=\"comments\">");
		// The LEFT JOIN keeps comments whose owner was set null. item_id must parse as an integer,
		// or Integer.valueOf throws NumberFormatException.
		for (String[] comment : request.db.readRows("SELECT comments.id,first,last,comment FROM comments LEFT JOIN people ON people.id=_owner_ WHERE item_table=? AND item_id=? ORDER BY comments.id",table,Integer.valueOf(item_id)))
			request.writer.write("<div id=\"comment"+comment[0]+"\"><b>"+HTMLWriter.escapeHTML(comment[1]+" "+comment[2])+"</b> "+HTMLWriter.escapeHTML(comment[3])+"</div>");
		request.writer.write("</div>");
	}
}
