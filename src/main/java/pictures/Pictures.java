/*
 * Runs a news provider for a picture gallery, keyed by m_table. init declares the pictures table,
 * its tags table and their link table. newViewDef builds the main view and the side lists from the
 * table name plus a suffix. handleRequest serves the nav-list refresh and the two rotation actions
 * after the base class has declined the request. Admin tasks bulk-load zipped JPEGs, make or prune
 * thumbnails, record image sizes and delete files whose numeric id has no row. m_thumb_size is
 * shared by the picture column and the rotate actions, so rotated thumbnails are remade at the
 * size used when they were first made.
 */
package pictures;

import db.AccessPolicy;
import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.LinkValueRenderer;
import db.ManyToMany;
import db.NameValuePairs;
import db.Query;
import db.RecordOwnerAccessPolicy;
import db.RelationshipDef;
import db.Request;
import db.Site;
import db.View;
import db.View.Mode;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.ColumnBase;
import db.column.LookupColumn;
import db.column.MultiColumnRenderer;
import db.column.PictureColumn;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;

import social.NewsItem;
import social.NewsProvider;

import web.AdminTask;
import web.FilePathStringBuilder;
import web.Images;
import web.Tabs;

public class Pictures extends NewsProvider {
    /**
     * Optional storage path for PictureColumn; null keeps the column's own default. It is read
     * only when newViewDef builds the main view, so setBaseFilePath must run before that.
     */
    private String m_base_file_path;
    /**
     * Thumbnail size passed to PictureColumn and to both rotate actions; PicturesNewsItem lays its
     * thumbnails out within the same 470 pixel width.
     */
    private int m_thumb_size = 470;

    public Pictures() {
        super("pictures", null);
    }

    /**
     * The caption is HTML-escaped here; owner is HTML already (the gallery passes the owner's link),
     * and tags come through getColumnHTML. A null
     * tags_view skips the tag query. isBeforeFirst is true only when the select returned rows, so
     * the first tag is written without a leading comma and each later one gets ", ".
     */
    static String buildTitle(String id, String caption, String owner, View tags_view) {
        StringBuilder title = new StringBuilder();
        // A null or empty caption adds nothing, so the title then starts directly with the owner
        // line.
        if (caption != null && caption.length() > 0) {
            title.append(escapeHTML(caption)).append("<br />");
        }
        title.append("posted by: ").append(owner);
        if (tags_view != null) {
            tags_view.setWhere("pictures_id=" + id);
            tags_view.select();
            if (tags_view.data().isBeforeFirst()) {
                title.append("<br />tags: ");
                // This first next() moves onto the row already known to exist, so the loop below
                // only handles the second and later tags.
                tags_view.next();
                title.append(tags_view.getColumnHTML("tag"));
                while (tags_view.next()) {
                    title.append(", ").append(tags_view.getColumnHTML("tag"));
                }
            }
        }
        return title.toString();
    }

    static String escapeHTML(String text) {
        if (text == null)
            return null;
        // The ampersand is replaced first; otherwise the entities made by the later replacements
        // would be escaped again, e.g. "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @AdminTask({"dir", "size"})
    public static void deleteUnneededThumbs(String dir, Request request) {
        Images.deleteUnneededThumbs(dir, request);
    }

    @Override
    public boolean handleRequest(Request request) throws IOException {
        // Only actions the base provider did not handle reach the checks below; returning false at
        // the end reports the request as unhandled.
        if (super.handleRequest(request)) {
            return true;
        }

        String action = request.getParameter("action");
        if ("get_nav_list".equals(action)) {
            // Answers the get_nav_list request that the main view's success script sends after a
            // save, returning only the tab markup without the pictures_nav_list wrapper.
            writeNavTabs(request);
            return true;
        }

        if ("rotate clockwise".equals(action)) {
            String db_key_value = request.getParameter("db_key_value");
            if (db_key_value == null || !db_key_value.matches("\\d+")) // the key goes into SQL, so only numeric ids are accepted
                return true;
            // The picture directory is the base file path plus the table name; the file name comes
            // from the row's file column, and the thumbnail is remade at m_thumb_size.
            FilePathStringBuilder file_path = request.getBaseFilePath();
            file_path.append(m_table);
            Images.rotateClockwise(file_path.toString(),
                                   request.db.lookupString(m_table, "file", "id=" + db_key_value), m_thumb_size);

            return true;
        }

        if ("rotate counterclockwise".equals(action)) {
            String db_key_value = request.getParameter("db_key_value");
            if (db_key_value == null || !db_key_value.matches("\\d+")) // the key goes into SQL, so only numeric ids are accepted
                return true;
            // Same steps as the clockwise action, only the rotation direction differs.
            FilePathStringBuilder file_path = request.getBaseFilePath();
            file_path.append(m_table);
            Images.rotateCounterclockwise(file_path.toString(),
                                          request.db.lookupString(m_table, "file", "id=" + db_key_value), m_thumb_size);

            return true;
        }

        return false;
    }

    @Override
    public void init(Site site, DBConnection db) {
        // Column set for the pictures table; width and height are filled by recordAllSizes and
        // read by PicturesNewsItem to scale its layout, and _owner_ references people and becomes
        // null when that person is deleted.
        JDBCTable table_def = new JDBCTable().add(new JDBCColumn("file",      Types.VARCHAR, 30))
                                             .add(new JDBCColumn("caption",   Types.VARCHAR, 60))
                                             .add(new JDBCColumn("_owner_",                  "people").setOnDeleteSetNull(true))
                                             .add(new JDBCColumn("_timestamp_", Types.TIMESTAMP))
                                             .add(new JDBCColumn("width",     Types.INTEGER))
                                             .add(new JDBCColumn("height",    Types.INTEGER))
        ;

        // addColumns adds to table_def before the table is synchronised, so whatever it adds is
        // kept by dropExtraColumns below.
        addColumns(table_def);

        // Brings the stored table in line with table_def: missing columns are created and any
        // column not in table_def is dropped.
        db.getTable(m_table, true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
        // The tags table holds one tag string per row; the link table joins it to pictures, and
        // upload writes that link as pictures_id and pictures_tags_id.
        db.createTable(m_table + "_tags", "tag VARCHAR");
        db.createManyToManyLinkTable(m_table, m_table + "_tags");
        // The base init runs last, after all three tables exist.
        super.init(site, db);
    }

    @AdminTask({"directory", "size", "size_is_max_side", "only missing thumbs"})
    public static void makeThumbs(String directory, int size, boolean size_is_max_side, boolean only_missing_thumbs, Request request) {
        Images.makeThumbs(directory, size, size_is_max_side, only_missing_thumbs, request);
    }

    public NewsItem newItem(ResultSet rs, Request request) {
        // Each news row becomes a PicturesNewsItem; its merge can fold later rows by the same
        // owner into it.
        return new PicturesNewsItem(this, rs, request);
    }

    public ViewDef newViewDef(String name, Site site) {
        // Main gallery view: newest first, 25 rows per window, add and edit shown as dialogs.
        if (name.equals(m_table)) {
            ViewDef view_def = new ViewDef(name) {
                @Override
                public View newView(Request request) {
                    return new PicturesView(this, request);
                }

                @Override
                public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request) {
                    // After an insert, any filter left by clicking a tag or an owner is cleared so
                    // the list can show the new picture.
                    ViewState.setFilter(m_name, null, request);    // clear out filter set by tags

                    super.afterInsert(name_value_pairs, row_id, request);
                }
            };

            // The success script clears the pictures filter on the server, reloads the c_pictures
            // component and then reloads the nav list through the get_nav_list action; a delete
            // reloads the whole page.
            view_def.setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, false))
                    .setDefaultOrderBy("_timestamp_ DESC")
                    .setDialogModes(new Mode[] { Mode.ADD_FORM, Mode.EDIT_FORM })
                    .setOnDelete("document.location=document.location")
                    .setOnSuccessAfter(
                    "XHR_post(context+'/db','db_cmd=clear_filter&db_view_def=pictures',function(){var p=$('c_pictures');if(p)p.replace();}.bind(this));" +
                    "var nl=$('pictures_nav_list');if(nl)nl.replace(context + '/" + m_name + "?action=get_nav_list')")
                    .setRecordName("Picture")
                    .setRowWindowSize(25)
                    .setTimestampRecords(true)
                    .setColumnNamesForm(new String[]{"file", "caption", "tags"})
                    .setColumnNamesFormTable(new String[]{"caption"});

            PictureColumn picture_column = new PictureColumn("file", view_def, m_table, m_thumb_size, 1024).setSizeIsMaxSide(false);
            if (m_base_file_path != null) picture_column.setBaseFilePath(m_base_file_path);

            // Uploads get generated file names, and the file is required, so every row saved
            // through this view has a file.
            view_def.setColumn(picture_column.setGenerateFileNames(true)
                                             .setIsRequired(true));

            // Tags are edited through this column on the form; the relationship below is set not
            // to show on the form, so no second tag field appears.
            view_def.setColumn(new TagsColumn("tags", "pictures", view_def));

            // Clicking an owner's name posts an _owner_ filter to the pictures view state, reloads
            // the list in list mode and closes the gallery.
            view_def.setColumn(new LookupColumn("_owner_", "people", "first,last")
                    .setOnClick(
                    "XHR_post(context+'/ViewStates/pictures','filter=_owner_=",
                                "',function(){$('c_pictures').replace(context + '/Views/pictures?db_mode=" + Mode.LIST + "');Gallery.close();})"));

            view_def.addRelationshipDef(new ManyToMany(m_table + "_tags", m_table + "_" + m_table + "_tags", "tag")
                                       .setManyTableColumn("tag")
                                       .setShowOnForm(false));

            view_def.getViewTheme().setDeleteImg("delete.png")
                                   .setEditImg("pencil.png");

            return addHooks(view_def);
        }

        if (name.equals(m_table + " add")) {
            // The add view reuses the main definition under a new name with no success script, so
            // adding through writeAddButton skips the list and nav reloads.
            return newViewDef(m_table, site).setFrom(m_table)
                                            .setName(m_table + " add")
                                            .setOnSuccessAfter(null);
        }

        // Read-only list of owners, joined to people for their names. writeNavTabs makes it
        // distinct on first,last so each owner shows once.
        if (name.equals(m_table + " owners")) {
            // Each owner link posts an _owner_ filter and reloads the pictures list, but unlike
            // the link in the main view it leaves the gallery open.
            return new ViewDef(name).setAccessPolicy(new AccessPolicy(false, false, false, false))
                                    .setFrom(m_table + " JOIN people ON people.id=" + m_table + "._owner_")
                                    .setDefaultOrderBy("first,last")
                                    .setShowColumnHeads(false)
                                    .setShowHead(false)
                                    .setCenter(false)
                                    .setColumnNamesTable(new String[]{"_owner_"})
                                    .setColumn(new Column("_owner_").setValueRenderer(new LinkValueRenderer().setHrefColumn("_owner_")
                                                                                                             .setOnClick(
                                    "XHR_post(context+'/ViewStates/pictures','filter=_owner_=",
                                                          "',function(){$('c_pictures').replace(context + '/Views/pictures?db_mode=" + Mode.LIST + "');})")
                                                                                                             .setValueRenderer(new MultiColumnRenderer(new String[]{"first", "last"}, true, false)), false));
        }

        // Tag list for the side tab: every view made from it selects distinct tags, ordered
        // without regard to case, and each link filters pictures by pictures_tags_id.
        if (name.equals(m_table + " tags")) {
            return new ViewDef(name) {
                @Override
                public View newView(Request request) {
                    return super.newView(request).setSelectDistinct(true, "tag");
                }
            }.setAccessPolicy(new AccessPolicy(false, false, false, false))
             .setDefaultOrderBy("lower(tag)")
             .setFrom(m_table + "_tags")
             .setRecordName("Tag")
             .setShowColumnHeads(false)
             .setShowHead(false)
             .setCenter(false)
             .setColumnNamesTable(new String[]{"tag"})
             .setColumn(new Column("tag").setValueRenderer(new LinkValueRenderer().setHrefColumn("id")
                                                                                  .setOnClick(
             "XHR_post(context+'/ViewStates/pictures','filter=pictures_tags_id=",
                         "',function(){$('c_pictures').replace(context + '/Views/pictures?db_mode=" + Mode.LIST + "');})")
                                                                                  .setTextColumn("tag"), false));
        }

        // Definition for the tags table itself; its tag links match the side list's but also close
        // the gallery, and it is not made distinct here.
        if (name.equals(m_table + "_tags")) {
            return new ViewDef(name).setDefaultOrderBy("lower(tag)")
                                    .setRecordName("Tag")
                                    .setColumn(new Column("tag").setValueRenderer(new LinkValueRenderer().setHrefColumn("id")
                                                                                                         .setOnClick(
                                    "XHR_post(context+'/ViewStates/pictures','filter=pictures_tags_id=",
                                                          "',function(){$('c_pictures').replace(context + '/Views/pictures?db_mode=" + Mode.LIST + "');Gallery.close();})")
                                                                                                         .setTextColumn("tag"), false));
        }

        // Any other name returns null.
        return null;
    }

    @AdminTask
    public void recordAllSizes(Request request) {
        // Reads every picture row and stores its image's pixel size, opening each file at the base
        // path plus table name plus the row's file column.
        ResultSet rs = request.db.select(new Query("id,file", m_table, null));
        // Closing the statement through try-with-resources also closes rs, as JDBC closes a
        // statement's result sets with it.
        try (Statement statement = rs.getStatement()) {
            while (rs.next()) {
                BufferedImage image = ImageIO.read(new File(request.getBaseFilePath().append(m_table).append(rs.getString("file")).toString()));
                request.db.update(m_table, "width=" + image.getWidth() + ",height=" + image.getHeight(), "id=" + rs.getString("id"));
            }
        }
        catch (SQLException e) {request.abort(e);}
        catch (IOException e) {request.abort(e);}
    }

    /**
     * Chainable; takes effect only for main view definitions built after the call.
     */
    public Pictures setBaseFilePath(String base_file_path) {
        m_base_file_path = base_file_path;
        return this;
    }

    @AdminTask
    public void syncPictures(Request request) {
        // Deletes files in the pictures directory and its thumbs subdirectory whose name starts
        // with a digit and whose part before the first dot matches no pictures id, e.g. "42.jpg"
        // goes when no row has id 42; other names are kept.
        FilePathStringBuilder file_path = request.getBaseFilePath();
        file_path.append(m_table);
        String pictures_directory = file_path.toString() + File.separator;

        String[] files = new File(pictures_directory).list();
        // list() returns null when the directory is missing, and that case is skipped.
        if (files != null) for (String file: files) {
            String id = file;
            int index = id.indexOf('.');
            if (index != -1) id = id.substring(0, index);
            // Here the id lookup runs for every file and the leading digit is checked alongside
            // it; the thumbs loop checks the digit first.
            if (Character.isDigit(file.charAt(0)) && request.db.lookupString("pictures", "id", "id=" + id) == null) {
                new File(pictures_directory + file).delete();
            }
        }

        files = new File(pictures_directory + "thumbs/").list();
        if (files != null) for (String file: files) {
            if (Character.isDigit(file.charAt(0))) {
                String id = file;
                int index = id.indexOf('.');
                if (index != -1) id = id.substring(0, index);
                if (request.db.lookupString("pictures", "id", "id=" + id) == null) {
                    new File(pictures_directory + "thumbs/" + file).delete();
                }
            }
        }
    }

    @AdminTask({"table", "pictures dir", "file", "_owner_", "tag"})
    public static void upload(String table, String pictures_dir, FileItem file_item, int _owner_, String tag, Request request) {
        // Only uploads named .zip are processed; any other file returns without doing anything.
        if (!file_item.getName().toLowerCase().endsWith(".zip")) return;

        try (ZipInputStream zis = new ZipInputStream(file_item.getInputStream())) {
            // pictures_dir arrives relative to the base file path and is turned into a full path
            // here.
            pictures_dir = request.getBaseFilePath().append(pictures_dir).toString();
            tag = DBConnection.escape(tag);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries, entries under __MACOSX and anything not ending in .jpg are
                // skipped.
                if (entry.isDirectory()) continue;
                if (entry.getName().startsWith("__MACOSX")) continue;
                if (!entry.getName().toLowerCase().endsWith(".jpg")) continue;

                // The row is inserted with a placeholder file name because the real name is the
                // new id plus ".jpg", e.g. id 57 gives 57.jpg, which the update then stores.
                int id = request.db.insert(table, "file,_owner_", "'blah'," + _owner_);
                String filename = id + ".jpg";
                request.db.update(table, "file='" + filename + "'", "id=" + id);

                // A non-empty tag is looked up, inserted when the lookup returns its -1 default,
                // and then linked to the new picture.
                if (tag.length() > 0) {
                    int tag_id = request.db.lookupInt(table + "_tags", "id", "tag='" + tag + "'", -1);
                    if (tag_id == -1) {
                        tag_id = request.db.insert(table + "_tags", "tag", "'" + tag + "'");
                    }
                    request.db.insert(table + "_" + table + "_tags", table + "_id," + table + "_tags_id", id + "," + tag_id);
                }

                // Copies the current entry in 256-byte chunks; zis.read returns -1 at the end of
                // this entry, not of the whole archive.
                byte[] data = new byte[256];
                String file = pictures_dir + '/' + filename;
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    int count;
                    while ((count = zis.read(data, 0, data.length)) != -1) out.write(data, 0, count);
                }

                // This thumbnail is made at size 150, not at m_thumb_size.
                Images.makeThumb(Images.load(file), pictures_dir, filename, 150, true);
            }
        }
        catch (IOException e) {throw new RuntimeException(e);}
    }

    public void writeAddButton(Request request) throws IOException {
        // Uses the "add" definition, which has no success script.
        writeAddButton("camera", m_table + " add", request);
    }

    public void writeNavList(Request request) throws IOException {
        // db_key_value and db_mode are removed from the request while the tabs are written, and
        // only db_key_value is put back afterwards.
        String db_key_value = request.getParameter("db_key_value");
        if (db_key_value != null) {
            request.deleteParameter("db_key_value");
            request.deleteParameter("db_mode");
        }

        // This wrapper's id is the element the main view's success script looks up to reload the
        // list.
        request.writer.write("<div id=\"pictures_nav_list\">");
        writeNavTabs(request);
        request.writer.write("</div>");
        if (db_key_value != null) request.setParameter("db_key_value", db_key_value);
    }

    private void writeNavTabs(Request request) throws IOException {
        Tabs tabs = new Tabs("gallery", request.writer).open();
            tabs.panel("tags");
            request.site.newView(m_table + " tags", request).writeComponent();

            tabs.panel("posted by");
            // The owners tab selects the owner id and names, distinct on first,last so each name
            // shows once.
            request.site.newView(m_table + " owners", request).setSelectColumns("_owner_,first,last")
                                                              .setSelectDistinct(true, "first,last")
                                                              .writeComponent();
        tabs.close();
    }
}
