package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	/**
	 * Reads images from a pack: an unsigned short count, one unsigned-short size per entry, then
	 * the entry bytes. Starts at entry i and reads j entries; j <= 0 means all that remain.
	 * Returns null on any failure.
	 */
	public static final Image[] loadImages(String s, int i, int j)
	{
		DataInputStream datainputstream = null;
		try
		{
			datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
			int k = datainputstream.readUnsignedShort();
			// Reads the whole size table, then skips past the first i entries so the stream sits
			// at entry i.
			int sizes[] = readOffsets(datainputstream, k, i);
			if(j <= 0)
				j = k;
			// Clamps to the entries left, for example k=10, i=7, j=5 gives 3 images.
			j = Math.min(k - i, j);
			Image image[] = new Image[j];
			byte buffer[] = new byte[512];
			for(int l = 0; l < j; l++)
			{
				int i1 = sizes[i++];
				// The buffer grows only when an entry is bigger than any seen so far; it is never
				// shrunk.
				if(i1 > buffer.length)
					buffer = new byte[i1];
				datainputstream.readFully(buffer, 0, i1);
				image[l] = Image.createImage(buffer, 0, i1);
			}			
			return image;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				// When the resource is missing, datainputstream can be null and the
				// NullPointerException here is swallowed.
				datainputstream.close();
			}
			catch(Exception e) { }
		}
	}

	public static final byte[] loadBytes(String s)
	{
		InputStream inputstream = s.getClass().getResourceAsStream(s);
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			// Reads the whole resource in 1024-byte chunks until read returns 0 or -1.
			for(byte buffer[] = new byte[1024]; true;)
			{
				int i = inputstream.read(buffer);
				if(i <= 0)
				{
					byte bytes[] = bytearrayoutputstream.toByteArray();
					return bytes;
				}
				bytearrayoutputstream.write(buffer, 0, i);
			}
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch(Exception e) { }
		}
	}

	/**
	 * Reads i sizes and then reads past the data of the first j entries, since skip may go less
	 * far than asked.
	 */
	public static final int[] readOffsets(DataInputStream datainputstream, int i, int j) throws IOException
	{
		int sizes[] = new int[i];
		for(int k = 0; k < i; k++)
			sizes[k] = datainputstream.readUnsignedShort();

		for(int l = 0; l < j; l++)
			datainputstream.readFully(new byte[sizes[l]]);

		return sizes;
	}

	public static final String[] loadStrings(String s, int i, int j)
	{
		DataInputStream datainputstream = null;
		try
		{
			datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
			int k = datainputstream.readUnsignedShort();
			int sizes[] = readOffsets(datainputstream, k, i);
			if(j <= 0)
				j = k;
			j = Math.min(k - i, j);
			String strings[] = new String[j];
			byte buffer[] = new byte[512];
			StringBuffer stringbuffer = new StringBuffer();
			for(int i1 = 0; i1 < j; i1++)
			{
				int j1 = sizes[i++];
				if(j1 > buffer.length)
					buffer = new byte[j1];
				datainputstream.readFully(buffer, 0, j1);
				stringbuffer.setLength(0);
				// Bytes 0..127 become ASCII. A negative byte b becomes the char b+256+3424, so
				// byte 0xA1 maps to U+0E01. BitmapFont reverses this by subtracting 3424.
				for(int k1 = 0; k1 < j1; k1++)
					if(buffer[k1] >= 0)
						stringbuffer.append((char)buffer[k1]);
					else
						stringbuffer.append((char)(buffer[k1] + 256 + 3424));
				strings[i1] = stringbuffer.toString();
			}
			return strings;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				datainputstream.close();
			}
			catch(Exception e) { }
		}
	}
}
