/*
 * Integration tests for the pictures site against a local PostgreSQL test database and a running
 * server on a free port. Each test starts from truncated tables, logged in as person 1. It drives
 * the site through multipart HTTP requests that share a cookie manager. It then checks database
 * rows, response HTML and the image files written under a temporary base directory.
 */
package pictures;

import static org.junit.Assert.*;

import db.DBConnection;
import db.Settings;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.*;

import javax.imageio.ImageIO;

import org.junit.*;

public class PicturesSiteTest
{
	private static File s_base;
	private static DBConnection s_db;
	private static Settings s_settings;
	private static int s_status;
	private static String s_url;

	@BeforeClass
	public static void start() throws Exception
	{
		s_settings=new Settings("site.properties");
		s_settings.setProperty("db/url","jdbc:postgresql://localhost:5432/test?stringtype=unspecified");
		// Port 0 lets the server pick a free port, read back through getURI.
		s_settings.setProperty("http/port","0");
		s_base=Files.createTempDirectory("pictures").toFile();
		s_settings.setProperty("files/base",s_base.getPath());
		s_db=new DBConnection(s_settings.getString("db/url"),"postgres","");
		// Dropping and recreating the public schema wipes the database, so the site builds its
		// tables fresh when started.
		s_db.execute("DROP SCHEMA public CASCADE");
		s_db.execute("CREATE SCHEMA public");
		s_url="http://localhost:"+new PicturesSite(s_settings).start().getURI().getPort();
		// People are inserted after start, once the site has created the people table; on the
		// fresh schema they get ids 1 and 2.
		s_db.execute("INSERT INTO people(first,last) VALUES('Ann','Lee'),('Bob','Ray')");
		// A process-wide cookie manager keeps the session cookie across HttpURLConnection calls,
		// so a login holds for later requests.
		CookieHandler.setDefault(new CookieManager());
	}

	@Before
	public void clear() throws Exception
	{
		// RESTART IDENTITY makes ids start at 1 again, so each test can expect rows 1, 2, 3 and
		// file names like 1.jpg.
		s_db.execute("TRUNCATE pictures,pictures_tags,news,likes,comments RESTART IDENTITY CASCADE");
		http("/login?person=1");
	}

	private static String http(String path,Object... fields) throws IOException
	{
		HttpURLConnection c=(HttpURLConnection)new URL(s_url+path).openConnection();
		// Only calls with fields write a body and so become POSTs; with none the request stays a
		// GET.
		c.setDoOutput(fields.length>0);
		c.setRequestProperty("Content-Type","multipart/form-data; boundary=b");
		for (int i=0;i<fields.length;i+=2)
		{
			// fields alternates names and values; a File value is sent as a file part under its
			// own name, anything else as its string form.
			boolean file=fields[i+1] instanceof File;
			c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\""+fields[i]+(file ? "\"; filename=\""+((File)fields[i+1]).getName() : "")+"\"\r\n\r\n").getBytes());
			c.getOutputStream().write(file ? Files.readAllBytes(((File)fields[i+1]).toPath()) : fields[i+1].toString().getBytes());
			// The closing boundary follows only the last field.
			c.getOutputStream().write((i+2<fields.length ? "\r\n" : "\r\n--b--\r\n").getBytes());
		}
		s_status=c.getResponseCode();
		// Error responses are read from the error stream, so a message such as a validation error
		// can be asserted along with the status.
		return new String((s_status<400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),"UTF-8");
	}

	private static File jpg(String name,int width,int height) throws IOException
	{
		File file=new File(s_base,name);
		// A blank RGB JPEG of the given size, written under the temporary base directory.
		ImageIO.write(new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB),"jpg",file);
		return file;
	}

	private static String size(String path) throws IOException
	{
		BufferedImage image=ImageIO.read(new File(s_base,path));
		return image.getWidth()+"x"+image.getHeight();
	}

	private static String add(String caption,String tags) throws IOException
	{
		// Each call rewrites a.jpg at 2000x1000 and sends tags as one tab-separated string.
		return http("/Views/pictures","db_mode","ADD_FORM","file",jpg("a.jpg",2000,1000),"caption",caption,"tags",tags);
	}

	@Test
	public void startKeepsRowsAndDropsExtraColumns() throws Exception
	{
		s_db.execute("ALTER TABLE pictures ADD extra INTEGER");
		s_db.insert("pictures","file","'kept.jpg'");
		new PicturesSite(s_settings);
		// A fresh site object checks the schema sync: the extra column is gone and the existing
		// row stays.
		assertEquals("[id, file, caption, _owner_, _timestamp_, width, height, pictures_id, pictures_tags_id]",s_db.readValues("SELECT column_name FROM information_schema.columns WHERE table_name IN ('pictures','pictures_pictures_tags') ORDER BY table_name,ordinal_position").toString());
		assertEquals("kept.jpg",s_db.lookupString("pictures","file","id=1"));
	}

	@Test
	public void addEditDeletePicture() throws Exception
	{
		assertTrue(add("first","it's\tdog").contains("clear_filter"));
		// One picture and one news row: the file is named after id 1, owned by person 1 and
		// timestamped, and the news item points at it.
		assertEquals("[1.jpg 1 t 1]",s_db.readValues("SELECT concat_ws(' ',file,pictures._owner_,pictures._timestamp_ IS NOT NULL,item_id) FROM pictures,news").toString());
		// Both stored sizes keep the 2:1 ratio of the 2000x1000 upload.
		assertEquals("1024x512 470x235",size("pictures/1.jpg")+" "+size("pictures/thumbs/1.jpg"));
		// Adding without a file fails the required check: status 400 with the message as the body.
		assertEquals("Please give a file.",http("/Views/pictures","db_mode","ADD_FORM","caption","none"));
		assertEquals(400,s_status);

		// Tags come back escaped for JavaScript, so it's appears as it\'s.
		assertTrue(http("/Views/pictures?db_mode=EDIT_FORM&db_key_value=1").contains(".add('it\\'s').add('dog')"));
		http("/Views/pictures","db_mode","EDIT_FORM","db_key_value","1","caption","changed","tags","dog\tbird");
		// Editing replaces the tag set: it's goes, dog stays and bird is new.
		assertEquals("[changed bird, changed dog]",s_db.readValues("SELECT caption||' '||tag FROM pictures,pictures_tags ORDER BY tag").toString());

		http("/login?person=2");
		// Person 2 may neither edit nor delete person 1's picture.
		assertEquals("not allowed",http("/Views/pictures","db_mode","EDIT_FORM","db_key_value","1","caption","theirs"));
		assertEquals("not allowed",http("/Views/pictures","db_cmd","delete","db_key_value","1"));
		http("/login?person=1");
		assertEquals("document.location=document.location",http("/Views/pictures","db_cmd","delete","db_key_value","1"));
		// After the delete, the pictures, tags and news tables together hold no rows.
		assertEquals("0",s_db.readRow("SELECT (SELECT count(*) FROM pictures)+(SELECT count(*) FROM pictures_tags)+(SELECT count(*) FROM news)")[0]);
	}

	@Test
	public void galleryFiltersNavListAndRowWindow() throws Exception
	{
		// Markup in a caption and a tag must come out escaped in every view below.
		add("<i>one","<i>\tA");
		add("two","c");
		http("/login?person=2");
		add("three","");
		String list=http("/Views/pictures");
		// Pictures are listed newest first.
		assertTrue(list.contains("(['3.jpg','2.jpg','1.jpg']"));
		// Exactly one rotateClockwise occurs, matching the one picture the logged-in person 2
		// owns.
		assertEquals(2,list.split("rotateClockwise").length);
		assertTrue(list.contains("posted by: <a href=") && !list.contains("<i>"));
		// Opening item 1 from the home page opens gallery index 2, its place in the newest-first
		// list.
		assertTrue(http("/?db_key_value=1").contains("Gallery.open(2);"));

		// Posting a filter to /ViewStates sets the session filter for the pictures view, here the
		// first tag.
		http("/ViewStates/pictures","filter","pictures_tags_id=1");
		list=http("/Views/pictures");
		assertTrue(list.contains("x-large\">&lt;i&gt;</td>") && list.contains("(['1.jpg']"));
		http("/ViewStates/pictures","filter","_owner_=2");
		assertTrue(http("/Views/pictures").contains("x-large\">Bob Ray</span>"));
		// clear_filter brings back the full list.
		http("/db","db_cmd","clear_filter","db_view_def","pictures");
		assertTrue(http("/Views/pictures").contains("(['3.jpg','2.jpg','1.jpg']"));

		// With markup stripped, the nav list shows the tags and then the posters' names.
		assertTrue(http("/pictures?action=get_nav_list").replaceAll("<[^>]*>"," ").replaceAll(" +"," ").equals(" tags &lt;i&gt; A c posted by Ann Lee Bob Ray "));

		// Rows 4 to 30 are added straight into the table, without files, for the row-window check.
		s_db.execute("INSERT INTO pictures(file) SELECT n||'.jpg' FROM generate_series(4,30) AS n");
		list=http("/Views/pictures?db_start=25");
		// From db_start=25 the page shows rows 26 to 30: five picture links, so six pieces after
		// split.
		assertEquals(6,list.split("<a id=\"pic").length);
		assertTrue(list.contains("26-30 of 30") && !list.contains(">null"));
	}

	@Test
	public void rotateAndAdminTasks() throws Exception
	{
		add("","");
		http("/pictures","action","rotate clockwise","db_key_value","1");
		// A non-numeric key leaves the image alone, so only the clockwise turn shows in the sizes.
		http("/pictures","action","rotate counterclockwise","db_key_value","x");
		// One clockwise turn makes 1024x512 into 512x1024, and the width-limited thumb becomes
		// 470x940.
		assertEquals("512x1024 470x940",size("pictures/1.jpg")+" "+size("pictures/thumbs/1.jpg"));

		// Five admin task forms, so six pieces after split.
		assertEquals(6,http("/admin").split("<form").length);
		File zip=new File(s_base,"u.zip");
		try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String name : new String[]{"x.JPG","y.jpg","n.txt"})
			{
				out.putNextEntry(new ZipEntry(name));
				// Every zip entry holds the same 300x600 JPEG, whatever its extension.
				Files.copy(jpg("z.jpg",300,600).toPath(),out);
			}
		}
		for (File file : new File[]{zip,jpg("z.zip",9,9)})
			http("/admin","task","pictures.upload","p0","pictures","p1","pictures","p2",file,"p3","2","p4","zip");
		// Only the zip's two JPEG entries become pictures 2 and 3, owned by person 2 and linked to
		// tag 1.
		assertEquals("[2.jpg 1, 3.jpg 1]75x150",s_db.readValues("SELECT file||' '||pictures_tags_id FROM pictures JOIN pictures_pictures_tags ON pictures_id=id WHERE _owner_=2").toString()+size("pictures/thumbs/2.jpg"));

		http("/admin","task","pictures.recordAllSizes");
		// recordAllSizes stores picture 1's rotated size.
		assertEquals("512 1024",s_db.readRow("SELECT width||' '||height FROM pictures WHERE id=1")[0]);
		http("/admin","task","pictures.makeThumbs","p0","pictures","p1","800","p2","on");
		// Thumbs are rebuilt at 800 on the longer side: 512x1024 becomes 400x800, while 300x600
		// already fits and stays.
		assertEquals("400x800 300x600",size("pictures/thumbs/1.jpg")+" "+size("pictures/thumbs/2.jpg"));

		jpg("pictures/9.jpg",5,5);
		jpg("pictures/keep.jpg",5,5);
		new File(s_base,"pictures/2.jpg").delete();
		http("/admin","task","pictures.deleteUnneededThumbs","p0","pictures");
		http("/admin","task","pictures.syncPictures");
		// Thumb 2 goes with its deleted image, 9.jpg is gone and keep.jpg remains.
		assertEquals("[1.jpg, 3.jpg, keep.jpg, thumbs][1.jpg, 3.jpg]",list("pictures")+list("pictures/thumbs"));
	}

	private static String list(String dir)
	{
		String[] names=new File(s_base,dir).list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void newsFeed() throws Exception
	{
		add("a","");
		add("b","");
		// The "pictures add" view, with its space encoded, answers a successful add with an empty
		// body.
		assertEquals("",http("/Views/pictures%20add","db_mode","ADD_FORM","file",jpg("c.jpg",100,50),"caption","c","tags",""));
		http("/login?person=2");
		add("d","");
		s_db.execute("UPDATE pictures SET width=1000,height=750");
		// Two likes and one comment on picture 4, which person 2 added.
		s_db.execute("INSERT INTO likes(provider,item_id) VALUES('pictures',4),('pictures',4)");
		s_db.execute("INSERT INTO comments(item_table,item_id,_owner_,comment) VALUES('pictures',4,1,'nice <b>')");
		String feed=http("/");
		// Person 2's single picture comes first as newest; person 1's three earlier pictures
		// appear as one merged item, ni3.
		assertTrue(feed.matches("(?s).*id=\"ni4\".*Bob Ray</b> added 1 picture .*Gallery\\.open\\(0\\).*2 likes.*Ann Lee</b> nice &lt;b&gt;.*id=\"ni3\".*Ann Lee</b> added 3 pictures .*width:233px;height:174px;left:235px;top:2px;.*0 likes.*"));
		// Two news items in all, so three pieces after split.
		assertEquals(3,feed.split("class=\"news_item\"").length);
		assertTrue(http("/pictures?action=comments&db_key_value=4").contains("nice &lt;b&gt;"));
	}
}
