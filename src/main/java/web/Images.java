/*
 * Static image helpers on files: loading, scaling down, saving in the format named by the
 * extension, and writing thumbnails into a thumbs subdirectory beside the image. They also rotate
 * by a quarter turn and maintain thumbnails in bulk for a directory under the request's base path.
 */
package web;

import db.Request;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Images
{
	public static void deleteUnneededThumbs(String dir,Request request)
	{
		String path=request.getBaseFilePath().append(dir).toString();
		// Removes each thumbnail whose full-size file of the same name is gone.
		for (File thumb : new File(path,"thumbs").listFiles())
			if (!new File(path,thumb.getName()).exists())
				thumb.delete();
	}

	public static BufferedImage load(String file) throws IOException
	{
		return ImageIO.read(new File(file));
	}

	public static void makeThumb(BufferedImage image,String dir,String filename,int size,boolean size_is_max_side) throws IOException
	{
		File thumbs=new File(dir,"thumbs");
		thumbs.mkdirs();
		// A thumbnail keeps the image's file name, which is how deleteUnneededThumbs matches them.
		save(scale(image,size,size_is_max_side),new File(thumbs,filename));
	}

	public static void makeThumbs(String dir,int size,boolean size_is_max_side,boolean only_missing,Request request)
	{
		String path=request.getBaseFilePath().append(dir).toString();
		try
		{
			for (File file : new File(path).listFiles())
				if (file.isFile() && !(only_missing && new File(path+"/thumbs",file.getName()).exists()))
				{
					BufferedImage image=load(file.getPath());
					// ImageIO.read gives null for files no reader understands, so those are passed
					// over.
					if (image!=null)
						makeThumb(image,path,file.getName(),size,size_is_max_side);
				}
		}
		catch (IOException e)
		{
			request.abort(e);
		}
	}

	private static void rotate(String dir,String file,int thumb_size,boolean clockwise) throws IOException
	{
		BufferedImage image=load(dir+"/"+file);
		int width=image.getWidth();
		int height=image.getHeight();
		// Width and height swap places for the rotated canvas.
		BufferedImage rotated=new BufferedImage(height,width,type(image));
		Graphics2D graphics=rotated.createGraphics();
		// A clockwise quarter turn would put the image left of the origin, so the origin first
		// moves right by the old height. A counterclockwise turn moves it down by the old width
		// instead. A 2000x1000 image turned clockwise is translated by (1000,0) on a 1000x2000
		// canvas.
		graphics.translate(clockwise ? height : 0,clockwise ? 0 : width);
		graphics.rotate(clockwise ? Math.PI/2 : -Math.PI/2);
		graphics.drawImage(image,0,0,null);
		graphics.dispose();
		save(rotated,new File(dir,file));
		// This thumbnail is always limited by width (false), whatever setting the caller uses
		// elsewhere.
		makeThumb(rotated,dir,file,thumb_size,false);
	}

	public static void rotateClockwise(String dir,String file,int thumb_size) throws IOException
	{
		rotate(dir,file,thumb_size,true);
	}

	public static void rotateCounterclockwise(String dir,String file,int thumb_size) throws IOException
	{
		rotate(dir,file,thumb_size,false);
	}

	public static void save(BufferedImage image,File file) throws IOException
	{
		// The format is the text after the last dot, so "1.jpg" gives "jpg"; a name without a dot
		// uses the whole name.
		ImageIO.write(image,file.getName().substring(file.getName().lastIndexOf('.')+1),file);
	}

	public static BufferedImage scale(BufferedImage image,int size,boolean size_is_max_side)
	{
		// size limits either the longer side or the width; smaller images come back as they are,
		// never enlarged.
		int side=size_is_max_side ? Math.max(image.getWidth(),image.getHeight()) : image.getWidth();
		if (side<=size)
			return image;
		// Both sides keep the ratio with integer division and never drop below 1: 2000x1000
		// limited to 1024 on the longer side gives 1024x512.
		int width=Math.max(1,image.getWidth()*size/side);
		int height=Math.max(1,image.getHeight()*size/side);
		BufferedImage scaled=new BufferedImage(width,height,type(image));
		Graphics2D graphics=scaled.createGraphics();
		graphics.drawImage(image.getScaledInstance(width,height,Image.SCALE_SMOOTH),0,0,null);
		graphics.dispose();
		return scaled;
	}

	private static int type(BufferedImage image)
	{
		// Alpha is kept only when the source has it; other images become plain RGB.
		return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	}
}
