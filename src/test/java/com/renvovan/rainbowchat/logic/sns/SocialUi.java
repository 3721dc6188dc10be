package com.renvovan.rainbowchat.logic.sns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.testing.Ui;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the friends and groups job tests need beyond Ui: list rows and the MaterialDialog on top. */
public final class SocialUi
{
	private SocialUi()
	{
	}

	/** The row views of an adapter view (built by its adapter, as the list shows them). */
	public static List<View> rows(AdapterView<?> list)
	{
		List<View> out = new ArrayList<>();
		ListAdapter a = (ListAdapter)list.getAdapter();
		for(int i = 0; i < a.getCount(); i++)
			out.add(a.getView(i, null, list));
		return out;
	}

	/** The texts of each row, one string per row. */
	public static List<String> rowTexts(AdapterView<?> list)
	{
		List<String> out = new ArrayList<>();
		for(View v : rows(list))
			out.add(String.join(" ", Ui.texts(v)));
		return out;
	}

	/** Index of the first row showing text (as a part of its texts), or -1. */
	public static int rowOf(AdapterView<?> list, String text)
	{
		List<String> t = rowTexts(list);
		for(int i = 0; i < t.size(); i++)
			if(t.get(i).contains(text))
				return i;
		return -1;
	}

	/** Taps the row showing text, as the list does (item click). */
	public static void tapRow(AdapterView<?> list, String text)
	{
		int i = rowOf(list, text);
		if(i < 0)
			fail("no row shows \"" + text + "\": " + rowTexts(list));
		// The item click listener gets a freshly built row view, not the one on screen.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		// Runs whatever the click posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view id inside the row showing text (rows that handle their own clicks). */
	public static void tapInRow(AdapterView<?> list, String text, int id)
	{
		int i = rowOf(list, text);
		if(i < 0)
			fail("no row shows \"" + text + "\": " + rowTexts(list));
		// The click goes to a freshly built row, so this only works where the adapter wires the
		// listener inside getView.
		list.getAdapter().getView(i, null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MaterialDialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// getLatestDialog may return one that has already been dismissed, so a closed dialog also
		// counts as no dialog.
		if(!(d instanceof MaterialDialog) || !d.isShowing())
			fail("no dialog shows");
		return (MaterialDialog)d;
	}

	/** Types into the input of the dialog on top (if text isn't null) and taps its positive button. */
	public static void confirm(String input)
	{
		MaterialDialog d = dialog();
		// Null skips typing, so this also works for plain yes/no dialogs, which have no input
		// field.
		if(input != null)
			d.getInputEditText().setText(input);
		d.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first visible view of type t under root (depth first). */
	public static <T extends View> T find(View root, Class<T> t)
	{
		// The root is checked before its children, so a matching group returns itself.
		if(t.isInstance(root))
			return t.cast(root);
		if(root instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup g = (android.view.ViewGroup)root;
			for(int i = 0; i < g.getChildCount(); i++)
			{
				T hit = find(g.getChildAt(i), t);
				if(hit != null)
					return hit;
			}
		}
		return null;
	}

	/** A real small JPEG file (a photo as the album holds it). */
	public static java.io.File jpeg(int w, int h) throws java.io.IOException
	{
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80);
		java.io.File f = java.io.File.createTempFile("photo", ".jpg");
		javax.imageio.ImageIO.write(img, "jpg", f);
		return f;
	}

	/** What the server hands out at url (as another member's client downloads it). */
	public static byte[] download(String url) throws java.io.IOException
	{
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(url).openConnection();
		// Any status other than 200 fails here, before the body is read.
		org.junit.Assert.assertEquals("GET " + url, 200, c.getResponseCode());
		try(java.io.InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/** Taps the item showing text in the popup menu on top. */
	public static void popupItem(String text)
	{
		android.widget.PopupWindow w = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if(w == null || !w.isShowing())
			fail("no popup menu shows");
		View v = Ui.withText(w.getContentView(), text);
		if(v == null)
			fail("the popup menu has no \"" + text + "\": " + Ui.texts(w.getContentView()));
		// Walks up from the matched text to the nearest ancestor that has a click listener,
		// because the text view itself usually has none.
		while(!v.hasOnClickListeners())
			v = (View)v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
