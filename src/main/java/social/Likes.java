/*
 * Writes how many rows in the likes table match one item of a provider, as text in a likes div.
 */
package social;

import db.Request;

public class Likes
{
	public static void write(NewsProvider provider,String item_id,Request request)
	{
		int likes=request.db.lookupInt("likes","count(*)","provider=? AND item_id=?",0,provider.m_name,Integer.valueOf(item_id));
		request.writer.write("<div class=\"likes\">"+likes+" likes"+"</div>");
	}
}
