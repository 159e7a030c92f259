/*
 * Entry point for the pictures site: registers a Pictures provider with the site, starts it from a
 * settings file, and writes the home page. The page is a three-column Bootstrap layout. The
 * pictures navigation sits on the left, the add button and pictures view in the middle, and the
 * news feed on the right.
 */
package pictures;

import db.Request;
import db.Settings;
import db.Site;

import java.io.IOException;

import social.NewsProvider;

public class PicturesSite extends Site
{
	private Pictures m_pictures=new Pictures();

	public PicturesSite(Settings settings)
	{
		super(settings);
		addProvider(m_pictures);
	}

	public static void main(String[] args) throws Exception
	{
		// The settings file path comes from the first argument, else site.properties.
		new PicturesSite(new Settings(args.length>0 ? args[0] : "site.properties")).start().join();
	}

	protected void writeHomePage(Request request) throws IOException
	{
		String context=request.getContext();
		// The global context variable lets page scripts build URLs under the same context path, as
		// the add button's onclick does.
		request.writer.write("<!DOCTYPE html><html><head><title>pictures</title><style>.gallery_img img{max-width:140px}</style><link rel=\"stylesheet\" href=\""+context+"/webjars/bootstrap/3.4.1/css/bootstrap.min.css\"><script src=\""+context+"/site.js\"></script><script>var context='"+context+"';</script></head><body><div class=\"container-fluid\"><div class=\"row\"><div class=\"col-sm-2\">");
		m_pictures.writeNavList(request);
		request.writer.write("</div><div class=\"col-sm-6\">");
		m_pictures.writeAddButton(request);
		request.site.newView("pictures",request).writeComponent();
		request.writer.write("</div><div class=\"col-sm-4\">");
		NewsProvider.writeFeed(request);
		request.writer.write("</div></div></div></body></html>");
	}
}
