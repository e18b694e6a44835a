/*
 * Parses image-size tokens into width, height and border, or into a percentage scale and border.
 * The values are copied into lookup.entry.image, which is created when absent. Accepted forms are
 * WxH, WxHxB, N% and N%xB, with x in either case; any parse error returns 0.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

/***********************************************************************
Class: RsImageDimension
Description: Represents the size of an attached image

This looks for N% NxN */

public class RsImageDimension extends RsToken<RsImageDimension>
{
	public static final int DEFAULT_BORDER = 0;

	// ---------------------------------------------------------------------
	private static int pullOutInteger(String curToken, int s, int e)
	{
		String t = curToken.substring(s,e);
		// A lone '?', '*' or '-' gives 0, so ?x100 has width 0; other text is read as a float and
		// rounded, 12.6 giving 13.
		if (t.length() == 1)
		{
			switch (t.charAt(0))
			{
				case '?':
				case '*':
				case '-':
					return 0;
			}
		}
		return Math.round(Float.valueOf(t).floatValue());
	}

	// ---------------------------------------------------------------------
	protected static int parse(int tokenNum, String curToken, char [] c, RsLookup lookup)
	{
		try
		{
			int x;
			if ((x = curToken.indexOf('%')) != -1)
			{
				String s = curToken.substring(0,x);
				// For 50%x2, scale is 0.5 and the border is 2, while width and height stay 0.
				double ds = Double.valueOf(s).doubleValue()/100;
				int ib;
				ib = 0;
				// When only one case of x is present, the other indexOf adds -1 and the +1 cancels
				// it, giving that x's position; with neither present the result is -1.
				int x2 = curToken.indexOf('x',x+1) + curToken.indexOf('X',x+1) + 1;
				if (x2 != -1)
					ib = pullOutInteger(curToken,(x2+1),curToken.length());
				lookup.tokenVec.addElement(new RsImageDimension(curToken,ds,ib));
				return 1;
			}
			// In 200x100x1 the first x is at 3 and the second at 7, so the height is 100 and the
			// border 1; without a second x the rest is the height.
			if ((x = curToken.indexOf('x') + curToken.indexOf('X') + 1) == -1)
				return 0;
			int iw,ih,ib;
				
			iw = pullOutInteger(curToken,0,x);
			ib = 0;
			int x2 = curToken.indexOf('x',x+1) + curToken.indexOf('X',x+1) + 1;
			if (x2 != -1)
			{
				ih = pullOutInteger(curToken,x+1,x2);
				ib = pullOutInteger(curToken,(x2+1),curToken.length());
			}
			else
				ih = pullOutInteger(curToken,x+1,curToken.length());
			lookup.tokenVec.addElement(new RsImageDimension(curToken,iw,ih,ib));
			if (Debug.rs.enabled())
				Debug.rs.println("Image size: "+iw+"-"+ih+"-"+ib);
			return 1;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	// ---------------------------------------------------------------------
	protected int w, h, b;
	// scale factor for N% tokens, -1 when not set
	protected double scale = -1;

	// ---------------------------------------------------------------------
	private RsImageDimension(String text, int w, int h, int b)
	{
		this.text = text;
		this.w = w;
		this.h = h;
		this.b = b;
    }
	// ---------------------------------------------------------------------
	private RsImageDimension(String text, double scale, int b)
	{
		this.text = text;
		this.w = 0;
		this.h = 0;
		this.b = b;
		this.scale = scale;
    }

	// ---------------------------------------------------------------------
	public String toString()
	{
		if (scale == -1)
			return w+"x"+h+"x"+b;
		return ((int)(scale*100))+"%x"+b;
	}
	
	// ---------------------------------------------------------------------
	protected int processBatch(int tokenNum, RsLookup lookup)
	{
		return modifyURL(tokenNum,lookup);
	}
	// ---------------------------------------------------------------------
	protected int modifyURL(int tokenNum, RsLookup lookup)
	{
		RsImageData d;
		if ((d = lookup.entry.image) == null)
			d = lookup.entry.image = new RsImageData();
		d.width = w;
		d.height = h;
		d.border = b;
		d.scale = scale;
		return 1;
	}
}
