package net.sytaza.androidutils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers; text is read and written as UTF-8.
 */
public class FileHandling
{
	/**
	 * Replaces what is at path, making missing parent folders.
	 */
	public static void writeStringAsFile(String content, String path)
	{
		try
		{
			File file = new File(path);
			if(file.getParentFile() != null)
			{
				file.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(content.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the file can't be read.
	 */
	public static String readFileAsString(String path)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(path), out);
			return out.toString("UTF-8");
		}
		catch(IOException e)
		{
			return "";
		}
	}

	/**
	 * Deletes a file, or a folder with all below it. A path that isn't there is no error.
	 */
	public static void recursivelyDelete(String path) throws IOException
	{
		File file = new File(path);
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				recursivelyDelete(child.getPath());
			}
		}
		if(file.exists() && !file.delete())
		{
			throw new IOException("could not delete " + path);
		}
	}

	/**
	 * Copies the asset name to getFilesDir()/name.
	 */
	public static void copyFromAssetsToInternalData(Context context, String name) throws IOException
	{
		File target = new File(context.getFilesDir(), name);
		target.getParentFile().mkdirs();
		copy(context.getAssets().open(name), new FileOutputStream(target));
	}

	/**
	 * Copies in to out and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
