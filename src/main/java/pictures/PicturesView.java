/*
 * Renders a table of picture records as a thumbnail grid driven by a client-side Gallery script.
 * writeComponent runs request processing once, forces newest-first ordering and wraps write in a
 * component. write sends list mode, or no mode, to writePictures and any other mode to the base
 * View. writePictures writes an optional filter heading, the add button and row-window controls,
 * then thumbnails five to a table row. It then calls writeFiles, which selects again to hand file
 * names, ids and titles to Gallery.setFiles, and finally may open the gallery on a requested
 * picture.
 */
package pictures;

import db.ManyToMany;
import db.Request;
import db.View;
import db.ViewDef;
import db.ViewState;
import web.HTMLWriter;

import java.io.IOException;
import java.util.ArrayList;

public class PicturesView extends View
{
	/**
	 * Base URL of the pictures directory, made from the context path plus the "pictures/dir"
	 * setting; with context "/app" and no setting it is "/app/pictures".
	 */
	private String m_pictures_url;

	public PicturesView(ViewDef view_def,Request request)
	{
		super(view_def,request);
		m_pager.setWriteDropdown(false);
		view_def.getViewTheme().setAddText("add picture");
		String dir=request.site.getSettings().getString("pictures/dir");
		if (dir==null) dir="pictures";
		m_pictures_url=request.getContext()+"/"+dir;
	}

	public void write() throws IOException
	{
		// A missing db_mode counts as list mode, so only an explicit non-list mode reaches the
		// base View's write.
		Mode mode=m_request.getEnum("db_mode",Mode.class);

		if (mode==null || mode==Mode.LIST)
			writePictures();
		else
			super.write();
	}

	public void writeComponent() throws IOException
	{
		// Until the request has been processed, this hands off to the writeComponent of whatever
		// processRequest returns and stops, so the code below runs only afterwards.
		if (!m_request_processed)
		{
			processRequest(this,m_request).writeComponent();
			return;
		}

		m_state.order_by.set("_timestamp_ DESC");

		// When a specific picture is asked for, the filter on this table is cleared so that
		// picture is among the selected rows that writePictures searches.
		String show_picture_id=m_request.getParameter("db_key_value");
		if (show_picture_id!=null) ViewState.setFilter(m_view_def.getFrom(),null,m_request);

		m_writer.javascript("Gallery.initialize({show_comments:true,url_base:'"+m_pictures_url+"'});");
		m_id=m_writer.componentOpen("pictures",m_request.getContext()+"/Views/"+m_view_def.getName()+"?db_mode="+m_mode.toString(),(m_view_def.showDoneLink()? "done" : m_view_def.getRecordNamePlural().toLowerCase()));
		write();
		m_writer.tagClose();
		// With action=add, a click on the component's add button is scripted, using the id that
		// componentOpen returned.
		if ("add".equals(m_request.getParameter("action"))) m_writer.javascript("$('add:"+m_id+"').click();");
	}

	private ArrayList<String> writeFiles() throws IOException
	{
		ArrayList<String> ids=new ArrayList<String>(),files=new ArrayList<String>(),titles=new ArrayList<String>();

		// No skip or row-window break is applied here, so the three arrays hold every selected row
		// in query order.
		select();

		String table=m_view_def.getFrom();
		String tags_table=table+"_tags";

		// For table "pictures" this reads tag and id from "pictures_tags" through the link table
		// "pictures_pictures_tags"; buildTitle gets this view for each row.
		View tags_view=m_request.site.newView(tags_table,m_request).setSelectColumns("tag,"+tags_table+".id").setSelectRelationships(true);
		tags_view.addRelationship(new ManyToMany(tags_table,table+"_"+tags_table,null));

		while (next())
		{
			String id=m_data.getString("id");
			ids.add(id);
			files.add(m_data.getString("file"));
			titles.add(Pictures.buildTitle(id,m_data.getString("caption"),getColumnHTML("_owner_"),tags_view));
		}

		// The call is written as Gallery.setFiles(files,ids,titles) with the arrays in the same
		// order; the caller has already opened the script block.
		m_writer.write("Gallery.setFiles(");
		m_writer.javascriptArray(files);
		m_writer.write(',');
		m_writer.javascriptArray(ids);
		m_writer.write(',');
		m_writer.javascriptArray(titles);
		m_writer.write(");");

		return ids;
	}

	private void writePictures() throws IOException
	{
		String from=m_view_def.getFrom();

		m_writer.write("<table width=\"100%\">");
		if (m_state.filter!=null)
		{
			// A filter containing "tags" is a tag filter: the join through the link table
			// restricts rows to that tag. For a filter ending "=7", the text after the first '='
			// is "7", and the tag name is looked up only when that text is all digits.
			if (m_state.filter.indexOf("tags")!=-1)
			{
				m_select_from=from+" JOIN "+from+"_"+from+"_tags ON "+from+".id="+from+"_"+from+"_tags."+from+"_id";
				m_writer.write("<tr><td style=\"text-align:center;font-size:x-large\">");
				String tag_id=m_state.filter.substring(m_state.filter.indexOf('=')+1);
				if (tag_id.matches("\\d+"))
					m_writer.write(HTMLWriter.escapeHTML(m_request.db.lookupString(m_view_def.getName()+"_tags","tag","id="+tag_id)));
				m_writer.write("</td></tr>");
			}
			else
			{
				// Any other filter is shown as an owner filter, with the value after the first '='
				// turned into a name by lookupName.
				m_writer.write("<tr><td style=\"text-align:center\">posted by <span style=\"font-size:x-large\">");
				m_writer.write(m_request.site.lookupName(m_state.filter.substring(m_state.filter.indexOf('=')+1),m_request.db));
				m_writer.write("</span></td></tr>");
			}
			m_writer.write("<tr><td style=\"text-align:center\">");
			// Posts clear_filter for the pictures view def, then replaces the enclosing component
			// with a fresh render.
			m_writer.aButtonOnClick("view all pictures","XHR_post(context+'/db','db_cmd=clear_filter&db_view_def=pictures',function(){c_(this).replace();}.bind(this))");
			m_writer.write("</td></tr>");
		}
		m_writer.write("<tr><td><div class=\"well well-sm\">");
		m_writer.addStyle("float:right");
		writeButtonAdd();
		int rwc_id=writeRowWindowControlsSpan();
		m_writer.write("</div></td></tr></table>");

		setAddOneColumns(false);
		// select then skip position the data at the start of the current row window.
		select();
		skip();
		m_writer.write("<table style=\"width:100%\"><tr>");

		while (next())
		{
			String row=Integer.toString(m_data.getRow()-1);
			// m_num_rows counts cells written, starting a new table row every fifth cell; at zero
			// this closes the empty row just opened.
			if (m_num_rows%5==0) m_writer.write("</tr><tr>");
			m_writer.write("<td align=\"center\" valign=\"bottom\"><table><tr><td align=\"center\">");
			
			m_writer.setAttribute("id","pic"+row);
			m_writer.aOnClickOpen("Gallery.open("+row+")");
				m_writer.write("<div class=\"gallery_img\">");
			m_writer.img("thumbs/"+m_data.getString("file"),m_pictures_url);
			m_writer.tagClose();
			m_writer.write("</div></td></tr><tr><td align=\"center\">");
			m_writer.write(HTMLWriter.escapeHTML(m_data.getString("caption")));

			// Rotate buttons and the row buttons appear only for rows the access policy lets the
			// user edit.
			if (m_view_def.getAccessPolicy().showEditButtonForRow(this,m_request))
			{
				m_writer.br();

				m_writer.addStyle("cursor:pointer");
				m_writer.setAttribute("onclick","Gallery.rotateCounterclockwise("+row+")");
				m_writer.img("gallery/rotate_counterclockwise.png");

				m_writer.space();

				m_writer.addStyle("cursor:pointer");
				m_writer.setAttribute("onclick","Gallery.rotateClockwise("+row+")");
				m_writer.img("gallery/rotate_clockwise.png");

				m_writer.space();

				writeButtons();
			}
			m_writer.write("</td></tr></table></td>");
			m_num_rows++;
			// Stops once the last row of the window has been written.
			if (isRowWindowLast()) break;
		}

		m_writer.write("</tr>");
		m_writer.write("</table>");

		writeRowWindowControls(rwc_id);

		m_writer.scriptOpen();
		// writeFiles writes into this open script block before any Gallery.open call is appended.
		ArrayList<String> ids=writeFiles();

		// check if we want to open the gallery, with a selected picture
		String show_picture_id=m_request.getParameter("db_key_value");
		if (show_picture_id!=null)
		{
			int show_picture_index=-1;

			// Finds the requested id's position in the gallery arrays; if it is absent the index
			// stays -1 and the gallery is not opened.
			for (int i=0,n=ids.size();i<n;i++)
			{
				if (ids.get(i).equals(show_picture_id))
				{
					show_picture_index=i;
					break;
				}
			}

			if (show_picture_index!=-1)
			{
				m_writer.write("Gallery.open(");
				m_writer.write(show_picture_index);

				String db_comment_id=m_request.getParameter("db_comment_id");
				// only numeric ids are written into the script
				if (db_comment_id!=null && db_comment_id.matches("\\d+"))
				{
					m_writer.write(',');
					m_writer.write(db_comment_id);
				}

				m_writer.write(");");
			}
		}
		m_writer.scriptClose();
	}
}
