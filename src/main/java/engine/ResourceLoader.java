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
	 * the entry bytes. Starts at entry first and reads count entries; count <= 0 means all that
	 * remain. Returns null on any failure.
	 */
	public static final Image[] loadImages(String path, int first, int count)
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(path.getClass().getResourceAsStream(path));
			int total = in.readUnsignedShort();
			// Reads the whole size table, then skips past the entries before first so the stream
			// sits at entry first.
			int sizes[] = readSizes(in, total, first);
			if(count <= 0)
				count = total;
			// Clamps to the entries left, for example total=10, first=7, count=5 gives 3 images.
			count = Math.min(total - first, count);
			Image images[] = new Image[count];
			byte buffer[] = new byte[512];
			for(int n = 0; n < count; n++)
			{
				int size = sizes[first++];
				// The buffer grows only when an entry is bigger than any seen so far; it is never
				// shrunk.
				if(size > buffer.length)
					buffer = new byte[size];
				in.readFully(buffer, 0, size);
				images[n] = Image.createImage(buffer, 0, size);
			}			
			return images;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				// When the resource is missing, in can be null and the NullPointerException here
				// is swallowed.
				in.close();
			}
			catch(Exception e) { }
		}
	}

	public static final byte[] loadBytes(String path)
	{
		InputStream in = path.getClass().getResourceAsStream(path);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads the whole resource in 1024-byte chunks until read returns 0 or -1.
			for(byte buffer[] = new byte[1024]; true;)
			{
				int read = in.read(buffer);
				if(read <= 0)
				{
					return bytes.toByteArray();
				}
				bytes.write(buffer, 0, read);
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
				in.close();
			}
			catch(Exception e) { }
		}
	}

	/**
	 * Reads count sizes and then reads past the data of the first skip entries, since skip may go
	 * less far than asked.
	 */
	public static final int[] readSizes(DataInputStream in, int count, int skip) throws IOException
	{
		int sizes[] = new int[count];
		for(int n = 0; n < count; n++)
			sizes[n] = in.readUnsignedShort();

		for(int n = 0; n < skip; n++)
			in.readFully(new byte[sizes[n]]);

		return sizes;
	}

	public static final String[] loadStrings(String path, int first, int count)
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(path.getClass().getResourceAsStream(path));
			int total = in.readUnsignedShort();
			int sizes[] = readSizes(in, total, first);
			if(count <= 0)
				count = total;
			count = Math.min(total - first, count);
			String strings[] = new String[count];
			byte buffer[] = new byte[512];
			StringBuffer text = new StringBuffer();
			for(int n = 0; n < count; n++)
			{
				int size = sizes[first++];
				if(size > buffer.length)
					buffer = new byte[size];
				in.readFully(buffer, 0, size);
				text.setLength(0);
				// Bytes 0..127 become ASCII. A negative byte b becomes the char b+256+3424, so
				// byte 0xA1 maps to U+0E01. BitmapFont reverses this by subtracting 3424.
				for(int pos = 0; pos < size; pos++)
					if(buffer[pos] >= 0)
						text.append((char)buffer[pos]);
					else
						text.append((char)(buffer[pos] + 256 + 3424));
				strings[n] = text.toString();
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
				in.close();
			}
			catch(Exception e) { }
		}
	}
}
