/*
 * Renders one news feed entry for the pictures one person added. It starts from one row's item_id,
 * and merge appends item ids from later rows of the same provider and owner. write then shows
 * either a single thumbnail or, for several, a two-column masonry layout. Clicking an image loads
 * the item's files, ids and titles into the Gallery script and opens it at that image. Likes and
 * comments follow, keyed by m_item_id.
 */
package pictures;

import db.Query;
import db.Request;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import social.Comments;
import social.Likes;
import social.NewsItem;
import social.NewsProvider;

import web.HTMLWriter;

public class PicturesNewsItem extends NewsItem {
    /**
     * Starts with the constructor row's item_id; write reads index 0 when it holds only one id.
     */
    private ArrayList<Integer> m_item_ids = new ArrayList<Integer>();

    public PicturesNewsItem(NewsProvider provider, ResultSet rs, Request request) {
        super(provider, rs, request);
        try {m_item_ids.add(rs.getInt("item_id"));}
        catch (SQLException e) {request.abort(e);}
    }

    /**
     * Gives e.g. "added 1 picture" or "added 3 pictures".
     */
    protected String getAction() {
        StringBuilder sb = new StringBuilder();
        sb.append("added ");
        int num_pictures = m_item_ids.size();
        sb.append(num_pictures);
        sb.append(" picture");
        if (num_pictures != 1) sb.append("s");
        return sb.toString();
    }

    /**
     * Returns the index of the shortest column; ties go to the leftmost, since only a strictly
     * smaller value moves col. For {120, 80, 80} it returns 1.
     */
    private int lowest(int[] values) {
        int col = 0;
        int lowest = Integer.MAX_VALUE;

        for (int i=0; i<values.length; i++) if (values[i] < lowest) {
            lowest = values[i];
            col = i;
        }

        return col;
    }

    /**
     * Places thumbnails absolutely, each into the currently shortest column, with y holding every
     * column's height; with two columns col_width is 235, so images are scaled to 233 pixels wide
     * unless already narrower.
     */
    private void masonry(int num_columns) throws IOException {
        int[] y = new int[num_columns];
        int col_width = 470 / num_columns;

        StringBuilder where = new StringBuilder("id IN (");
        int num_pictures = m_item_ids.size();
        for (int i=0; i<num_pictures; i++) {
            if (i > 0) where.append(',');
            where.append(m_item_ids.get(i));
        }
        where.append(')');

        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        StringBuilder images = new StringBuilder();
        ResultSet rs = m_request.db.select(new Query("id,file,width,height,caption,_owner_", m_provider.getTable(), where.toString()));
        try {
            while (rs.next()) {
                String id = rs.getString(1);
                ids.add(id);

                // buildTitle gets a null tags view, so no tag query runs; its HTML is escaped
                // again because the title ends up inside the onclick attribute.
                titles.add(Pictures.buildTitle(id, rs.getString(5), Pictures.escapeHTML(m_request.site.lookupName(rs.getString(6), m_request.db)), null)
                                   .replace("&", "&amp;").replace("\"", "&quot;"));

                int col = lowest(y);

                int width  = rs.getInt(3);
                int height = rs.getInt(4);
                int new_width = col_width - 2;
                int new_height;
                // Narrower images keep their size, and wider ones are scaled keeping their aspect,
                // e.g. 1000x750 gives ratio 0.233 and height 174.
                if (new_width > width) {
                    new_width  = width;
                    new_height = height;
                }
                else {
                    double ratio = (double)new_width / width;
                    new_height = (int)(height * ratio);
                }

                images.append("<img style=\"cursor:pointer;position:absolute;width:");
                images.append(new_width);
                images.append("px;height:");
                images.append(new_height);
                images.append("px;left:");
                images.append(col * col_width);
                images.append("px;top:");
                images.append(y[col] + 2);
                images.append("px;\" src=\"");
                images.append(m_request.getContext());
                images.append("/");
                images.append(m_provider.getTable());
                images.append("/thumbs/");
                String file = rs.getString(2);
                files.add(file);
                images.append(file);
                images.append("\" />");

                // The column grows by the image height plus the 2 pixel gap placed above each
                // image.
                y[col] += new_height + 2;
            }
            rs.getStatement().close();
        }
        catch (SQLException e) {}

        // The container takes the tallest column's height so the absolutely positioned images fit
        // inside it.
        int height = 0;
        for (int h: y) if (h > height) height = h;

        // Clicks on the container itself are ignored; an image's position among the children
        // matches its index in files, ids and titles, which were filled in the same loop.
        m_request.writer.write("<div onclick=\"if(event.target!=this){Gallery.setFiles(")
                        .javascriptArray(files).write(',').javascriptArray(ids).write(',').javascriptArray(titles)
                        .write(");Gallery.open(this.getChildren().indexOf(event.target));}\" style=\"height:")
                        .write(height).write("px;position:relative;\">").write(images.toString()).write("</div>");
    }

    public boolean merge(NewsProvider provider, ResultSet rs) {
        try {
            // Merges only when the row comes from the same provider instance and its owner is this
            // item's person.
            if (m_provider == provider && m_person_id == rs.getInt("_owner_")) {
                m_item_ids.add(rs.getInt("item_id"));
                return true;
            }
        }
        catch (SQLException e) {}
        return false;
    }

    public void write(Calendar now) throws IOException {
        HTMLWriter writer = m_request.writer;

        writer.write("<div id=\"ni").write(m_news_id).write("\" class=\"news_item\"><div>");
        writeHeader(now, writer);

        int num_pictures = m_item_ids.size();
        // More than one picture uses the masonry layout; a single picture is read directly by its
        // id.
        if (num_pictures > 1) {
            masonry(2);
        }
        else {
            int item_id = m_item_ids.get(0);
            // Reads file, caption and owner; the title is escaped for a JavaScript string and then
            // for the attribute.
            String[] image = m_request.db.readRow("SELECT file,caption,_owner_ FROM pictures WHERE id=" + item_id);
            writer.write("\n<img src=\"").write(m_request.getContext()).write("/pictures/thumbs/").write(image[0])
                  .write("\" onclick=\"Gallery.setFiles(['").write(image[0]).write("'],[").write(item_id).write("],['")
                  .write(HTMLWriter.escapeJavascriptString(Pictures.buildTitle(Integer.toString(item_id), image[1], Pictures.escapeHTML(m_request.site.lookupName(image[2], m_request.db)), null))
                         .replace("&", "&amp;").replace("\"", "&quot;")).write("']);Gallery.open(0);\" style=\"cursor:pointer;\"/>");
        }
        writer.write("</div>");

        // Likes and comments attach to the news item's m_item_id, not to each picture.
        Likes.write(m_provider, Integer.toString(m_item_id), m_request);
        Comments.writeComments(m_provider.getTable(), Integer.toString(m_item_id), m_request);

        writer.write("</div>");
    }
}
