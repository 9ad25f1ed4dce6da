package net.sytaza.androidutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SocialMediaContentSharer
{
	/**
	 * Starts a chooser for sending the file (a file: Uri) as mimeType, with the caption as text
	 * when there is one.
	 */
	public static void share(Activity activity, String filename, String mimeType, String caption)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
		if(caption != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, caption);
		}
		activity.startActivity(Intent.createChooser(intent, caption));
	}
}
